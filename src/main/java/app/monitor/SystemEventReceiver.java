/*
 * Broadcast receiver that acts on the intent action. On an audio-becoming-noisy broadcast, it logs
 * an audioRouteChanged event and, if monitoring is active, stops with an "interrupted" terminal
 * state. On a power-save change, it logs whether Battery Saver is on. Other actions, and a null
 * action, are ignored.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import java.util.Collections;

/** Records operating-system events that can affect the active capture or playback session. */
public final class SystemEventReceiver extends BroadcastReceiver {
  public final PrileNiaForegroundService service;

  public SystemEventReceiver(PrileNiaForegroundService service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Returning on a null action keeps the switch from being reached with null, which would throw
    // NullPointerException.
    if (action == null) {
      return;
    }
    switch (action) {
      case AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
        String message =
            "The audio route changed, so monitoring stopped until the speaker output can be checked.";
        // The route change is logged even when monitoring is not active.
        NativeEventLog.recordEvent("audioRouteChanged", message, Collections.emptyMap());
        // This reads a static flag on the service class, not a field of this service instance.
        if (PrileNiaForegroundService.monitoringActive) {
          service.stopWithEvent(
              new TerminalState(
                  "interrupted",
                  message,
                  "monitoringInterrupted"));
        }
      }
      case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> {
        // The PowerManager comes from the service's context rather than from the context passed to
        // onReceive.
        PowerManager powerManager = service.getSystemService(PowerManager.class);
        // The message and the powerSaveMode field both come from isPowerSaveMode, so a log entry
        // reports the same mode twice.
        NativeEventLog.recordEvent(
            "batterySaverChanged",
            powerManager.isPowerSaveMode()
                ? "Battery Saver is active and may interrupt monitoring on this device."
                : "Battery Saver is no longer active.",
            Collections.singletonMap("powerSaveMode", powerManager.isPowerSaveMode()));
      }
      default -> {}
    }
  }
}
