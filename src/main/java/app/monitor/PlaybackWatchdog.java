/*
 * Runnable for one playback. When it fires, it checks under playerLock that the service still
 * holds the value in expectedTask as its watchdog and still holds this MediaPlayer. If both match,
 * it clears the watchdog field and, unless the service is cancelled, stops with an "error"
 * terminal state.
 */
package app.monitor;

import android.media.MediaPlayer;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import refs.ValueHolder;

/** Stops monitoring if the same playback is still tracked when the watchdog fires. */
public final class PlaybackWatchdog implements Runnable {
  public final PrileNiaForegroundService service;
  public final ValueHolder expectedTask;
  public final MediaPlayer player;

  public PlaybackWatchdog(PrileNiaForegroundService service, ValueHolder expectedTask, MediaPlayer player) {
    this.service = service;
    this.expectedTask = expectedTask;
    this.player = player;
  }

  @Override
  public void run() {
    boolean current;
    synchronized (service.playerLock) {
      // Both comparisons are by reference. If a newer playback has replaced the player, or the
      // watchdog field has changed, this run does nothing.
      current = service.playbackWatchdog == expectedTask.value && service.mediaPlayer == player;
      // Clearing the field inside the lock means a second run with the same expected value no
      // longer matches.
      if (current) service.playbackWatchdog = null;
    }
    // stopWithEvent is called after playerLock is released.
    if (current && !service.cancelled.get()) {
      service.stopWithEvent(
          new TerminalState(
              "error",
              "Caregiver-voice playback did not finish safely. Monitoring stopped and must be restarted.",
              "audioServiceError"));
    }
  }
}
