package app.monitor;

import android.media.MediaPlayer;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import java.util.concurrent.atomic.AtomicReference;

/** Records a finished playback when it still belongs to the current playback generation. */
public final class ResponseCompletionListener implements MediaPlayer.OnCompletionListener {
  public final PrileNiaForegroundService service;
  public final long playbackToken;

  public ResponseCompletionListener(PrileNiaForegroundService service, long playbackToken) {
    this.service = service;
    this.playbackToken = playbackToken;
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // Cancels the watchdog before the generation check, so even a stale completion cancels it.
    service.cancelWatchdog();
    // A player from an older generation may still complete; its result is dropped.
    if (service.playbackGeneration.get() == playbackToken) {
      AtomicReference responseError = service.responseError;
      PlaybackError result = new PlaybackError(null);
      // Store the result only while no result is set yet.
      while (!responseError.compareAndSet(null, result) && responseError.get() == null) {}
    }
  }
}
