/*
 * Runnable carrying one deferred action, chosen by kind, with target and payload cast to the types
 * that kind expects. Kinds 0 and 1 hand a calibration result or a CALIBRATION_FAILED message to a
 * SoundCalibrator's callbacks. Kind 2 starts monitoring in a foreground service from its start
 * intent, and kind 3 renews that service's wake lock. Kind 4 reports MONITORING_START_FAILED over
 * a platform messenger, while kind 5 and every other value send the payload map to an event sink.
 */
package app.monitor;

import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import channels.PlatformMessenger;
import events.EventSink;
import kotlin.jvm.internal.Intrinsics;
import refs.ValueHolder;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DeferredAction implements Runnable {
   public final int kind;
   public final Object target;
   public final Object payload;

   public DeferredAction(int kind, Object target, Object payload) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   public final void run() {
      int kind = this.kind;
      Object target = this.target;
      Object payload = this.payload;
      switch(kind) {
      case 0:
         ((SoundCalibrator)target).onResult.invoke((LinkedHashMap)payload);
         break;
      case 1:
         ((SoundCalibrator)target).onError.invoke("CALIBRATION_FAILED", (String)payload);
         break;
      case 2: {
         PrileNiaForegroundService service = (PrileNiaForegroundService)target;
         Intent intent = (Intent)payload;

         try {
            // The parsed settings are stored on the service before monitoring starts, so they stay
            // set even if startMonitoring throws.
            service.startMonitoring(service.settings = service.parseSettings(intent));
         } catch (Throwable error) {
            // The error event goes out only when no stop reason was recorded earlier; a null
            // exception message falls back to fixed text.
            if (service.stopReason.get() == null) {
               String message = error.getMessage();
               if (message == null) {
                  message = "The audio service could not start safely.";
               }

               TerminalState state = new TerminalState("error", message, "audioServiceError");
               service.stopWithEvent(state);
            }
         } finally {
            service.shutdownService();
         }
         break;
      }
      case 3: {
         PrileNiaForegroundService service = (PrileNiaForegroundService)target;
         ValueHolder renewalHolder = (ValueHolder)payload;
         PowerManager.WakeLock wakeLock = service.wakeLock;
         // Renewal happens only while the service holds a wake lock and is not cancelled;
         // otherwise nothing is reposted, so the chain of renewals ends.
         if (wakeLock != null && !service.cancelled.get()) {
            if (wakeLock.isHeld()) {
               wakeLock.release();
            }

            // Hold the lock for ten minutes and schedule the renewal a minute before it expires.
            wakeLock.acquire(600000L);
            Handler handler = service.mainHandler;
            Object renewal = renewalHolder.value;
            // The renewal Runnable must be stored in the holder before this runs; if it is
            // missing, an uninitialized-property exception is thrown.
            if (renewal == null) {
               Intrinsics.throwUninitializedPropertyAccessException("renewal");
               throw null;
            }

            handler.postDelayed((Runnable)renewal, 540000L);
         }
         break;
      }
      case 4: {
         PlatformMessenger messenger = (PlatformMessenger)target;
         String message = (String)payload;
         messenger.error("MONITORING_START_FAILED", message, null);
         break;
      }
      // Kind 5 and the default do the same send and differ only in the cast, LinkedHashMap against
      // Map.
      case 5:
         ((EventSink)target).send((LinkedHashMap)payload);
         break;
      default:
         ((EventSink)target).send((Map)payload);
      }

   }
}
