/*
 * Adapts a two-argument callback into an error report: both arguments are cast to strings, checked
 * for null, and passed as code and message to the stored messenger with no details; the callback
 * returns Kotlin's Unit.
 */
package app.monitor;

import channels.PlatformMessenger;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.Objects;

/** Reports an error code and message to a pending channel result. */
public final class CalibrationErrorHandler implements Function2 {
    public final PlatformMessenger messenger;

    public CalibrationErrorHandler(PlatformMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        String code = (String) first;
        String message = (String) second;
        // A null code or message throws here, so the messenger receives nothing.
        Objects.requireNonNull(code);
        Objects.requireNonNull(message);
        messenger.error(code, message, null);
        return Unit.INSTANCE;
    }
}
