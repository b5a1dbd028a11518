/*
 * Thin static wrappers around Android notification, audio-focus, receiver-registration and view
 * calls, used by the foreground monitoring service. The monitoring channel is created, looked up
 * and targeted by notification builders through one literal channel id, so all three must keep
 * that string identical.
 */
package app.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.View;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

public abstract class NotificationAudioHelpers {
    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
     */
    public static void registerMonitorReceiver(PrileNiaForegroundService service, BroadcastReceiver receiver, IntentFilter filter) {
        service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void noOp() {}

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        // Requests transient focus, which abandonAudioFocus returns using the same request object.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static NotificationChannel createMonitoringChannel(String name) {
        // Low importance posts the notification without sound.
        return new NotificationChannel("prilenia_monitoring", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getMonitoringChannel(NotificationManager manager) {
        return manager.getNotificationChannel("prilenia_monitoring");
    }

    public static Notification.Builder createNotificationBuilder(PrileNiaForegroundService service) {
        return new Notification.Builder(service, "prilenia_monitoring");
    }

    /**
     * Shows the full notification on the lock screen.
     */
    public static void setLockscreenPublic(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void setAutofillImportant(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
