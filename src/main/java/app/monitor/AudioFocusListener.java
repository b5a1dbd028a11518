/*
 * Stops monitoring with an "interrupted" terminal state when audio focus is lost, either
 * transiently or permanently, but only while the current session's phase is PLAYING and the
 * service is not already cancelled. Other focus changes, including ducking losses and gains, are
 * ignored.
 */
package app.monitor;

import android.media.AudioManager;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

/** Stops monitoring when another app takes audio focus during caregiver-voice playback. */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
  public final PrileNiaForegroundService service;

  public AudioFocusListener(PrileNiaForegroundService service) {
    this.service = service;
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      // The session is read once into a local, because monitorSession may be null. A null session
      // gives a null phase, which never equals PLAYING.
      ResponseStateMachine session = service.monitorSession;
      MonitoringState phase = session != null ? session.phase : null;
      if (phase == MonitoringState.PLAYING && !service.cancelled.get()) {
        service.stopWithEvent(
            new TerminalState(
                "interrupted",
                "Another app interrupted caregiver-voice playback. Start monitoring again when ready.",
                "monitoringInterrupted"));
      }
    }
  }
}
