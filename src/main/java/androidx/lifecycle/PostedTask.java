/*
 * Runnable that does one of several small jobs, chosen by the kind given at construction, with
 * target cast to the type that kind expects. Kind 0 sends process-wide ON_PAUSE and ON_STOP, kind
 * 1 updates a recording store's peak amplitude, kind 2 stops a foreground service, and kind 3
 * calls a method on its target. Every other kind prefetches the default font manager. A target of
 * the wrong type for its kind throws ClassCastException when run.
 */
package androidx.lifecycle;

import android.media.MediaRecorder;

import core.Failure;
import app.loader.LoaderInitTask;
import app.monitor.CaregiverRecordingStore;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

public final class PostedTask implements Runnable {
   public final int kind;
   public final Object target;

   public PostedTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   public final void run() {
      if (kind != 0) {
         if (kind != 1) {
            if (kind != 2) {
               if (kind != 3) {
                  ((LoaderInitTask)target).loader.flutterJNI.prefetchDefaultFontManager();
               } else {
                  ((io.flutter.plugin.platform.j_2)target).c(false);
               }
            } else {
               ((PrileNiaForegroundService)target).stopSelf();
            }
         } else {
            CaregiverRecordingStore store = (CaregiverRecordingStore)target;
            synchronized(store) {
               Object amplitude;
               try {
                  MediaRecorder recorder = store.recorder;
                  // A missing recorder reads as amplitude 0, and any Throwable from
                  // getMaxAmplitude is wrapped as a Failure, so it never propagates out of run.
                  amplitude = recorder != null ? recorder.getMaxAmplitude() : 0;
               } catch (Throwable error) {
                  amplitude = new Failure(error);
               }

               // A failed amplitude read counts as zero.
               int value = amplitude instanceof Failure ? 0 : ((Number)amplitude).intValue();
               // The peak only rises: a reading of 300 against a stored peak of 500 leaves 500.
               if (value > store.peakAmplitude) {
                  store.peakAmplitude = value;
               }
            }
         }
      } else {
         ProcessLifecycleOwner owner = (ProcessLifecycleOwner)target;
         LifecycleRegistry registry = owner.registry;
         if (owner.resumedCounter == 0) {
            owner.pauseSent = true;
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
         }

         // ON_STOP follows only once pauseSent is set, which the branch above does when it sends
         // ON_PAUSE.
         if (owner.startedCounter == 0 && owner.pauseSent) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            owner.stopSent = true;
         }
      }

   }
}
