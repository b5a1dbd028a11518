package androidx.lifecycle;

import android.app.Service;
import android.media.MediaRecorder;

import core.Failure;
import app.loader.LoaderInitTask;
import app.monitor.CaregiverRecordingStore;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

/**
 * Runs one of five actions chosen by kind; the target's type must match the kind or the cast
 * fails.
 */
public final class k_2 implements Runnable {
   public final int b;
   public final Object c;

   public k_2(int kind, Object target) {
      this.b = kind;
      this.c = target;
   }

   public final void run() {
      int kind = this.b;
      Object target = this.c;
      if (kind != 0) {
         if (kind != 1) {
            if (kind != 2) {
               if (kind != 3) {
                  ((LoaderInitTask)target).loader.flutterJNI.prefetchDefaultFontManager();
               } else {
                  ((io.flutter.plugin.platform.j_2)target).c(false);
               }
            } else {
               Service service = (PrileNiaForegroundService)target;
               boolean running = PrileNiaForegroundService.running;
               service.stopSelf();
            }
         } else {
            CaregiverRecordingStore store = (CaregiverRecordingStore)target;
            // The store's lock keeps this compare and update of peakAmplitude from interleaving
            // with other code locked on the same store.
            synchronized(store) {
               Object amplitude;
               try {
                  MediaRecorder recorder = store.recorder;
                  amplitude = recorder != null ? recorder.getMaxAmplitude() : 0;
               } catch (Throwable error) {
                  amplitude = new Failure(error);
               }

               // A failed amplitude read counts as zero.
               Integer fallback = 0;
               int value = ((Number)(amplitude instanceof Failure ? fallback : amplitude)).intValue();
               // The peak only rises; a missing recorder or a failed read gives zero and changes
               // nothing.
               if (value > store.peakAmplitude) {
                  store.peakAmplitude = value;
               }
            }
         }
      } else {
         o_2 owner = (o_2)target;
         j_2 registry = owner.f;
         if (owner.b == 0) {
            owner.c = true;
            registry.a(d_2.ON_PAUSE);
         }

         // ON_STOP follows only once c is set, which the branch above does when it sends ON_PAUSE.
         if (owner.a == 0 && owner.c) {
            registry.a(d_2.ON_STOP);
            owner.d = true;
         }
      }

   }
}
