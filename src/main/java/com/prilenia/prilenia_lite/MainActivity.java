/*
 * Runs the native side of the app's Flutter screen. Calls on the method channel reach
 * dispatchMethodCall, which sends each one to a handler that checks preconditions, reads the
 * loosely typed argument map, and then either answers at once or starts PrileNiaForegroundService
 * with an intent. Three helper stores hold the audio state: caregiver recordings, packaged sample
 * audio and room calibration. Most handlers refuse to act while the service runs, a caregiver
 * recording is open or a calibration is active, which keeps these audio tasks from overlapping.
 * Events go through NativeEventLog, whose sink is tied to the event channel while the screen
 * listens. Failures become exceptions that the dispatcher maps to channel error codes.
 */
package com.prilenia.prilenia_lite;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.monitor.AndroidApiCompat;
import app.monitor.BuiltInResponses;
import app.monitor.CalibrationErrorHandler;
import app.monitor.CalibrationRunner;
import app.monitor.CalibrationStatusHandler;
import app.monitor.CalibrationStore;
import app.monitor.SoundCalibrator;
import app.monitor.CaregiverRecordingStore;
import app.monitor.GenerationCounter;
import app.monitor.GuidedSampleAsset;
import app.monitor.GuidedTestAudio;
import app.monitor.KeyEventBridge;
import app.monitor.MonitoringTask;
import app.monitor.NativeEventLog;
import app.monitor.NotificationAudioHelpers;
import app.monitor.PlaybackCompletionListener;
import app.monitor.PrivateDataPurgeResult;
import app.monitor.PrivateDataPurger;
import app.monitor.PurgeFailure;
import app.monitor.RecordingErrorListener;
import app.monitor.RecordingIds;
import app.monitor.RecordingInfoListener;
import app.monitor.RecordingTarget;
import app.monitor.TextSanitizer;

import util.MathUtils;

import calls.IncomingMessage;

import host.FlutterActivityBase;
import host.FlutterEngine;

import errors.Failures;

import ranges.IndexRange;
import ranges.IndexRangeIterator;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import channels.PlatformMessenger;

import events.EventSink;

import core.Failure;
import core.KeyValue;

