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

/**
 * All three channel helpers use the same channel id string, so a notification builder only finds
 * the channel created here if the ids match. RECEIVER_NOT_EXPORTED keeps other apps from
 * delivering to the receiver. IMPORTANCE_LOW, together with the null sound and disabled vibration,
 * keeps the monitoring notification silent.
 */
public abstract class NotificationAudioHelpers { public static void registerMonitorReceiver(PrileNiaForegroundService s, BroadcastReceiver r, IntentFilter f) { s.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED); } public static void abandonAudioFocus(AudioManager m, AudioFocusRequest r) { m.abandonAudioFocusRequest(r); } public static void silenceChannel(NotificationChannel c) { c.setSound(null, null); } public static void noOp() {} public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() { return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT); } public static ColorSpace srgbColorSpace() { return ColorSpace.get(ColorSpace.Named.SRGB); } public static NotificationChannel createMonitoringChannel(String name) { return new NotificationChannel("prilenia_monitoring", name, NotificationManager.IMPORTANCE_LOW); } public static NotificationChannel getMonitoringChannel(NotificationManager m) { return m.getNotificationChannel("prilenia_monitoring"); } public static Notification.Builder createNotificationBuilder(PrileNiaForegroundService s) { return new Notification.Builder(s, "prilenia_monitoring"); } public static void setLockscreenPublic(NotificationChannel c) { c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); } public static void disableVibration(NotificationChannel c) { c.enableVibration(false); } public static void setAutofillImportant(View v) { v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES); } }
