/*
 * Watches recording configuration changes. On Android Q and later, while the service is not
 * cancelled, it finds the configuration whose client session id matches this recorder's. If the
 * system reports that client as silenced, it stops with an "interrupted" terminal state.
 */
package app.monitor;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.os.Build;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import java.util.List;

/** Stops monitoring when another app silences this service's microphone capture. */
public final class RecordingConfigCallback extends AudioManager.AudioRecordingCallback {
  public final PrileNiaForegroundService service;
  public final AudioRecord recorder;

  public RecordingConfigCallback(PrileNiaForegroundService service, AudioRecord recorder) {
    this.service = service;
    this.recorder = recorder;
  }

  @Override
  public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
    // getClientAudioSessionId and isClientSilenced need API level 29, so on older versions this
    // callback does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !service.cancelled.get()) {
      // Only the first configuration with a matching session id is used. When none matches, the
      // result is null.
      AudioRecordingConfiguration own =
          configs.stream()
              .filter(c -> c.getClientAudioSessionId() == recorder.getAudioSessionId())
              .findFirst()
              .orElse(null);
      // A missing entry, or one that is not silenced, leaves monitoring running.
      if (own != null && own.isClientSilenced()) {
        service.stopWithEvent(
            new TerminalState(
                "interrupted",
                "Another app took control of the microphone. Monitoring stopped.",
                "monitoringInterrupted"));
      }
    }
  }
}