import util.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class MainActivity extends FlutterActivityBase {

   /**
    * The method handler and the event stream are registered under these two names in
    * configureFlutterEngine, so the Dart side must use exactly the same strings.
    */
   public static final String METHOD_CHANNEL = "com.prilenia.prilenia_lite/native";
   public static final String EVENT_CHANNEL = "com.prilenia.prilenia_lite/events";

   /**
    * This code is passed to requestPermissions and matched in onRequestPermissionsResult. A result
    * with any other code leaves the pending channel call unanswered.
    */
   private static final int PERMISSION_REQUEST_CODE = 7412;

   // Native helper objects
   public CaregiverRecordingStore caregiverAudio;
   /**
    * None of the three helpers is final. onCreate builds them, and purgePrivateData replaces them
    * after shutting down their executors. Handlers therefore read the field each time instead of
    * keeping an older instance.
    */
   public GuidedTestAudio guidedSampleAudio;
   public CalibrationStore calibration;

   // State fields
   public PlatformMessenger pendingPermissionCallback;
   /**
    * This is a copy of NativeEventLog.eventSink owned by this activity, always read and written
    * under NativeEventLog.lock. onDestroy compares against it so that it clears the shared sink
    * only when this screen installed it.
    */
   public EventSink eventSink;
   public EventSink stateSink;

   // Dedicated executors
   public final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
   public final Handler mainHandler = new Handler(Looper.getMainLooper());

   public MainActivity() {
      super();
   }

   // =========================================================================
   // Argument readers
   // =========================================================================

   public static double getRequiredDouble(Map map, String key) {
      // The value must be a Number whose double value is finite. Strings such as "-40", a missing
      // key, NaN and both infinities all fail. An Integer 40 comes back as 40.0.
      Object value = map.get(key);
      Number number;
      if (value instanceof Number) {
         number = (Number) value;
      } else {
         number = null;
      }

      Double result = null;
      if (number != null) {
         result = number.doubleValue();
      }

      if (result != null && Double.isFinite(result)) {
         return result;
      }
      // The failure message starts with the key, for example "thresholdDb is required and must be
      // finite.". Callers rely on this failure and do not use the 0.0 that follows it.
      Failures.invalidValue(key.concat(" is required and must be finite."));
      return 0.0;
   }

   /**
    * Reads a list of strings, trims each entry and silently drops entries that are not strings or
    * are blank after trimming. For example, [" a ", "", 3, "b"] becomes ["a", "b"]. A missing key
    * or a non-list value gives an empty list.
    */
   public static List getStringList(Map map, String key) {
      Object value = map.get(key);

      Iterable items;
      if (value instanceof List) {
         items = (List) value;
      } else {
         items = null;
      }

      ArrayList result = null;
      if (items != null) {
         result = new ArrayList<>();
         for (Object item : items) {
            String text;
            if (item instanceof String) {
               text = (String) item;
            } else {
               text = null;
            }
            String trimmed;
            // The middle null check only keeps the chained assignment valid. An entry is kept only
            // when its trimmed text has at least one character.
            if (text == null || (trimmed = StringsKt.trim(text).toString()) == null || trimmed.length() <= 0) {
               trimmed = null;
            }
            if (trimmed != null) {
               result.add(trimmed);
            }
         }
      }

      if (result == null) {
         // The shared immutable empty list is returned here, so callers must not add to it. A
         // present list whose entries were all dropped instead gives a fresh, empty ArrayList.
         return Collections.EMPTY_LIST;
      }
      return result;
   }

   /**
    * If the call carries no arguments or a non-map value, the result is an empty immutable map, so
    * the readers above can call get without a null check.
    */
   public static Map getArguments(IncomingMessage call) {
      Object arguments = call.arguments;
      Map map;

      if (arguments instanceof Map) {
         map = (Map) arguments;
      } else {
         map = null;
      }

      return map == null ? Collections.EMPTY_MAP : map;
   }

   /**
    * Any Number is accepted and narrowed with longValue, which truncates fractions; 3500.9 becomes
    * 3500. A non-numeric value, including a numeric string, falls back to the default rather than
    * failing.
    */
   public static long getLongOrDefault(Map map, String key, long fallback) {
      Object value = map.get(key);

      Number number;
      if (value instanceof Number) {
         number = (Number) value;
      } else {
         number = null;
      }

      if (number != null) {
         return number.longValue();
      }
      return fallback;
   }

   /**
    * Returns the trimmed text, or null when the value is absent, not a string, or blank after
    * trimming. For example, "  abc " gives "abc" and "   " gives null.
    */
   public static String getTrimmedString(Map map, String key) {
      Object value = map.get(key);
      String text;

      if (value instanceof String) {
         text = (String) value;
      } else {
         text = null;
      }

      if (text != null) {
         String trimmed = StringsKt.trim(text).toString();
         if (trimmed != null && trimmed.length() > 0) {
            return trimmed;
         }
      }
      return null;
   }

   // =========================================================================
   // Health, permissions and private data
   // =========================================================================

   public final LinkedHashMap getHealth() {
      // Builds the readiness report that the Flutter side shows. blockingIssues collects problems
      // that set "ready" to false, and warnings collects advisory findings. Both lists hold stable
      // string keys rather than messages, so the UI can localise them.
      Map recording = caregiverAudio.getRecordingInfo(null);
      ArrayList recordings = caregiverAudio.listRecordings();
      Map rawCalibration = calibration.loadCalibration();

      File privateDataDir;
      try {
         // An exception from the storage check, or a null result, is turned into a null directory
         // here, which later adds "storageUnavailable" instead of failing the whole health call.
         privateDataDir = getPrivateDataDir();
      } catch (Throwable error) {
         privateDataDir = null;
      }
      File storageFile = privateDataDir;

      AudioManager audio = getSystemService(AudioManager.class);
      NotificationManager notifications = getSystemService(NotificationManager.class);
      PowerManager power = getSystemService(PowerManager.class);
      List blockingIssues = new ArrayList();
      List warnings = new ArrayList();

      // The probe uses 16 kHz mono 16-bit PCM. getMinBufferSize returns a negative error code when
      // the format is unsupported, so any value of zero or less counts as no audio input.
      int minimum = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      boolean audioRecordReady = minimum > 0;

      // Playback is ready when at least one known recording can be played.
      CaregiverRecordingStore store = caregiverAudio;
      boolean audioPlaybackReady = false;
      // The store's monitor is held while its ID set is iterated, matching the other methods here
      // that lock the store before touching its recorder or player. Playback counts as ready once
      // any one ID reports as available.
      synchronized (store) {
         Set recordingIds = store.getRecordingIds();
         if (!recordingIds.isEmpty()) {
            Iterator iterator = recordingIds.iterator();
            while (iterator.hasNext()) {
               if (store.isAvailable((String) iterator.next())) {
                  audioPlaybackReady = true;
                  break;
               }
            }
         }
      }

      final boolean persisted;
      // Saving the pending events doubles as a write test of event storage, and it runs under the
      // same lock that guards every other change to NativeEventLog.
      synchronized (NativeEventLog.lock) {
         persisted = NativeEventLog.savePendingEvents();
      }

      final boolean statePersisted = MathUtils.isPersistenceAvailable(getApplicationContext());

      int eventPersisted = 0;
      // eventPersisted is 1 only when both the event save and the service-state store report
      // success. Either failure adds "eventStorageUnavailable" and makes storageAvailable false.
      if (persisted && statePersisted) {
         eventPersisted = 1;
      }

      if (!hasMicrophonePermission()) blockingIssues.add("microphonePermission");
      if (!hasNotificationPermission()) blockingIssues.add("notificationPermission");
      if (recordings.isEmpty()) blockingIssues.add("caregiverRecording");

      // Only the first corrupted entry matters. A recording map whose "corrupted" value is
      // Boolean.TRUE adds one "caregiverRecordingCorrupted" issue, however many are damaged.
      if (!recordings.isEmpty()) {
         for (Object item : recordings) {
            if (Objects.equals(((Map) item).get("corrupted"), Boolean.TRUE)) {
               blockingIssues.add("caregiverRecordingCorrupted");
               break;
            }
         }
      }

      // The threshold is 1,048,576 bytes (1 MiB) of usable space. A missing directory also counts
      // as unavailable.
      if (storageFile == null || storageFile.getUsableSpace() < 1048576L) blockingIssues.add("storageUnavailable");
      if (eventPersisted == 0) blockingIssues.add("eventStorageUnavailable");
      if (!audioRecordReady) blockingIssues.add("audioInputUnavailable");
      if (!audioPlaybackReady) blockingIssues.add("audioPlaybackUnavailable");

      // Notification channels exist only from API 26 on. A channel that has not been created yet
      // (null) is not treated as blocked; only one set to IMPORTANCE_NONE is.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = NotificationAudioHelpers.getMonitoringChannel(notifications);
         if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            blockingIssues.add("notificationChannelBlocked");
         }
      }

      // Registering a null receiver for the sticky BATTERY_CHANGED broadcast just returns the last
      // battery intent without subscribing to anything.
      Intent batteryIntent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
      int percent = -1;
      if (batteryIntent != null) {
         int level = batteryIntent.getIntExtra("level", -1);
         int scale = batteryIntent.getIntExtra("scale", -1);
         // For example, level 45 with scale 50 gives 90. If either extra is missing, percent stays
         // -1, which suppresses the low-battery warning and is reported as-is.
         if (level >= 0 && scale > 0) percent = (int) ((level * 100.0) / scale);
      }
      // The warning fires at 15 percent or below, and only when a real reading exists.
      if (percent >= 0 && percent < 16) warnings.add("lowBattery");

      int currentVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
      int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // The volume is converted to a percentage of the stream maximum. For example, volume 3 of 15
      // gives 20, which raises no warning, while 2 of 15 gives 13, which warns. A maximum below 1
      // is replaced by 1 to avoid dividing by zero, and the result is capped at 100.
      int safeVolume = RangesKt.coerceAtMost((int) ((currentVol * 100.0) / (max < 1 ? 1 : max)), 100);
      if (safeVolume < 20) warnings.add("lowSpeakerVolume");

      boolean bluetooth = false;
      AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      // Classic Bluetooth and hearing-aid outputs count on every version. The three BLE types are
      // tested only on API 31 and later, because the constants are checked behind the SDK_INT
      // condition.
      for (AudioDeviceInfo route : devices) {
         int type = route.getType();
         if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                 || type == AudioDeviceInfo.TYPE_HEARING_AID || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                 && (route.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || route.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER
                 || route.getType() == AudioDeviceInfo.TYPE_BLE_BROADCAST)) {
            bluetooth = true;
            break;
         }
      }
      if (bluetooth) warnings.add("bluetoothAudioConnected");

      // Each output device is listed with its numeric type, a readable type name, its product name
      // and an external flag. The Flutter side receives this list as availableOutputRoutes.
      AudioDeviceInfo[] devicesOutputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      ArrayList outputs = new ArrayList<>(devicesOutputs.length);

      for (AudioDeviceInfo device : devicesOutputs) {
         KeyValue idEntry = new KeyValue("id", device.getId());
         KeyValue typeEntry = new KeyValue("type", device.getType());
         String typeName;
         // Numeric types not listed here map to "unknown", so new platform device types are still
         // reported, just without a name.
         switch (device.getType()) {
            case 1: typeName = "builtInEarpiece"; break;
            case 2: typeName = "builtInSpeaker"; break;
            case 3: typeName = "wiredHeadset"; break;
            case 4: typeName = "wiredHeadphones"; break;
            case 7: typeName = "bluetoothSco"; break;
            case 8: typeName = "bluetoothA2dp"; break;
            case 9: typeName = "hdmi"; break;
            case 11: typeName = "usbDevice"; break;
            case 12: typeName = "usbAccessory"; break;
            case 13: typeName = "dock"; break;
            case 14: typeName = "fm"; break;
            case 15: typeName = "builtInMic"; break;
            case 16: typeName = "fmTuner"; break;
            case 17: typeName = "tvTuner"; break;
            case 18: typeName = "telephony"; break;
            case 19: typeName = "auxLine"; break;
            case 20: typeName = "ip"; break;
            case 21: typeName = "bus"; break;
            case 22: typeName = "usbHeadset"; break;
            case 23: typeName = "hearingAid"; break;
            case 24: typeName = "builtInSpeakerSafe"; break;
            case 25: typeName = "remoteSubmix"; break;
            case 26: typeName = "bleHeadset"; break;
            case 27: typeName = "bleSpeaker"; break;
            case 30: typeName = "bleBroadcast"; break;
            default: typeName = "unknown"; break;
         }
         String productName = device.getProductName().toString();
         int type = device.getType();
         // Every output except the built-in earpiece, built-in speaker and telephony counts as
         // external. Bluetooth routes are therefore external too.
         boolean external = type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                 && type != AudioDeviceInfo.TYPE_TELEPHONY;
         outputs.add(Maps.mapOf(
                 idEntry,
                 typeEntry,
                 new KeyValue("typeName", typeName),
                 new KeyValue("productName", productName),
                 new KeyValue("external", external)
         ));
      }

      boolean externalAudio = false;
      if (!outputs.isEmpty()) {
         for (Object o : outputs) {
            if (Objects.equals(((Map) o).get("external"), Boolean.TRUE)) {
               externalAudio = true;
               break;
            }
         }
      }
      // Bluetooth routes already raise their own warning, so "externalAudioConnected" is added
      // only for other external devices such as wired or USB ones.
      if (externalAudio && !bluetooth) warnings.add("externalAudioConnected");
      if (!power.isIgnoringBatteryOptimizations(getPackageName())) warnings.add("batteryOptimization");

      // A calibration map without "exists" equal to true is reported as missing.
      if (!Objects.equals(rawCalibration.get("exists"), Boolean.TRUE)) {
         warnings.add("missingCalibration");
      } else {
         Object timestampValue = rawCalibration.get("timestamp");

         Long storedTimestamp;
         if (timestampValue instanceof Long) {
            storedTimestamp = (Long) timestampValue;
         } else {
            storedTimestamp = null;
         }

         // A timestamp that is absent or not a Long becomes 0, which is always more than 30 days
         // (2,592,000,000 ms) in the past. Such a calibration is therefore flagged as old.
         long timestamp = storedTimestamp != null ? storedTimestamp.longValue() : 0L;
         // Calibrations older than 30 days are flagged.
         if (System.currentTimeMillis() - timestamp > 2592000000L) {
            warnings.add("oldCalibration");
         }
      }

      long serviceTime = System.currentTimeMillis();
      long lastTime = PrileNiaForegroundService.lastActivityTime;
      long age;

      // The heartbeat age is -1 when the service has never recorded activity. It is clamped to 0
      // when the wall clock moved backwards, so a clock change cannot produce a negative age.
      if (lastTime > 0L) {
         age = serviceTime - lastTime;
         if (age < 0L) {
            age = 0L;
         }
      } else {
         age = -1L;
      }

      // Stale means more than 5 s since the last heartbeat while the service reports active
      // monitoring. An age of -1 never counts as stale.
      if (PrileNiaForegroundService.monitoringActive && age > 5000L) {
         blockingIssues.add("monitoringHeartbeatStale");
      }

      // These are the bare numeric type values from the outputs above. Entries whose "type" is not
      // an Integer are skipped.
      ArrayList routeTypes = new ArrayList<>();
      for (Object route : outputs) {
         Object typeValue = ((Map) route).get("type");
         Integer routeType;
         if (typeValue instanceof Integer) {
            routeType = (Integer) typeValue;
         } else {
            routeType = null;
         }
         if (routeType != null) {
            routeTypes.add(routeType);
         }
      }

      // Manufacturer and model are trimmed, blank parts are dropped, and identical parts are kept
      // once. A model name that already equals the manufacturer therefore shows up a single time.
      // If both are blank, the fallback text is used.
      Iterable modelParts = Arrays.asList(new String[]{Build.MANUFACTURER, Build.MODEL});
      ArrayList trimmedParts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(modelParts, 10));
      for (String part : (Iterable<String>) modelParts) {
         trimmedParts.add(StringsKt.trim(part).toString());
      }
      ArrayList cleanedParts = new ArrayList<>();
      for (Object part : trimmedParts) {
         if (((String) part).length() > 0) {
            cleanedParts.add(part);
         }
      }
      String joinedModel = String.join(" ", CollectionsKt.distinct(cleanedParts));
      String deviceModel = StringsKt.isBlank(joinedModel) ? "Unknown Android device" : joinedModel;

      // storageAvailable repeats the space test and also requires event persistence, so it is
      // false exactly when "storageUnavailable" or "eventStorageUnavailable" was added above.
      return Maps.mapOf(
              new KeyValue("storageAvailable", (storageFile != null && storageFile.getUsableSpace() >= 1048576L && eventPersisted != 0)),
              new KeyValue("audioRecordReady", audioRecordReady),
              new KeyValue("audioPlaybackReady", audioPlaybackReady),
              new KeyValue("batteryPercent", percent),
              new KeyValue("speakerVolumePercent", safeVolume),
              new KeyValue("bluetoothConnected", bluetooth),
              new KeyValue("batteryOptimizationExempt", power.isIgnoringBatteryOptimizations(getPackageName())),
              new KeyValue("ready", blockingIssues.isEmpty()),
              new KeyValue("blockingIssues", blockingIssues),
              new KeyValue("warnings", warnings),
              new KeyValue("permissions", getPermissions()),
              new KeyValue("recording", recording),
              new KeyValue("recordings", recordings),
              new KeyValue("calibration", rawCalibration),
              new KeyValue("storagePath", storageFile != null ? storageFile.getAbsolutePath() : null),
              new KeyValue("storageBytesAvailable", storageFile != null ? storageFile.getUsableSpace() : 0L),
              new KeyValue("eventPersistenceAvailable", persisted),
              new KeyValue("serviceStatePersistenceAvailable", statePersisted),
              new KeyValue("powerSaveMode", power.isPowerSaveMode()),
              new KeyValue("notificationsEnabled", notifications.areNotificationsEnabled()),
              new KeyValue("serviceActive", PrileNiaForegroundService.running),
              new KeyValue("microphoneActive", PrileNiaForegroundService.monitoringActive),
              new KeyValue("playbackActive", PrileNiaForegroundService.responsePlaying),
              new KeyValue("monitoringPhase", PrileNiaForegroundService.monitoringState),
              new KeyValue("heartbeatAtMillis", lastTime),
              new KeyValue("heartbeatAgeMs", age),
              new KeyValue("lastAudioSampleAtMillis", PrileNiaForegroundService.lastSoundTime),
              new KeyValue("inputRouteType", PrileNiaForegroundService.inputDeviceType),
              new KeyValue("playbackRouteType", PrileNiaForegroundService.outputDeviceType),
              new KeyValue("caregiverCheckRecommended", PrileNiaForegroundService.caregiverCheckPending),
              new KeyValue("activeResponseIndex", PrileNiaForegroundService.responseIndex),
              new KeyValue("activeResponseRecordingId", PrileNiaForegroundService.responseId),
              new KeyValue("activeResponseName", PrileNiaForegroundService.responseName),
              new KeyValue("activeResponsePath", PrileNiaForegroundService.responsePath),
              new KeyValue("availableOutputRoutes", outputs),
              new KeyValue("outputRouteTypes", routeTypes),
              new KeyValue("externalAudioConnected", externalAudio),
              new KeyValue("foregroundNotificationImmediate", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S),
              new KeyValue("androidVersion", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"),
              new KeyValue("deviceModel", deviceModel)
      );
   }

   /**
    * Returns a prilenia_data folder inside the no-backup files directory and creates it when it is
    * absent. The folder counts only if it is a readable, writable directory. Otherwise a not-ready
    * failure is raised with a message that says whether creation or access failed.
    */
   public final File getPrivateDataDir() {
      File noBackups = new File(getNoBackupFilesDir(), "prilenia_data");

      if (!noBackups.exists() && !noBackups.mkdirs()) {
         Failures.notReady("Private no-backup storage could not be created.");
      } else {
         if (noBackups.isDirectory() && noBackups.canRead() && noBackups.canWrite()) {
            return noBackups;
         }
         Failures.notReady("Private no-backup storage is unavailable.");
      }
      return null;
   }

   /**
    * Below API 33 there is no runtime notification permission, so notificationShouldShowRationale
    * is always false there.
    */
   public final LinkedHashMap getPermissions() {
      return Maps.mapOf(
              new KeyValue("microphoneGranted", this.hasMicrophonePermission()),
              new KeyValue("notificationsGranted", this.hasNotificationPermission()),
              new KeyValue("microphoneShouldShowRationale", this.shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")),
              new KeyValue("notificationShouldShowRationale", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"))
      );
   }

   /**
    * Counts as granted only when three things hold: the runtime permission is held where API 33+
    * requires it, app notifications are enabled, and the monitoring channel is not blocked. A
    * channel that does not exist yet is accepted.
    */
   public final boolean hasNotificationPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
         return false;
      } else {
         NotificationManager notifications = getSystemService(NotificationManager.class);
         if (!notifications.areNotificationsEnabled()) {
            return false;
         } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
         } else {
            NotificationChannel channel = NotificationAudioHelpers.getMonitoringChannel(notifications);
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
         }
      }
   }

   public final boolean hasMicrophonePermission() {
      return this.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Refuses while the service is running or monitoring. Otherwise it first stops all local audio
    * users (sample playback, calibration and caregiver recording or preview) and resets the event
    * log, and only then deletes data through PrivateDataPurger, so no open recorder or player
    * still writes to files being removed.
    */
   public final LinkedHashMap purgePrivateData() {
      if (!PrileNiaForegroundService.running && !PrileNiaForegroundService.monitoringActive) {
         guidedSampleAudio.stopPlayback();

         CalibrationStore calibrationStore = calibration;
         SoundCalibrator activeTask;
         // Only the calibrator reference is read under the lock. Cancelling happens outside it:
         // the flag tells the task to stop, and stopping its AudioRecord interrupts a blocking
         // read.
         synchronized (calibrationStore.lock) {
            activeTask = (SoundCalibrator) calibrationStore.activeCalibrator;
         }
         if (activeTask != null) {
            activeTask.cancelled = true;
            try {
               AudioRecord record = activeTask.audioRecord;
               if (record != null) {
                  record.stop();
               }
            } catch (Throwable ignored) {}
         }
         ((ExecutorService) calibrationStore.executor).shutdownNow();

         CaregiverRecordingStore recordingStore = caregiverAudio;
         // The recording store is locked so that no other caller can start a recording between the
         // discard and the executor shutdown.
         synchronized (recordingStore) {
            recordingStore.discardRecording();
            recordingStore.stopPreview();
            recordingStore.executor.shutdownNow();
         }

         // This resets the in-memory status to a stopped state and saves the now-empty pending
         // events, so previously buffered events do not survive the purge.
         synchronized (NativeEventLog.lock) {
            NativeEventLog.pendingEvents.clear();
            NativeEventLog.state = "stopped";
            NativeEventLog.message = "Monitoring is stopped.";
            NativeEventLog.serviceActive = false;
            NativeEventLog.microphoneActive = false;
            NativeEventLog.startedElapsedMillis = 0L;
            NativeEventLog.startedWallMillis = 0L;
            NativeEventLog.lastDurationMillis = 0L;
            NativeEventLog.currentDb = null;
            NativeEventLog.persistenceAvailable = true;
            NativeEventLog.savePendingEvents();
         }

         PrivateDataPurgeResult purgeResult;
         try {
            // The finally block runs even if purge throws, so the activity always ends up with
            // working helpers. Without it, later calls would reach executors that are already shut
            // down.
            purgeResult = PrivateDataPurger.purge(getApplicationContext());
         } finally {
            // Fresh helpers replace the ones whose executors were shut down above.
            caregiverAudio = new CaregiverRecordingStore(Objects.requireNonNull(getApplicationContext()));
            guidedSampleAudio = new GuidedTestAudio(Objects.requireNonNull(getApplicationContext()));
            calibration = new CalibrationStore(Objects.requireNonNull(getApplicationContext()));
         }

         // succeeded is true only when the purger reported no failures. Each failure is flattened
         // to a map with "target" and "reason" for the channel.
         KeyValue succeeded = new KeyValue("succeeded", purgeResult.failures.isEmpty());
         KeyValue namespaces = new KeyValue("preferenceNamespaces", purgeResult.preferenceNamespaces);
         KeyValue paths = new KeyValue("privatePaths", purgeResult.privatePaths);
         Iterable failureItems = purgeResult.failures;
         ArrayList failures = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(failureItems, 10));
         Iterator iterator = failureItems.iterator();
         while (iterator.hasNext()) {
            PurgeFailure failure = (PurgeFailure) iterator.next();
            failures.add(Maps.mapOf(new KeyValue("target", failure.target), new KeyValue("reason", failure.reason)));
         }
         return Maps.mapOf(succeeded, namespaces, paths, new KeyValue("failures", failures));
      } else {
         Failures.notReady("Stop monitoring before deleting all NoCry data.");
         return null;
      }
   }

   // =========================================================================
   // CORE API METHOD CALL DISPATCHER
   // =========================================================================

   public final void dispatchMethodCall(IncomingMessage call, PlatformMessenger result) {
      // Every handler runs inside this try block. Exceptions become channel errors:
      // SecurityException gives PERMISSION_DENIED, IllegalArgumentException gives
      // INVALID_ARGUMENT, IllegalStateException gives NOT_READY, and anything else gives
      // NATIVE_ERROR. The catch-all must stay last, or it would hide the specific codes.
      try {
         switch (call.method) {
            case "getStatus":
               // Service state is restored from storage before the snapshot, so the status stays
               // current when the service ran without this screen.
               MathUtils.restoreServiceState(this.getApplicationContext());
               result.success(NativeEventLog.snapshotStatus());
               return;
            case "startMonitoring":
               startMonitoring(getArguments(call), result);
               return;
            case "stopMonitoring":
               stopMonitoring(result);
               return;
            case "stopResponse":
               stopResponse(result);
               return;
            case "requestPermissions":
               requestMissingPermissions(result);
               return;
            case "getPermissions":
               result.success(getPermissions());
               return;
            case "getHealth":
               result.success(getHealth());
               return;
            case "getPendingEvents":
               // The buffered events are drained, which means each event is handed to the Flutter
               // side once through this call.
               result.success(NativeEventLog.drainPendingEvents());
               return;
            case "startCalibration":
               startCalibration(getArguments(call), result);
               return;
            // Cancels without waiting for the calibration task to finish and answers at once. The
            // task's own handlers report how it ended.
            case "stopCalibration": {
               CalibrationStore calibrationStore = calibration;
               SoundCalibrator activeTask;
               synchronized (calibrationStore.lock) {
                  activeTask = (SoundCalibrator) calibrationStore.activeCalibrator;
               }
               if (activeTask != null) {
                  activeTask.cancelled = true;
                  try {
                     AudioRecord record = activeTask.audioRecord;
                     if (record != null) {
                        record.stop();
                     }
                  } catch (Throwable ignored) {}
               }
               result.success(null);
               return;
            }
            case "getCalibration":
               result.success(calibration.loadCalibration());
               return;
            case "startCaregiverRecording":
               startCaregiverRecording(getArguments(call));
               result.success(null);
               return;
            case "stopCaregiverRecording":
               // The result of stopping the recording is passed straight through as the reply.
               result.success(caregiverAudio.stopRecording());
               return;
            case "cancelCaregiverRecording":
               caregiverAudio.discardRecording();
               result.success(null);
               return;
            case "playCaregiverRecording":
               playCaregiverRecording(getArguments(call));
               result.success(null);
               return;
            case "stopCaregiverPlayback":
               caregiverAudio.stopPreview();
               result.success(null);
               return;
            case "listCaregiverRecordings":
               result.success(caregiverAudio.listRecordings());
               return;
            case "getCaregiverRecording":
               result.success(caregiverAudio.getRecordingInfo(getTrimmedString(getArguments(call), "recordingId")));
               return;
            case "deleteCaregiverRecording": {
               Map params = getArguments(call);
               LinkedHashMap deleteResult = deleteCaregiverRecording(params);
               // The delete runs even with an empty argument map, but the reply is then null
               // instead of the result map.
               result.success(params.isEmpty() ? null : deleteResult);
               return;
            }
            case "listBuiltInResponses":
               result.success(guidedSampleAudio.listSamples());
               return;
            case "playBuiltInResponse":
               result.success(playBuiltInResponse(getArguments(call)));
               return;
            case "stopBuiltInResponse":
               guidedSampleAudio.stopPlayback();
               result.success(null);
               return;
            case "playGuidedTestSample":
               result.success(playGuidedTestSample(getArguments(call)));
               return;
            case "stopGuidedTestSample":
               guidedSampleAudio.stopPlayback();
               result.success(null);
               return;
            case "getStoragePath":
               // Reaching for the path directly means a storage failure from getPrivateDataDir is
               // reported through the catch blocks below.
               result.success(getPrivateDataDir().getAbsolutePath());
               return;
            case "openNotificationSettings":
               openNotificationSettings();
               result.success(null);
               return;
            case "openBatteryOptimizationSettings":
               openBatteryOptimizationSettings();
               result.success(null);
               return;
            case "openAppSettings":
               openAppSettings();
               result.success(null);
               return;
            case "openSmsComposer":
               result.success(this.openSmsComposer(getArguments(call)));
               return;
            case "openSupportEmail":
               result.success(this.openSupportEmail(getArguments(call)));
               return;
            case "purgePrivateData":
               result.success(this.purgePrivateData());
               return;
            default:
               break;
         }
         result.notImplemented();
      } catch (SecurityException error) {
         String message = error.getMessage();
         result.error("PERMISSION_DENIED", message == null ? "Android denied the requested audio operation." : message, null);
      } catch (IllegalArgumentException error) {
         String message = error.getMessage();
         result.error("INVALID_ARGUMENT", message == null ? "The native request was invalid." : message, null);
      } catch (IllegalStateException error) {
         String message = error.getMessage();
         result.error("NOT_READY", message == null ? "The requested audio operation is not ready." : message, null);
      } catch (Throwable error) {
         String message = error.getMessage();
         result.error("NATIVE_ERROR", message == null ? "The native audio operation failed." : message, null);
      }
   }

   // =========================================================================
   // SERVICE ACTION ROUTING CONTROLLERS
   // =========================================================================

   public final void stopResponse(PlatformMessenger result) {
      // Without a running service there is nothing to stop. The reply says so and reports that
      // monitoring does not continue.
      if (!PrileNiaForegroundService.running) {
         result.success(Maps.mapOf(
                 new KeyValue[]{
                         new KeyValue("accepted", Boolean.FALSE),
                         new KeyValue("reason", "noActiveMonitoringSession"),
                         new KeyValue("monitoringContinues", Boolean.FALSE)
                 }));
         return;
      }

      String phase = PrileNiaForegroundService.monitoringState;
      // Only these two phases have a queued or playing response to cancel. The stop intent is
      // still sent in other phases, but the reply marks it as not accepted and includes the phase
      // for the UI.
      boolean accepted = phase.equals("waitingBeforeResponse") || phase.equals("playingCaregiverVoice");
      Intent intent = new Intent(this, PrileNiaForegroundService.class);
      intent.setAction("com.prilenia.prilenia_lite.action.STOP_RESPONSE");
      startService(intent);

      result.success(Maps.mapOf(
              new KeyValue[]{
                      new KeyValue("accepted", accepted),
                      new KeyValue("reason", accepted ? null : "noQueuedOrPlayingResponse"),
                      new KeyValue("monitoringContinues", Boolean.TRUE),
                      new KeyValue("phase", phase)
              }));
   }

   public final void stopMonitoring(PlatformMessenger result) {
      // With the service running, the reply is left to a MonitoringTask in mode 0 on the
      // background executor rather than sent here, so the caller hears back only after that task
      // runs.
      if (PrileNiaForegroundService.running) {
         Intent intent = new Intent(this, PrileNiaForegroundService.class);
         intent.setAction("com.prilenia.prilenia_lite.action.STOP_MONITORING");
         startService(intent);

         backgroundExecutor.execute(new MonitoringTask(this, result, 0));
      } else {
         Context appContext = this.getApplicationContext();
         Object committed;
         try {
            // The "expected_active" flag is cleared with a synchronous commit. An exception is
            // caught and stored as a Failure, so the stop still completes in memory.
            committed = appContext.getSharedPreferences("prilenia_native_service", MODE_PRIVATE).edit()
                    .putBoolean("expected_active", false).commit();
         } catch (Throwable error) {
            committed = new Failure(error);
         }
         // stateSaved records whether the commit succeeded: a thrown error and a false commit both
         // become false.
         MathUtils.stateSaved = (Boolean) (committed instanceof Failure ? Boolean.FALSE : committed);

         NativeEventLog.setState("stopped", "Monitoring is stopped.", false, false);
         result.success(null);
      }
   }

   public final void startMonitoring(Map arguments, PlatformMessenger result) {
      try {
         // Guided sample playback is stopped first. The checks that follow run in order (caregiver
         // recording, calibration, microphone, notifications), so the first one that fails
         // determines the reported message.
         guidedSampleAudio.stopPlayback();
         if (caregiverAudio.isRecording()) {
            Failures.notReady("Stop the caregiver recording before monitoring.");
         } else if (calibration.isCalibrating()) {
            Failures.notReady("Finish room calibration before monitoring.");
         } else if (!hasMicrophonePermission()) {
            Failures.notReady("Microphone permission is required before monitoring.");
         } else if (!hasNotificationPermission()) {
            Failures.notReady("Notification permission is required so the persistent Stop control remains visible.");
         } else if (PrileNiaForegroundService.running) {
            // A running service is not restarted or reconfigured. A MonitoringTask in mode 1
            // answers with its state, and the new arguments are ignored.
            backgroundExecutor.execute(new MonitoringTask(this, result, 1));
         } else {
            // The defaults used when a key is absent are: confirmation 3500 ms, delay 0 ms,
            // cooldown 15000 ms, quiet rearm 5000 ms, two attempts and a 30000 ms response window.
            // baselineDb, thresholdDb and responseGain have no default and fail when missing.
            double baselineDb = getRequiredDouble(arguments, "baselineDb");
            double thresholdDb = getRequiredDouble(arguments, "thresholdDb");
            long confirmationMs = getLongOrDefault(arguments, "confirmationMs", 3500L);
            long responseDelayMs = getLongOrDefault(arguments, "delayMs", 0L);
            long cooldownMs = getLongOrDefault(arguments, "cooldownMs", 15000L);
            long quietRearmMs = getLongOrDefault(arguments, "quietRearmMs", 5000L);
            Object attemptsValue = arguments.get("maxAttempts");
            Number attemptsNumber = attemptsValue instanceof Number ? (Number) attemptsValue : null;

            // maxAttempts uses intValue, so 1.9 becomes 1. Its range is checked further down.
            int maxAttempts = 2;
            if (attemptsNumber != null) {
               maxAttempts = attemptsNumber.intValue();
            }

            long responseWindowMs = getLongOrDefault(arguments, "responseWindowMs", 30000L);
            double responseGain = getRequiredDouble(arguments, "responseGain");
            // A "recordingIds" list takes precedence. Only when it is empty is a single
            // "recordingId" used. Each ID then passes through RecordingIds.validateRecordingId
            // before any path is resolved.
            List recordingIds = getStringList(arguments, "recordingIds");
            if (recordingIds.isEmpty()) {
               String recordingId = getTrimmedString(arguments, "recordingId");
               if (recordingId != null) {
                  recordingIds = Collections.singletonList(recordingId);
               } else {
                  recordingIds = Collections.EMPTY_LIST;
               }
            }

            ArrayList normalizedIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(recordingIds, 10));
            for (String id : (Iterable<String>) recordingIds) {
               normalizedIds.add(RecordingIds.validateRecordingId(id));
            }

            // Paths are chosen in this order: explicit "recordingPaths"; otherwise one path per
            // validated ID; otherwise "recordingPath"; otherwise the store's default target.
            // Positions in the path list line up with positions in the ID list.
            List recordingPaths = getStringList(arguments, "recordingPaths");
            if (recordingPaths.isEmpty()) {
               if (!normalizedIds.isEmpty()) {
                  ArrayList resolvedPaths = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(normalizedIds, 10));
                  recordingPaths = resolvedPaths;
                  for (int index = 0; index < normalizedIds.size(); index++) {
                     resolvedPaths.add(caregiverAudio.resolveTarget((String) normalizedIds.get(index), null).finalFile.getAbsolutePath());
                  }
               } else {
                  String recordingPath = getTrimmedString(arguments, "recordingPath");
                  if (recordingPath == null) {
                     recordingPath = caregiverAudio.resolveTarget(null, null).finalFile.getAbsolutePath();
                  }
                  recordingPaths = Collections.singletonList(recordingPath);
               }
            }

            // Only one or two responses are supported. For example, three IDs resolve to three
            // paths and are rejected here, before any file is touched.
            int pathCount = recordingPaths.size();
            if (!(1 <= pathCount && pathCount < 3)) {
               Failures.invalidArgument("Provide one or two response audio files.");
               return;
            }

            // Entries in "responseBuiltIn" that are not Booleans are dropped rather than rejected.
            // The list is therefore shorter, and the size check below then fails.
            Object builtInValue = arguments.get("responseBuiltIn");
            Iterable builtInValues;
            if (builtInValue instanceof List) {
               builtInValues = (List) builtInValue;
            } else {
               builtInValues = null;
            }

            List builtInFlags;
            if (builtInValues != null) {
               ArrayList flags = new ArrayList<>();
               builtInFlags = flags;
               for (Object item : builtInValues) {
                  Boolean flag = item instanceof Boolean ? (Boolean) item : null;
                  if (flag != null) {
                     flags.add(flag);
                  }
               }
            } else {
               builtInFlags = null;
            }

            if (builtInFlags == null) {
               builtInFlags = Collections.EMPTY_LIST;
            }

            // When no flags are given, every response is treated as a caregiver recording. Two
            // paths, for example, get [false, false].
            if (builtInFlags.isEmpty()) {
               int count = recordingPaths.size();
               ArrayList flags = new ArrayList<>(count);
               builtInFlags = flags;
               for (int index = 0; index < count; index++) {
                  flags.add(Boolean.FALSE);
               }
            }

            // A flag list of any other length cannot be matched to the paths by position.
            if (builtInFlags.size() != recordingPaths.size()) {
               Failures.invalidArgument("Each response must declare whether it is built in.");
               return;
            }

            // Built-in responses are replaced by the path of their packaged audio.
            ArrayList responsePaths = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(recordingPaths, 10));
            Iterator pathIterator = recordingPaths.iterator();
            int pathIndex = 0;
            while (pathIterator.hasNext()) {
               Object item = pathIterator.next();
               int nextPathIndex = pathIndex + 1;
               // This overflow guard only fires if the index wraps past Integer.MAX_VALUE, which
               // cannot happen with at most two paths.
               if (pathIndex < 0) {
                  throw new ArithmeticException("Index overflow has happened.");
               }
               String path = (String) item;
               // A built-in response takes its ID from the same position in the ID list. Its
               // packaged asset is copied into the built-in folder under the sample store's lock,
               // and the copied file's path replaces the incoming one.
               if ((Boolean) builtInFlags.get(pathIndex)) {
                  String responseId = (String) CollectionsKt.getOrNull(normalizedIds, pathIndex);
                  if (responseId == null) {
                     Failures.invalidArgument("A built-in response ID is required.");
                     return;
                  }
                  GuidedTestAudio samples = guidedSampleAudio;
                  LinkedHashMap asset;
                  synchronized (samples) {
                     GuidedSampleAsset sample = BuiltInResponses.findBuiltInResponse(responseId);
                     asset = GuidedTestAudio.toSampleMap(sample, samples.copyAsset(sample, (File) samples.builtInDir));
                  }
                  path = String.valueOf(asset.get("path"));
               }
               responsePaths.add(path);
               pathIndex = nextPathIndex;
            }

            // "recordingNames" are optional display names matched by position. A missing entry
            // falls back as described below.
            List displayNames = getStringList(arguments, "recordingNames");
            IndexRange indices = new IndexRange(0, responsePaths.size() - 1, 1);
            ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator indexIterator = indices.iterator();
            while (true) {
               // The iterator is advanced by hand. The current value is read; at the final value
               // the cursor is marked done, and otherwise it moves on by step. The result is one
               // pass over 0 through size-1.
               IndexRangeIterator cursor = (IndexRangeIterator) indexIterator;
               boolean hasMore = cursor.hasMore;
               if (!hasMore) {
                  break;
               }
               int position = cursor.nextValue;
               if (position == cursor.finalValue) {
                  if (!hasMore) {
                     throw new NoSuchElementException();
                  }
                  cursor.hasMore = false;
               } else {
                  cursor.nextValue = cursor.step + position;
               }

               String recordingId = (String) CollectionsKt.getOrNull(normalizedIds, position);
               String name;
               // A built-in response always uses its catalog name. A built-in entry without an ID,
               // or with no catalog name, is rejected.
               if ((Boolean) builtInFlags.get(position)) {
                  if (recordingId != null) {
                     name = BuiltInResponses.findBuiltInResponse(recordingId).builtInResponseName;
                  } else {
                     name = null;
                  }
                  if (name == null) {
                     Failures.invalidArgument("Required value was null.");
                     return;
                  }
               } else {
                  // The name is taken in this order: the supplied display name, then the name
                  // stored with the recording's metadata, then "Comfort voice".
                  name = (String) CollectionsKt.getOrNull(displayNames, position);
                  if (name == null) {
                     if (recordingId != null) {
                        Object storedName = caregiverAudio.getRecordingInfo(recordingId).get("name");
                        if (storedName == null) {
                           storedName = "Comfort voice";
                        }
                        name = String.valueOf(storedName);
                     } else {
                        name = null;
                     }
                     if (name == null) {
                        name = "Comfort voice";
                     }
                  }
               }
               names.add(name);
            }

            // The baseline must lie between -100 and 0 dB.
            if (!(-100.0 <= baselineDb && baselineDb <= 0.0)) {
               Failures.invalidArgument("The calibration baseline is invalid.");
               return;
            }
            // The threshold must lie between -95 and 0 dB and be strictly above the baseline. For
            // example, a baseline of -50 with a threshold of -50 fails, and a threshold of -49.5
            // passes.
            if (!(-95.0 <= thresholdDb && thresholdDb <= 0.0 && thresholdDb > baselineDb)) {
               Failures.invalidArgument("The monitoring threshold is invalid.");
               return;
            }
            // Integer time limits use exclusive upper bounds one past the maximum, so 10000 ms
            // passes and 10001 ms fails. The delay, cooldown and quiet-rearm checks follow the
            // same pattern.
            if (!(1000L <= confirmationMs && confirmationMs < 10001L)) {
               Failures.invalidArgument("Confirmation duration must be between 1 and 10 seconds.");
               return;
            }
            if (!(0L <= responseDelayMs && responseDelayMs < 20001L)) {
               Failures.invalidArgument("Playback delay must be between 0 and 20 seconds.");
               return;
            }
            if (!(1000L <= cooldownMs && cooldownMs < 120001L)) {
               Failures.invalidArgument("Cooldown must be between 1 and 120 seconds.");
               return;
            }
            if (!(1000L <= quietRearmMs && quietRearmMs < 60001L)) {
               Failures.invalidArgument("Quiet rearm must be between 1 and 60 seconds.");
               return;
            }
            // Only one or two attempts per continuous event are allowed.
            if (!(1 <= maxAttempts && maxAttempts < 3)) {
               Failures.invalidArgument("NoCry allows one or two attempts per continuous event.");
               return;
            }

            // Canonical forms of the app's files and no-backup directories are used, so symlinks
            // and ".." segments in response paths cannot slip past the prefix test below.
            List privateRoots = Arrays.asList(new File[]{
                    getFilesDir().getCanonicalFile(),
                    getNoBackupFilesDir().getCanonicalFile()
            });
            // The count and flag checks are repeated on the final path list, after built-in
            // substitution.
            int responseCount = responsePaths.size();
            if (!(1 <= responseCount && responseCount < 3)) {
               Failures.invalidArgument("Provide one or two response audio files.");
               return;
            }
            if (builtInFlags.size() != responsePaths.size()) {
               Failures.invalidArgument("Each response must declare whether it is built in.");
               return;
            }

            // Every response must be a readable, non-empty file inside private app storage.
            int checkedCount = 0;
            int flagIndex = 0;
            // Each path must sit inside one of the private roots. Built-in responses must also
            // match the packaged allow-list, and every file must be a non-empty, readable regular
            // file. The labelled continue moves on to the next path as soon as one root accepts
            // it.
            checkPaths:
            while (checkedCount < responseCount) {
               Object item = responsePaths.get(checkedCount);
               checkedCount++;
               int nextFlagIndex = flagIndex + 1;
               if (flagIndex < 0) {
                  throw new ArithmeticException("Index overflow has happened.");
               }
               // getCanonicalFile can throw IOException. It propagates through rethrow and ends up
               // as NATIVE_ERROR.
               File canonicalFile = new File((String) item).getCanonicalFile();
               if (!privateRoots.isEmpty()) {
                  for (File root : (List<File>) privateRoots) {
                     String canonicalPath = canonicalFile.getPath();
                     // The separator is appended so that the root folder itself, or a sibling
                     // folder whose name merely starts with the root's name, does not count as
                     // inside the root.
                     if (canonicalPath.startsWith(root.getPath() + File.separator)) {
                        if ((Boolean) builtInFlags.get(flagIndex)) {
                           String builtInId = (String) CollectionsKt.getOrNull(normalizedIds, flagIndex);
                           if (builtInId == null) {
                              Failures.invalidArgument("A built-in response ID is required.");
                              return;
                           }
                           File noBackupFilesDir = getNoBackupFilesDir();
                           // Built-in files are checked against the no-backup directory, where the
                           // packaged assets were copied.
                           if (!BuiltInResponses.isBuiltInResponseFile(noBackupFilesDir, canonicalFile, builtInId)) {
                              Failures.invalidArgument("The built-in response path did not match the packaged allow-list.");
                              return;
                           }
                        }
                        if (canonicalFile.isFile() && canonicalFile.length() > 0L && canonicalFile.canRead()) {
                           flagIndex = nextFlagIndex;
                           continue checkPaths;
                        }
                        Failures.invalidArgument("A response is missing, empty, or unreadable.");
                        return;
                     }
                  }
               }
               // This is reached when no root contained the path, or the root list is empty.
               Failures.invalidArgument("Each response must be in private application storage.");
               return;
            }

            // All validated settings travel to the service as intent extras under the same keys
            // the Flutter side sent. The gain is narrowed to float.
            Intent intent = new Intent(this, PrileNiaForegroundService.class);
            intent.setAction("com.prilenia.prilenia_lite.action.START_MONITORING");
            intent.putExtra("baselineDb", baselineDb);
            intent.putExtra("thresholdDb", thresholdDb);
            intent.putExtra("confirmationMs", confirmationMs);
            intent.putExtra("delayMs", responseDelayMs);
            intent.putExtra("cooldownMs", cooldownMs);
            intent.putExtra("quietRearmMs", quietRearmMs);
            intent.putExtra("maxAttempts", maxAttempts);
            intent.putExtra("responseWindowMs", responseWindowMs);
            intent.putExtra("responseGain", (float) responseGain);
            if (responsePaths.isEmpty()) {
               throw new NoSuchElementException("List is empty.");
            }
            // The first path is also sent on its own under "recordingPath", alongside the full
            // lists.
            intent.putExtra("recordingPath", (String) responsePaths.get(0));
            intent.putStringArrayListExtra("recordingPaths", new ArrayList<>(responsePaths));
            intent.putStringArrayListExtra("recordingIds", new ArrayList<>(normalizedIds));
            intent.putStringArrayListExtra("recordingNames", new ArrayList<>(names));

            // The Boolean flags are unboxed into a primitive array, because the intent carries
            // them as boolean[].
            boolean[] flagArray = new boolean[builtInFlags.size()];
            Iterator flagIterator = builtInFlags.iterator();
            int arrayIndex = 0;
            while (flagIterator.hasNext()) {
               flagArray[arrayIndex] = (Boolean) flagIterator.next();
               arrayIndex++;
            }
            intent.putExtra("responseBuiltIn", flagArray);

            // API 26 and later require startForegroundService for a background-capable start. A
            // null component means Android refused the start, and the caller gets a not-ready
            // failure instead of a MonitoringTask reply.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.startForegroundService(intent) : this.startService(intent)) != null) {
               backgroundExecutor.execute(new MonitoringTask(this, result, 1));
            } else {
               Failures.notReady("Android did not accept the microphone-service start request.");
            }
         }
      } catch (Throwable error) {
         // Every error, checked ones included, is rethrown unchanged, so the dispatcher's catch
         // blocks pick the error code.
         throw rethrow(error);
      }
   }

   /**
    * Refuses while monitoring, recording or calibrating. It stops any caregiver preview, then
    * copies the packaged response and plays it. The copy and the start run under the sample
    * store's lock, so two previews cannot interleave.
    */
   public final LinkedHashMap playBuiltInResponse(Map params) {
      if (PrileNiaForegroundService.running) {
         Failures.notReady("Stop real monitoring before previewing a built-in response.");
         return null;
      } else if (caregiverAudio.isRecording()) {
         Failures.notReady("Stop the caregiver recording before previewing a built-in response.");
         return null;
      } else if (calibration.isCalibrating()) {
         Failures.notReady("Finish room calibration before previewing a built-in response.");
         return null;
      } else {
         caregiverAudio.stopPreview();
         String responseId = getTrimmedString(params, "responseId");
         if (responseId == null) {
            Failures.invalidArgument("A built-in response ID is required.");
            return null;
         } else {
            GuidedTestAudio samples = guidedSampleAudio;
            LinkedHashMap playback;
            synchronized (samples) {
               GuidedSampleAsset sample = BuiltInResponses.findBuiltInResponse(responseId);
               File file = samples.copyAsset(sample, (File) samples.builtInDir);
               LinkedHashMap started = samples.startPlayback(sample, file);
               LinkedHashMap described = GuidedTestAudio.toSampleMap(sample, file);
               // The reply merges the playback state with the sample description. On a shared key,
               // the description's value wins because it is added last.
               playback = new LinkedHashMap<>(started);
               playback.putAll(described);
            }
            return playback;
         }
      }
   }

   /**
    * Follows the same checks as the built-in preview. The sample is looked up in
    * BuiltInResponses.byId and copied into the guided-test folder instead of the built-in one.
    */
   public final LinkedHashMap playGuidedTestSample(Map params) {
      if (PrileNiaForegroundService.running) {
         Failures.notReady("Stop real monitoring before playing a guided-test sample.");
         return null;
      } else if (caregiverAudio.isRecording()) {
         Failures.notReady("Stop the caregiver recording before playing a guided-test sample.");
         return null;
      } else if (calibration.isCalibrating()) {
         Failures.notReady("Finish room calibration before playing a guided-test sample.");
         return null;
      } else {
         caregiverAudio.stopPreview();
         String sampleId = getTrimmedString(params, "sampleId");
         if (sampleId == null) {
            Failures.invalidArgument("A guided-test sample ID is required.");
            return null;
         } else {
            GuidedTestAudio samples = guidedSampleAudio;
            LinkedHashMap playback;
            synchronized (samples) {
               Object found = BuiltInResponses.byId.get(sampleId);
               if (found == null) {
                  // An unknown sample ID becomes INVALID_ARGUMENT through the dispatcher.
                  throw new IllegalArgumentException("The guided-test sample is not available.");
               }
               GuidedSampleAsset sample = (GuidedSampleAsset) found;
               playback = samples.startPlayback(sample, samples.copyAsset(sample, (File) samples.guidedTestDir));
            }
            return playback;
         }
      }
   }

   // =========================================================================
   // ROOM CALIBRATION
   // =========================================================================

   public final void startCalibration(Map arguments, PlatformMessenger result) {
      // Unlike the other guards, this one stops guided sample playback before checking anything,
      // so a rejected request still stops the sample.
      guidedSampleAudio.stopPlayback();
      if (PrileNiaForegroundService.running) {
         Failures.notReady("Stop monitoring before calibrating the room.");
      } else if (caregiverAudio.isRecording()) {
         Failures.notReady("Stop recording before calibrating the room.");
      } else if (!hasMicrophonePermission()) {
         Failures.notReady("Microphone permission is required for room calibration.");
      } else {
         Object durationValue = arguments.get("durationMs");

         Number durationNumber;
         if (durationValue instanceof Number) {
            durationNumber = (Number) durationValue;
         } else {
            durationNumber = null;
         }

         Long requestedDuration;
         if (durationNumber != null) {
            requestedDuration = durationNumber.longValue();
         } else {
            requestedDuration = null;
         }

         CalibrationStore calibrationStore = calibration;
         CalibrationStatusHandler onResult = new CalibrationStatusHandler(1, result, PlatformMessenger.class, "success",
                 "success(Ljava/lang/Object;)V", 0, 0);
         CalibrationErrorHandler onError = new CalibrationErrorHandler(result);
         // The duration defaults to 16000 ms and is clamped to the range 15000 to 20000 ms. For
         // example, 5000 becomes 15000 and 30000 becomes 20000.
         long duration = RangesKt.coerceIn(requestedDuration != null ? requestedDuration.longValue() : 16000L, 15000L, 20000L);
         SoundCalibrator task;
         // The check and the registration happen under one lock, so only one calibrator can be
         // active. A second request fails with IllegalStateException and so gets NOT_READY.
         synchronized (calibrationStore.lock) {
            if ((SoundCalibrator) calibrationStore.activeCalibrator != null) {
               throw new IllegalStateException("Room calibration is already running.");
            }
            // Both handlers wrap the channel result, so the call is answered when the calibration
            // task finishes rather than when this method returns.
            task = new SoundCalibrator(calibrationStore, duration, onResult, onError);
            calibrationStore.activeCalibrator = task;
         }
         // The start is logged with the clamped duration, so the event shows the duration that was
         // actually used.
         Map details = Collections.singletonMap("durationMs", duration);
         NativeEventLog.recordEvent("calibrationStarted", "Room calibration started. Keep the room in its normal condition.",
                 details);
         ((ExecutorService) calibrationStore.executor).execute(new CalibrationRunner(task, 0));
      }
   }

   // =========================================================================
   // CAREGIVER RECORDING
   // =========================================================================

   public final void startCaregiverRecording(Map arguments) {
      // Guided playback is always stopped first. The dispatcher replies with null once this method
      // returns, after the recorder has started.
      try {
         this.guidedSampleAudio.stopPlayback();
         if (PrileNiaForegroundService.running) {
            Failures.notReady("Stop monitoring before recording a caregiver voice.");
         } else if (this.calibration.isCalibrating()) {
            Failures.notReady("Finish room calibration before recording a caregiver voice.");
         } else if (!this.hasMicrophonePermission()) {
            Failures.notReady("Microphone permission is required to record a caregiver voice.");
         } else {
            CaregiverRecordingStore store = this.caregiverAudio;

            String recordingId = getTrimmedString(arguments, "recordingId");
            String name = getTrimmedString(arguments, "name");
            Object durationValue = arguments.get("maxDurationSeconds");
            Number durationNumber;
            if (durationValue instanceof Number) {
               durationNumber = (Number) durationValue;
            } else {
               durationNumber = null;
            }

            int maxDurationSeconds;
            if (durationNumber != null) {
               maxDurationSeconds = durationNumber.intValue();
            } else {
               // The length defaults to 15 seconds when absent; intValue truncates fractions.
               maxDurationSeconds = 15;
            }

            // The whole start runs under the store's lock, so a concurrent start, preview or
            // delete cannot see a half-set-up recorder.
            synchronized (store) {
               if (store.recorder != null) {
                  throw new IllegalStateException("A caregiver recording is already in progress.");
               }
               store.stopPreview();
               store.lastResult = null;
               RecordingTarget target = store.resolveTarget(recordingId, name);
               // Only 5, 10, 15 or 30 seconds are accepted. Anything else, such as 20, fails with
               // INVALID_ARGUMENT.
               Integer[] allowedLengths = {5, 10, 15, 30};
               LinkedHashSet allowed = new LinkedHashSet<>(Maps.mapCapacity(4));
               for (int index = 0; index < 4; index++) {
                  allowed.add(allowedLengths[index]);
               }
               if (!allowed.contains(maxDurationSeconds)) {
                  throw new IllegalArgumentException("Recording length must be 5, 10, 15, or 30 seconds.");
               }
               int durationMs = maxDurationSeconds * 1000;
               // Every allowed length is at most 30 seconds, so the recorder's limit ends up at
               // 5000 to 30000 ms.
               store.maxDurationMs = durationMs > 30000 ? 30000 : durationMs;
               // Any leftover pending file for this target is removed before recording starts.
               // Audio is written to the pending file, apart from the final file.
               target.pendingFile.delete();
               MediaRecorder recorder;
               // API 31 and later construct the recorder through a compatibility helper with the
               // app context. Earlier versions use the no-argument constructor.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  recorder = AndroidApiCompat.createMediaRecorder(store.appContext);
               } else {
                  recorder = new MediaRecorder();
               }
               try {
                  recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                  recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                  recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                  recorder.setAudioEncodingBitRate(96000);
                  recorder.setAudioSamplingRate(44100);
                  recorder.setOutputFile(target.pendingFile.getAbsolutePath());
                  recorder.setMaxDuration(store.maxDurationMs);
                  recorder.setOnInfoListener(new RecordingInfoListener(store, recorder));
                  recorder.prepare();
                  recorder.start();
               } catch (Throwable error) {
                  try {
                     recorder.reset();
                  } catch (Throwable ignored) {}
                  recorder.release();
                  target.pendingFile.delete();
                  throw error;
               }
               // Store fields are set only after start succeeds. The meter task then runs every
               // 100 ms on the store's executor.
               store.peakAmplitude = 0;
               store.recordStartMs = SystemClock.elapsedRealtime();
               store.target = target;
               store.recorder = recorder;
               store.meterTask = store.executor.scheduleAtFixedRate(new androidx.lifecycle.PostedTask(1, store), 100L, 100L,
                       TimeUnit.MILLISECONDS);
               NativeEventLog.recordEvent("caregiverRecordingStarted", "Caregiver voice recording started.", Collections.EMPTY_MAP);
               Maps.mapOf(
                       new KeyValue("recording", Boolean.TRUE),
                       new KeyValue("recordingId", target.id),
                       new KeyValue("name", target.displayName),
                       new KeyValue("path", target.finalFile.getAbsolutePath()),
                       new KeyValue("maximumDurationMs", store.maxDurationMs));
            }
         }
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Playback is refused while monitoring or calibrating, and also while a caregiver recording is
    * open, which is checked under the store's lock.
    */
   public final void playCaregiverRecording(Map arguments) {
      try {
         guidedSampleAudio.stopPlayback();
         if (PrileNiaForegroundService.running) {
            Failures.notReady("Stop monitoring before reviewing the caregiver voice.");
         } else if (calibration.isCalibrating()) {
            Failures.notReady("Finish room calibration before reviewing the caregiver voice.");
         } else {
            CaregiverRecordingStore store = caregiverAudio;
            String recordingId = getTrimmedString(arguments, "recordingId");
            Object gainValue = arguments.get("gain");

            Number gainNumber;
            if (gainValue instanceof Number) {
               gainNumber = (Number) gainValue;
            } else {
               gainNumber = null;
            }

            // The gain defaults to 0.75 and is passed through MathUtils.clampGain for both
            // channels.
            float gain = 0.75F;
            if (gainNumber != null) {
               gain = gainNumber.floatValue();
            }

            synchronized (store) {
               if (store.recorder != null) {
                  throw new IllegalStateException("Stop recording before reviewing the caregiver voice.");
               }
               RecordingTarget target = store.resolveTarget(recordingId, null);
               Map info = store.getRecordingInfo(target.id);
               Boolean playing = Boolean.TRUE;
               // Playback requires the recording info to report exists as true. A missing or
               // unusable file gives NOT_READY.
               if (!Objects.equals(info.get("exists"), playing)) {
                  throw new IllegalStateException("No usable caregiver recording is available.");
               }
               store.stopPreview();
               // Each playback gets a new generation so stale callbacks can be ignored.
               GenerationCounter counter = store.previewGeneration;
               // The generation number goes up on each new preview. The completion and error
               // listeners receive it, so callbacks from a replaced player can be recognised.
               long generation = counter.value + 1L;
               counter.value = generation;
               MediaPlayer player = new MediaPlayer();
               try {
                  player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                  player.setDataSource(target.finalFile.getAbsolutePath());
                  player.setVolume(MathUtils.clampGain(gain), MathUtils.clampGain(gain));
                  player.setOnCompletionListener(new PlaybackCompletionListener(store, player, target, generation));
                  player.setOnErrorListener(new RecordingErrorListener(store, player, generation));
                  player.prepare();
                  // The player is recorded before start, so stopPreview can reach it as soon as
                  // playback begins.
                  store.previewPlayer = player;
                  player.start();
               } catch (Throwable error) {
                  if (store.previewPlayer == player) {
                     store.previewPlayer = null;
                  }
                  // On failure the generation is bumped again, the player is released and an event
                  // is logged. The error is then rethrown for the dispatcher.
                  store.previewGeneration.value += 1L;
                  try {
                     player.release();
                  } catch (Throwable ignored) {}
                  NativeEventLog.recordEvent("playbackError", "The caregiver recording could not be played.", Collections.EMPTY_MAP);
                  throw error;
               }
               new LinkedHashMap<>(info).put("playing", playing);
            }
         }
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   // =========================================================================
   // SMS AND EMAIL COMPOSERS
   // =========================================================================

   public final LinkedHashMap openSmsComposer(Map arguments) {
      // A missing number becomes an empty string. It must still be at most 40 characters and match
      // TextSanitizer.PHONE_PATTERN.
      String phoneNumber = getTrimmedString(arguments, "phoneNumber");
      String number;
      if (phoneNumber != null) {
         number = StringsKt.trim(phoneNumber).toString();
      } else {
         number = null;
      }

      if (number == null) {
         number = "";
      }

      if (number.length() <= 40 && TextSanitizer.PHONE_PATTERN.matcher(number).matches()) {
         // The message is sanitised and limited to 1600 characters. The sms_body extra is added
         // only when some text remains.
         String sms = TextSanitizer.sanitize(getTrimmedString(arguments, "message"), 1600);

         Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + Uri.encode(number)));

         if (sms.length() > 0) {
            intent.putExtra("sms_body", sms);
         }

         // The composer opens through a chooser only when some app handles SENDTO. The user still
         // has to send the message, as the reply's requiresUserApproval states.
         if (intent.resolveActivity(this.getPackageManager()) != null) {
            this.startActivity(Intent.createChooser(intent, "Choose an SMS app"));

            return Maps.mapOf(new KeyValue("opened", Boolean.TRUE), new KeyValue("channel", "sms"), new KeyValue("recipientProvided", number.length() > 0), new KeyValue("requiresUserApproval", Boolean.TRUE));

         } else {
            Failures.notReady("No SMS composer is available on this device.");
            return null;
         }
      } else {
         Failures.invalidArgument("The phone number contains unsupported characters.");
         return null;
      }
   }

   /**
    * A blank or missing address falls back to the built-in support address. The address must be at
    * most 254 characters and match TextSanitizer.EMAIL_PATTERN.
    */
   public final LinkedHashMap openSupportEmail(Map arguments) {
      String originalEmail = getTrimmedString(arguments, "email");
      String email;
      if (originalEmail != null) {
         email = StringsKt.trim(originalEmail).toString();
      } else {
         email = null;
      }

      if (email == null || email.length() == 0) {
         email = null;
      }

      if (email == null) {
         email = "support@app.example";
      }

      if (email.length() <= 254 && TextSanitizer.EMAIL_PATTERN.matcher(email).matches()) {
         // The subject is limited to 200 characters and defaults to the support title when empty.
         // The body is limited to 4000 characters and is added only when non-empty. Each parameter
         // is URI-encoded before being joined with "&".
         String subject = TextSanitizer.sanitize(getTrimmedString(arguments, "subject"), 200);
         String profileName = subject.length() == 0 ? "NoCry support" : subject;
         String message = TextSanitizer.sanitize(getTrimmedString(arguments, "body"), 4000);

         List<String> parameters = new ArrayList<>();
         parameters.add("subject=" + Uri.encode(profileName));
         if (message.length() > 0) parameters.add("body=" + Uri.encode(message));

         String joined = String.join("&", parameters);

         // The address is encoded too, so characters in it cannot add extra mailto query
         // parameters.
         Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + Uri.encode(email) + "?" + joined));

         if (intent.resolveActivity(this.getPackageManager()) != null) {
            this.startActivity(Intent.createChooser(intent, "Choose an email app"));

            return Maps.mapOf(new KeyValue("opened", Boolean.TRUE), new KeyValue("channel", "email"), new KeyValue("recipient", email), new KeyValue("requiresUserApproval", Boolean.TRUE));

         } else {
            Failures.notReady("No email composer is available on this device.");
            return null;
         }
      } else {
         Failures.invalidArgument("The support email address is invalid.");
         return null;
      }
   }

   // =========================================================================
   // DELETE
   // =========================================================================

   public final LinkedHashMap deleteCaregiverRecording(Map arguments) {
      // Refuses while monitoring. The ID is validated before the store is touched.
      if (PrileNiaForegroundService.running) {
         Failures.notReady("Stop monitoring before deleting the caregiver voice.");
         return null;
      } else {
         String recordingId = RecordingIds.validateRecordingId(getTrimmedString(arguments, "recordingId"));
         CaregiverRecordingStore store = this.caregiverAudio;

         // Under the store's lock, the target is resolved and its display name read while the
         // metadata still exists. Then the preview is stopped, and only after that are the file
         // and the metadata deleted.
         synchronized (store) {
            if (store.recorder != null) {
               throw new IllegalStateException("Stop recording before deleting the caregiver voice.");
            }
            RecordingTarget target = store.resolveTarget(recordingId, null);
            String name = store.getDisplayName(target);
            store.stopPreview();
            target.pendingFile.delete();
            store.lastResult = null;
            // A file that is already missing is not an error. A delete that fails on an existing
            // file stops the method before the metadata is removed.
            if (target.finalFile.exists() && !target.finalFile.delete()) {
               throw new IllegalStateException("The caregiver recording could not be deleted.");
            }
            if (!store.deleteMetadata(target.id)) {
               throw new IllegalStateException("The caregiver recording metadata could not be deleted.");
            }
            NativeEventLog.recordEvent("caregiverRecordingDeleted", "The caregiver recording was deleted from private storage.",
                    Maps.readOnlyMapOf(new KeyValue[]{
                            new KeyValue("recordingId", target.id),
                            new KeyValue("name", name)
                    }));
         }

         return Maps.mapOf(new KeyValue("deleted", Boolean.TRUE), new KeyValue("recordingId", recordingId));
      }
   }

   // =========================================================================
   // ACTIVITY LIFECYCLE
   // =========================================================================

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // The helpers and the event log are created and service state is restored before
      // super.onCreate, so anything the base class starts already finds them in place.
      caregiverAudio = new CaregiverRecordingStore(Objects.requireNonNull(getApplicationContext()));
      guidedSampleAudio = new GuidedTestAudio(Objects.requireNonNull(getApplicationContext()));
      calibration = new CalibrationStore(Objects.requireNonNull(getApplicationContext()));
      NativeEventLog.init(getApplicationContext());

      MathUtils.restoreServiceState(getApplicationContext());
      super.onCreate(savedInstanceState);
   }

   @Override
   public void configureFlutterEngine(FlutterEngine engine) {
      super.configureFlutterEngine(engine);
      // Calls on the method channel go to a handler built around this activity.
      engine.setMethodCallHandler(METHOD_CHANNEL, new KeyEventBridge(this));
      // While the Flutter side listens, events go to its sink; otherwise NativeEventLog buffers them.
      engine.setStreamHandler(EVENT_CHANNEL, new FlutterEngine.StreamHandler() {
         @Override
         public void onListen(Object arguments, EventSink events) {
            synchronized (NativeEventLog.lock) {
               NativeEventLog.eventSink = events;
               eventSink = events;
            }
         }

         @Override
         public void onCancel(Object arguments) {
            synchronized (NativeEventLog.lock) {
               NativeEventLog.eventSink = null;
               eventSink = null;
            }
         }
      });
   }

   @Override
   public final void onDestroy() {
      // A permission request still waiting gets an ACTIVITY_CLOSED error, so the Flutter caller is
      // not left waiting forever.
      final PlatformMessenger activeCallback = pendingPermissionCallback;
      if (activeCallback != null) {
         activeCallback.error("ACTIVITY_CLOSED", "The permission request was interrupted because the app screen closed.", null);
      }
      pendingPermissionCallback = null;
      guidedSampleAudio.stopPlayback();

      // Teardown follows the same order as the purge: calibration, then caregiver audio, then the
      // background executor. Each executor is shut down after its users have been cancelled.
      CalibrationStore calibrationStore = calibration;
      SoundCalibrator activeTask;
      synchronized (calibrationStore.lock) {
         activeTask = (SoundCalibrator) calibrationStore.activeCalibrator;
      }
      if (activeTask != null) {
         activeTask.cancelled = true;
         try {
            AudioRecord record = activeTask.audioRecord;
            if (record != null) {
               record.stop();
            }
         } catch (Throwable ignored) {}
      }
      ((ExecutorService) calibrationStore.executor).shutdownNow();

      CaregiverRecordingStore recordingStore = caregiverAudio;
      synchronized (recordingStore) {
         recordingStore.discardRecording();
         recordingStore.stopPreview();
         recordingStore.executor.shutdownNow();
      }
      backgroundExecutor.shutdownNow();
      // The Flutter side goes with the screen: later events wait in NativeEventLog's buffer.
      synchronized (NativeEventLog.lock) {
         // The shared sink is cleared only if this activity installed it, so a newer screen's sink
         // is left in place.
         if (NativeEventLog.eventSink == eventSink) {
            NativeEventLog.eventSink = null;
         }
         eventSink = null;
      }
      super.onDestroy();
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // grantResults is not read. The reply re-reads the current permission state through
      // getPermissions, so a partial grant is reported accurately.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode == PERMISSION_REQUEST_CODE) {
         final PlatformMessenger callback = pendingPermissionCallback;
         pendingPermissionCallback = null;
         if (callback != null) {
            callback.success(getPermissions());
         }
      }
   }

   // =========================================================================
   // PERMISSIONS AND SETTINGS
   // =========================================================================

   public final void requestMissingPermissions(PlatformMessenger result) {
      // Only one request can be outstanding, because the result is kept in
      // pendingPermissionCallback until onRequestPermissionsResult or onDestroy answers it.
      if (pendingPermissionCallback != null) {
         Failures.notReady("A permission request is already in progress.");
         return;
      }

      final List<String> missing = new ArrayList<>();
      if (!hasMicrophonePermission()) {
         missing.add("android.permission.RECORD_AUDIO");
      }

      // POST_NOTIFICATIONS is requested only on API 33 and later. Notifications disabled in
      // settings are not something this request can fix; see openNotificationSettings.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.POST_NOTIFICATIONS");
         }
      }

      if (missing.isEmpty()) {
         result.success(getPermissions());
         return;
      }

      // The result is stored before asking Android, because the answer arrives later in
      // onRequestPermissionsResult.
      pendingPermissionCallback = result;
      requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
   }

   public final void openAppSettings() {
      startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
   }

   /**
    * Opens the battery optimisation list when some app handles it. Otherwise it falls back to the
    * app's details page.
    */
   public final void openBatteryOptimizationSettings() {
      Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");

      if (intent.resolveActivity(getPackageManager()) != null) {
         startActivity(intent);
      } else {
         startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
      }
   }

   /**
    * Opens the app's own notification settings on API 26 and later; earlier versions fall back to
    * the app details page.
    */
   public final void openNotificationSettings() {
      Intent intent;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
         intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
      } else {
         intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
      }
      startActivity(intent);
   }

   // Rethrows any throwable, including checked ones, without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to the type parameter is erased, so the original throwable, checked or not,
      // propagates without being wrapped.
      throw (T) thrown;
   }
}
