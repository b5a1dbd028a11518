/*
 * Static wrappers over Android 10 calls that set up an overlay SurfaceControl, create
 * ImageReaders, build WindowInsets and start a foreground service with service types. None of the
 * helpers keep state; each acts only on the objects passed in. The Builder setters here matter
 * only if they are applied before the SurfaceControl.Builder is built. Transaction changes such as
 * layer and visibility take effect only once the caller applies the transaction.
 */
package androidx.lifecycle;

import android.app.Notification;
import android.graphics.Insets;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

/** Calls of platform APIs that need Android 10 (API 29). */
public abstract class AndroidApi29Compat {
   public static void setTranslucent(SurfaceControl.Builder builder) {
      builder.setOpaque(false);
   }

   public static void setOverlayLayer(SurfaceControl.Transaction transaction, SurfaceControl control) {
      // Within the same parent, a higher layer draws above its siblings, so 1000 places this
      // control over siblings that have lower layers.
      transaction.setLayer(control, 1000);
   }

   public static Insets bottomInsets(int bottom) {
      return Insets.of(0, 0, 0, bottom);
   }

   // Format 1 is RGBA_8888; usage 768 is GPU sampled image | GPU color output.
   public static ImageReader newRgbaImageReader(int width, int height) {
      // The fourth argument caps the reader at three images acquired at the same time.
      return ImageReader.newInstance(width, height, 1, 3, 768L);
   }

   public static Surface newSurface(SurfaceControl control) {
      return new Surface(control);
   }

   public static SurfaceControl.Builder newSurfaceControlBuilder() {
      return new SurfaceControl.Builder();
   }

   public static SurfaceControl.Transaction newTransaction() {
      return new SurfaceControl.Transaction();
   }

   public static WindowInsets.Builder newInsetsBuilder(WindowInsets insets) {
      return new WindowInsets.Builder(insets);
   }

   public static void noOp() {
   }

   public static void setRgbaFormat(SurfaceControl.Builder builder) {
      // Value 1 matches the RGBA_8888 format used by the reader from newRgbaImageReader.
      builder.setFormat(1);
   }

   public static void setBufferSize(SurfaceControl.Builder builder, int width, int height) {
      builder.setBufferSize(width, height);
   }

   public static void hide(SurfaceControl.Transaction transaction, SurfaceControl control) {
      transaction.setVisibility(control, false);
   }

   // Notification id 17041; service types 130 are microphone | media playback.
   public static void startForegroundWithTypes(PrileNiaForegroundService service, Notification notification) {
      service.startForeground(17041, notification, 130);
   }

   // Format 34 is PRIVATE; usage 256 is GPU sampled image.
   public static ImageReader newPrivateImageReader(int width, int height) {
      // Up to seven images may be acquired at the same time from this reader.
      return ImageReader.newInstance(width, height, 34, 7, 256L);
   }

   public static void setOverlayName(SurfaceControl.Builder builder) {
      // The name is a fixed string, so every overlay built through this helper carries the same
      // label.
      builder.setName("Flutter Overlay Surface");
   }

   public static void show(SurfaceControl.Transaction transaction, SurfaceControl control) {
      transaction.setVisibility(control, true);
   }
}
