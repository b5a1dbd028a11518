/*
 * Turns Android's audio device added and removed callbacks into change lists for the service,
 * keeping only devices whose known or unknown status actually changes. Both handlers update
 * service.knownDeviceIds while holding service.deviceLock and collect the changed devices into an
 * array. After releasing the lock, they pass a fixed message and that array to the static
 * onAudioRouteChanged. The array may be empty.
 */
package app.monitor;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import java.util.ArrayList;

/** Passes newly connected or disconnected audio devices to the service. */
public final class AudioDeviceChangeCallback extends AudioDeviceCallback {
  public final PrileNiaForegroundService service;

  public AudioDeviceChangeCallback(PrileNiaForegroundService service) {
    this.service = service;
  }

  @Override
  public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
    AudioDeviceInfo[] changedDevices;
    synchronized (service.deviceLock) {
      ArrayList<AudioDeviceInfo> changes = new ArrayList<>();
      for (AudioDeviceInfo device : addedDevices) {
        // An add that returns false means the id was already known, so a device reported again is
        // not forwarded a second time.
        if (service.knownDeviceIds.add(device.getId())) {
          changes.add(device);
        }
      }
      changedDevices = changes.toArray(new AudioDeviceInfo[0]);
    }
    // This runs outside deviceLock, and it runs even when changedDevices is empty.
    PrileNiaForegroundService.onAudioRouteChanged(
        service,
        "An audio device connected, so monitoring stopped before the caregiver voice could use an unexpected speaker.",
        changedDevices);
  }

  @Override
  public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
    AudioDeviceInfo[] changedDevices;
    synchronized (service.deviceLock) {
      ArrayList<AudioDeviceInfo> changes = new ArrayList<>();
      for (AudioDeviceInfo device : removedDevices) {
        // Only ids that were known are forwarded, so removing a device never seen before adds
        // nothing.
        if (service.knownDeviceIds.remove(device.getId())) {
          changes.add(device);
        }
      }
      changedDevices = changes.toArray(new AudioDeviceInfo[0]);
    }
    PrileNiaForegroundService.onAudioRouteChanged(
        service,
        "An audio device disconnected, so monitoring stopped until the speaker route can be checked.",
        changedDevices);
  }
}
