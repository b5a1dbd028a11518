/*
 * Kotlin function reference whose invoke casts its bound receiver to PlatformMessenger, passes the
 * value to success, and returns Unit.
 */
package app.monitor;

import channels.PlatformMessenger;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference that hands each value to its bound receiver. */
public final class CalibrationStatusHandler extends FunctionReferenceImpl implements Function1 {
    public CalibrationStatusHandler(
            int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    /**
     * The receiver must be a PlatformMessenger, or the cast throws ClassCastException.
     */
    @Override
    public Object invoke(Object value) {
        ((PlatformMessenger) this.receiver).success(value);
        return Unit.INSTANCE;
    }
}
