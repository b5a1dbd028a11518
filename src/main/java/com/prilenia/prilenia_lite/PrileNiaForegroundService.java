/*
 * Runs microphone monitoring as a foreground service with a persistent notification, and plays a
 * caregiver recording when a ResponseStateMachine asks for one. onStartCommand validates a START
 * intent, goes to the foreground and hands the intent to a single worker thread. On that worker,
 * startMonitoring reads 16 kHz mono PCM in a loop, derives level, zero-crossing and rise-and-fall
 * features per buffer, and feeds them to the machine. The machine returns PlaybackEvents, which
 * processEvents turns into state, notification, event-log and MediaPlayer actions. Stop paths
 * converge on stopWithEvent, which records the first terminal reason and sets cancelled, and on
 * shutdownService, which releases everything once.
 */
package com.prilenia.prilenia_lite;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import errors.Failures;

import kotlin.NoWhenBranchMatchedException;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import app.monitor.AndroidApiCompat;
import app.monitor.AudioDeviceChangeCallback;
import app.monitor.AudioFeatureEvidence;
import app.monitor.AudioFocusListener;
import app.monitor.BuiltInResponses;
import app.monitor.DeferredAction;
import app.monitor.MachineConfig;
import app.monitor.MonitoringConfig;
import app.monitor.MonitoringEvent;
import app.monitor.MonitoringResumedEvent;
import app.monitor.MonitoringState;
import app.monitor.NativeEventLog;
import app.monitor.NotificationAudioHelpers;
import app.monitor.ResponseCompletionListener;
import app.monitor.PlaybackError;
import app.monitor.RecordingErrorListener;
import app.monitor.PlaybackEvent;
import app.monitor.PlaybackFailedEvent;
import app.monitor.PlaybackStopEvent;
import app.monitor.PlaybackWatchdog;
import app.monitor.RecordingConfigCallback;
import app.monitor.ResponseRecording;
import app.monitor.ResponseStateMachine;
import app.monitor.StartPlaybackEvent;
import app.monitor.StateChangedEvent;
import app.monitor.SystemEventReceiver;
import app.monitor.TerminalState;
import app.monitor.WindowFeatures;

import refs.ValueHolder;

import util.MathUtils;

public final class PrileNiaForegroundService extends Service {
  /**
   * Process-wide status shared with other components and threads; volatile so a reader sees the
   * latest write. onCreate, onDestroy and shutdownService reset these to their idle values.
   */
  public static volatile boolean running = false;
  public static volatile boolean monitoringActive = false;
  public static volatile boolean responsePlaying = false;
  public static volatile String monitoringState = "stopped";
  public static volatile long lastActivityTime = 0L;
  public static volatile long lastSoundTime = 0L;
  public static volatile int inputDeviceType = -1;
  public static volatile int outputDeviceType = -1;
  public static volatile boolean caregiverCheckPending = false;
  public static volatile int responseIndex = -1;
  public static volatile String responseId = null;
  public static volatile String responseName = null;
  public static volatile String responsePath = null;

  /**
   * Fixed id so startForeground, notify and stopForeground all refer to the same single
   * notification.
   */
  private static final int NOTIFICATION_ID = 17041;
  /**
   * Action strings matched in onStartCommand and attached to the notification's PendingIntents in
   * buildNotification; any other or missing action stops the service.
   */
  private static final String ACTION_START = "com.prilenia.prilenia_lite.action.START_MONITORING";
  private static final String ACTION_STOP = "com.prilenia.prilenia_lite.action.STOP_MONITORING";
  private static final String ACTION_STOP_RESPONSE = "com.prilenia.prilenia_lite.action.STOP_RESPONSE";
  private static final String ACTION_ACK_CHECK =
    "com.prilenia.prilenia_lite.action.ACKNOWLEDGE_CAREGIVER_CHECK";

  /**
   * Runs the monitoring loop off the main thread; being single-threaded, a second task would wait
   * until the running loop returns.
   */
  public final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * started lets only the first START proceed, stopped makes shutdownService run once, and
   * cancelled tells the loop and playback code to quit.
   */
  public final AtomicBoolean started = new AtomicBoolean(false);
  public final AtomicBoolean stopped = new AtomicBoolean(false);
  public final AtomicBoolean cancelled = new AtomicBoolean(false);
  /**
   * Set by a MonitoringResumedEvent and consumed once by the read loop after the current sample,
   * which then clears its feature history.
   */
  public final AtomicBoolean resetRequested = new AtomicBoolean(false);
  /**
   * Holds the first terminal reason only; publishStopped reports it, or a generic stop when it is
   * still null.
   */
  public final AtomicReference<TerminalState> stopReason = new AtomicReference<>();
  /**
   * Hand-off from a failed playback start to the read loop, where processSample consumes it and
   * reports it to the machine.
   */
  public final AtomicReference<PlaybackError> responseError = new AtomicReference<>();
  /**
   * Bumped on each playback start and on every stop, so a generation captured earlier no longer
   * matches the current one.
   */
  public final AtomicLong playbackGeneration = new AtomicLong(0L);
  /**
   * playerLock guards mediaPlayer and playbackWatchdog, stateLock guards the machine's fields and
   * phase, and deviceLock guards knownDeviceIds.
   */
  public final Object playerLock = new Object();
  public final Object stateLock = new Object();
  public final Object deviceLock = new Object();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Snapshot of audio device ids taken in onCreate; insertion order is kept.
   */
  public final LinkedHashSet<Integer> knownDeviceIds =
    new LinkedHashSet<>();

  /**
   * Uptime of the last once-per-second health check in the read loop; starting at zero makes the
   * first pass run the checks.
   */
  public long lastHealthCheck;
  public AudioManager audioManager;
  public volatile AudioRecord audioRecord;
  public volatile ResponseStateMachine monitorSession;
  public volatile MonitoringConfig settings;
  public volatile ResponseRecording currentResponse;
  public volatile ResponseRecording lastResponse;
  public volatile MediaPlayer mediaPlayer;
  public AudioFocusRequest audioFocusRequest;
  public final AudioFocusListener focusListener = new AudioFocusListener(this);
  public Runnable playbackWatchdog;
  public PowerManager.WakeLock wakeLock;
  public Runnable wakeLockTimeout;
  /**
   * Guards the registration of the device callback and broadcast receiver so onCreate registers
   * them once and onDestroy unregisters them only if they were registered.
   */
  public boolean created;
  public final AudioDeviceChangeCallback deviceCallback =
    new AudioDeviceChangeCallback(this);
  public final SystemEventReceiver noisyReceiver =
    new SystemEventReceiver(this);
  public RecordingConfigCallback recordingCallback;

  @Override
  public void onCreate() {
    // Resets the shared status to a fresh "preparing" state before anything else can read it.
    super.onCreate();
    NativeEventLog.init(getApplicationContext());
    running = true;
    responsePlaying = false;
    monitoringState = "preparing";
    lastActivityTime = System.currentTimeMillis();
    lastSoundTime = 0L;
    inputDeviceType = -1;
    outputDeviceType = -1;
    caregiverCheckPending = false;
    clearResponseInfo();
    audioManager = getSystemService(AudioManager.class);
    // Notification channels exist only from API 26; the monitoring channel is made silent, without
    // vibration and public on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      NotificationAudioHelpers.noOp();
      NotificationChannel channel = NotificationAudioHelpers.createMonitoringChannel(
        getString(R.string.monitoring_channel_name)
      );
      channel.setDescription(
        getString(R.string.monitoring_channel_description)
      );
      NotificationAudioHelpers.silenceChannel(channel);
      NotificationAudioHelpers.disableVibration(channel);
      NotificationAudioHelpers.setLockscreenPublic(channel);
      manager.createNotificationChannel(channel);
    }
    // The rest registers system callbacks, which must not be done twice.
    if (created) return;
    synchronized (deviceLock) {
      knownDeviceIds.clear();
      // Records the ids of all current input and output devices under deviceLock, so later
      // device-change callbacks can compare against them.
      AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
      ArrayList<Integer> ids = new ArrayList<>(devices.length);
      for (AudioDeviceInfo device : devices) {
        ids.add(device.getId());
      }
      knownDeviceIds.addAll(ids);
    }
    // Callbacks are delivered on the main thread through mainHandler.
    audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
    IntentFilter filter = new IntentFilter();
    filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
    // On API 33 and later the receiver is registered through a helper; earlier versions use the
    // plain registerReceiver call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      NotificationAudioHelpers.registerMonitorReceiver(
        this,
        noisyReceiver,
        filter
      );
    } else {
      registerReceiver(noisyReceiver, filter);
    }
    created = true;
  }

  @Override
  @SuppressWarnings("deprecation")
  public int onStartCommand(
    Intent intent,
    int flags,
    int startId
  ) {
    // A null intent gives a null action, which falls through to the "not started" branch below and
    // shuts the service down.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP_RESPONSE.equals(action)) {
      final ResponseStateMachine monitor = monitorSession;
      final MonitoringConfig currentSettings = settings;
      // With no running machine or settings, or after cancellation, there is nothing to stop; the
      // request is logged and, if monitoring never started, the service is shut down.
      if (monitor == null || currentSettings == null || cancelled.get()) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("monitoringContinues", monitoringActive);
        NativeEventLog.recordEvent(
          "responseStopIgnored",
          "No caregiver-voice response was queued or playing.",
          payload
        );
        if (!started.get()) shutdownService();
        return START_NOT_STICKY;
      }
      // Bumping the generation before asking the machine to stop means a playback failure captured
      // for the old generation is not turned into a new responseError.
      playbackGeneration.incrementAndGet();
      responseError.set(null);
      List<PlaybackEvent> events;
      synchronized (stateLock) {
        // The machine's stop runs under stateLock because the read loop mutates the same machine
        // concurrently.
        events = monitor.stopResponse(SystemClock.elapsedRealtime());
      }
      processEvents(events, currentSettings);
      // Cleared again after the events run, so an error raised by stopping the player is not
      // reported to the machine on the next sample.
      responseError.set(null);
      lastActivityTime = System.currentTimeMillis();
      return START_NOT_STICKY;
    }
    if (ACTION_ACK_CHECK.equals(action)) {
      // Acknowledging clears the pending flag and response details, then refreshes the
      // notification so its text and actions change back.
      if (caregiverCheckPending) {
        caregiverCheckPending = false;
        clearResponseInfo();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("monitoringContinues", monitoringActive);
        NativeEventLog.recordEvent(
          "caregiverCheckAcknowledged",
          "The caregiver-check recommendation was acknowledged on this device.",
          payload
        );
        updateNotification();
        return START_NOT_STICKY;
      }
      NativeEventLog.recordEvent(
        "caregiverCheckAcknowledgementIgnored",
        "There was no active caregiver-check recommendation to acknowledge.",
        new LinkedHashMap<String, Object>()
      );
      if (!started.get()) shutdownService();
      return START_NOT_STICKY;
    }
    if (ACTION_STOP.equals(action)) {
      // An explicit stop records its reason first; if monitoring never started, shutdownService
      // must be called here since no worker will do it.
      stopWithEvent(
        new TerminalState(
          "stopped",
          "Monitoring was stopped.",
          "monitoringStopped"
        )
      );
      if (!started.get()) shutdownService();
      return START_NOT_STICKY;
    }
    // Any action other than the four known ones ends the service.
    if (!ACTION_START.equals(action)) {
      stopWithEvent(
        new TerminalState(
          "stopped",
          "Monitoring was not started.",
          "monitoringStopped"
        )
      );
      shutdownService();
      return START_NOT_STICKY;
    }
    // A duplicate START while monitoring has already started is ignored.
    if (!started.compareAndSet(false, true)) return START_NOT_STICKY;
    try {
      // Monitoring needs the visible notification with its Stop control; do
      // not start without it.
      if (!canPostNotifications()) {
        throw new IllegalStateException(
          "Notifications must be enabled so the persistent monitoring notice " +
            "and Stop control remain visible."
        );
      }
      Notification notification = buildNotification();
      // From API 29 the foreground start goes through a helper that supplies service types; older
      // versions use the two-argument startForeground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        androidx.lifecycle.AndroidApi29Compat.startForegroundWithTypes(this, notification);
      } else startForeground(NOTIFICATION_ID, notification);
      boolean saved;
      try {
        // commit writes synchronously and reports success, so the result can decide whether to
        // continue; any exception counts as failure.
        saved = getSharedPreferences("prilenia_native_service", MODE_PRIVATE)
          .edit()
          .putBoolean("expected_active", true)
          .commit();
      } catch (Throwable error) {
        saved = false;
      }
      MathUtils.stateSaved = saved;
      // Monitoring does not start when the expected-active flag cannot be persisted.
      if (!MathUtils.stateSaved) {
        throw new IllegalStateException(
          "Private monitoring-state storage is unavailable. Reopen NoCry " +
            "and check device storage."
        );
      }
      NativeEventLog.setState(
        "preparing",
        "Preparing the microphone and caregiver voice.",
        true,
        false
      );
      updateNotification();
    } catch (Throwable error) {
      String message = error.getMessage();
      stopWithEvent(
        new TerminalState(
          "error",
          message == null
            ? "The monitoring notification could not be shown safely."
            : message,
          "audioServiceError"
        )
      );
      shutdownService();
      return START_NOT_STICKY;
    }
    // The intent is handed to the worker thread together with this service, and onStartCommand
    // returns without waiting for it.
    worker.execute(new DeferredAction(2, this, intent));
    // START_NOT_STICKY: if the system kills the service it is not recreated with a null intent.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // After a stop has been requested, closing the task logs nothing.
    if (!cancelled.get()) {
      NativeEventLog.recordEvent(
        "appBackgrounded",
        "NoCry remains visible in the notification while the app screen is closed.",
        new LinkedHashMap<String, Object>()
      );
    }
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Only when shutdownService has not already run: the system ended the service, so an
    // "interrupted" reason is recorded unless another reason was set first, and resources are
    // released.
    if (!stopped.get()) {
      TerminalState terminal = new TerminalState(
        "interrupted",
        "Android stopped the monitoring service. Start monitoring again when ready.",
        "monitoringInterrupted"
      );
      // Sets the reason only if none is stored yet; the loop repeats only if the swap failed while
      // the reference still reads null.
      while (!stopReason.compareAndSet(null, terminal) && stopReason.get() == null) {
      }
      // cancelled is set before releasing, so the read loop and playback path see cancellation
      // rather than treating the released recorder as a failure.
      cancelled.set(true);
      releaseResources();
      publishStopped();
      boolean saved;
      try {
        saved = getSharedPreferences("prilenia_native_service", MODE_PRIVATE)
          .edit()
          .putBoolean("expected_active", false)
          .commit();
      } catch (Throwable error) {
        saved = false;
      }
      MathUtils.stateSaved = saved;
    }
    // Unregistration failures are ignored so the remaining cleanup still runs.
    if (created) {
      try {
        audioManager.unregisterAudioDeviceCallback(deviceCallback);
      } catch (Throwable ignored) {
      }
      try {
        unregisterReceiver(noisyReceiver);
      } catch (Throwable ignored) {
      }
      synchronized (deviceLock) {
        knownDeviceIds.clear();
      }
      created = false;
    }
    running = false;
    monitoringActive = false;
    responsePlaying = false;
    monitoringState = "stopped";
    inputDeviceType = -1;
    outputDeviceType = -1;
    caregiverCheckPending = false;
    clearResponseInfo();
    // shutdownNow interrupts the worker thread running the read loop.
    worker.shutdownNow();
    super.onDestroy();
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public MonitoringConfig parseSettings(Intent intent) {
    try {
      // A NaN default marks a missing extra; a NaN that gets past requireFinite still fails the
      // range tests below, because every comparison with NaN is false.
      double baseline = intent.getDoubleExtra("baselineDb", Double.NaN);
      requireFinite(baseline, "baselineDb");
      double threshold = intent.getDoubleExtra("thresholdDb", Double.NaN);
      requireFinite(threshold, "thresholdDb");
      if (!(-100d <= baseline && baseline <= 0d)) {
        Failures.reportInvalidConfig("The calibration baseline is invalid.");
        return null;
      }
      // The threshold must lie strictly above the baseline, for example baseline -50 with
      // threshold -55 is rejected, while threshold -40 is accepted.
      if (!(-95d <= threshold && threshold <= 0d && threshold > baseline)) {
        Failures.reportInvalidConfig("The monitoring threshold is invalid.");
        return null;
      }
      // Defaults apply when an extra is absent: 3.5 s confirmation, no delay, 15 s cooldown, 5 s
      // quiet rearm, two attempts, 30 s window and gain 0.75.
      long confirmation = intent.getLongExtra("confirmationMs", 3_500L);
      long delay = intent.getLongExtra("delayMs", 0L);
      long cooldown = intent.getLongExtra("cooldownMs", 15_000L);
      long quietRearm = intent.getLongExtra("quietRearmMs", 5_000L);
      int maxAttempts = intent.getIntExtra("maxAttempts", 2);
      long responseWindow = intent.getLongExtra("responseWindowMs", 30_000L);
      float gain = intent.getFloatExtra("responseGain", 0.75f);
      if (confirmation < 1_000L || confirmation > 10_000L) {
        Failures.reportInvalidConfig("Confirmation duration must be between 1 and 10 seconds.");
        return null;
      }
      if (delay < 0L || delay > 20_000L) {
        Failures.reportInvalidConfig("Playback delay must be between 0 and 20 seconds.");
        return null;
      }
      if (cooldown < 1_000L || cooldown > 120_000L) {
        Failures.reportInvalidConfig("Cooldown must be between 1 and 120 seconds.");
        return null;
      }
      if (quietRearm < 1_000L || quietRearm > 60_000L) {
        Failures.reportInvalidConfig("Quiet rearm must be between 1 and 60 seconds.");
        return null;
      }
      if (maxAttempts < 1 || maxAttempts > 2) {
        Failures.reportInvalidConfig("NoCry allows one or two attempts per continuous event.");
        return null;
      }
      if (responseWindow < 15_000L || responseWindow > 90_000L) {
        Failures.reportInvalidConfig("Response window must be between 15 and 90 seconds.");
        return null;
      }
      if (!(0f <= gain && gain <= 1f)) {
        Failures.reportInvalidConfig("Response gain must be between zero and one.");
        return null;
      }
      // Blank entries are dropped; if none remain, the single "recordingPath" extra is used
      // instead, and exactly one or two paths must result.
      ArrayList<String> rawPaths = intent.getStringArrayListExtra("recordingPaths");
      List paths;
      if (rawPaths != null) {
        ArrayList<String> filtered = new ArrayList<>();
        paths = filtered;
        for (String item : rawPaths) {
          if (!StringsKt.isBlank(item)) filtered.add(item);
        }
      } else paths = null;
      List empty = Collections.EMPTY_LIST;
      if (paths == null) paths = empty;
      if (paths.isEmpty()) {
        String fallback = intent.getStringExtra("recordingPath");
        if (fallback == null || StringsKt.isBlank(fallback)) fallback = null;
        if (fallback != null) paths = Collections.singletonList(fallback);
        else paths = empty;
      }
      int pathCount = paths.size();
      if (pathCount < 1 || pathCount > 2) {
        Failures.reportInvalidConfig("Provide one or two response audio paths.");
        return null;
      }
      List ids = intent.getStringArrayListExtra("recordingIds");
      if (ids == null) ids = empty;
      List names = intent.getStringArrayListExtra("recordingNames");
      if (names == null) names = empty;
      // Built-in flags are boxed into a list; when absent or empty, every response is treated as
      // not built in, and otherwise there must be one flag per path.
      boolean[] flags = intent.getBooleanArrayExtra("responseBuiltIn");
      List builtInFlags;
      if (flags != null) {
        if (flags.length == 0) builtInFlags = empty;
        else if (flags.length == 1) builtInFlags = Collections.singletonList(flags[0]);
        else {
          ArrayList<Boolean> boxed = new ArrayList<>(flags.length);
          for (boolean flag : flags) boxed.add(flag);
          builtInFlags = boxed;
        }
      } else builtInFlags = null;
      if (builtInFlags == null) builtInFlags = empty;
      if (builtInFlags.isEmpty()) {
        int size = paths.size();
        ArrayList<Boolean> inferred = new ArrayList<>(size);
        for (int i = 0; i < size; i += 1) inferred.add(Boolean.FALSE);
        builtInFlags = inferred;
      }
      if (builtInFlags.size() != paths.size()) {
        Failures.reportInvalidConfig("Each response must declare whether it is built in.");
        return null;
      }
      ArrayList<ResponseRecording> responses =
        new ArrayList<>(CollectionsKt.collectionSizeOrDefault(paths, 10));
      int index = 0;
      for (Object rawItem : paths) {
        String item = (String) rawItem;
        // The canonical form resolves "." and ".." segments and symbolic links before the
        // containment test.
        final File file = new File(item).getCanonicalFile();
        final String canonical = file.getCanonicalPath();
        final List<File> privateRoots = Arrays.asList(
          new File[] {getFilesDir(), getNoBackupFilesDir()}
        );
        boolean underPrivateStorage = false;
        for (File root : privateRoots) {
          // Appending the separator requires the file to sit inside the root; for example, with
          // root ".../files", a path under ".../files_old" does not match.
          if (canonical.startsWith(root.getCanonicalPath() + File.separator)) {
            underPrivateStorage = true;
            break;
          }
        }
        if (!underPrivateStorage) {
          Failures.reportInvalidConfig("Each response must be in private application storage.");
          return null;
        }
        // Ids and names are optional per index; getOrNull yields null past the end and blank
        // values count as absent.
        String id = (String) CollectionsKt.getOrNull(ids, index);
        if (id == null || StringsKt.isBlank(id)) id = null;
        // A built-in response needs an id, and the file must match the allow-list check for that
        // id under the no-backup directory.
        if ((Boolean) builtInFlags.get(index)) {
          if (id == null) {
            Failures.reportInvalidConfig("A built-in response ID is required.");
            return null;
          }
          if (
            !BuiltInResponses.isBuiltInResponseFile(
              getNoBackupFilesDir(),
              file,
              id
            )
          ) {
            Failures.reportInvalidConfig(
              "The built-in response path did not match the packaged allow-list."
            );
            return null;
          }
        }
        // The file must exist as a regular, non-empty, readable file.
        if (!file.isFile() || file.length() <= 0L || !file.canRead()) {
          Failures.reportInvalidConfig("A response is missing, empty, or unreadable.");
          return null;
        }
        String name = (String) CollectionsKt.getOrNull(names, index);
        if (name != null && StringsKt.isBlank(name)) name = null;
        boolean builtIn = (Boolean) builtInFlags.get(index);
        // The index is used and then incremented, so responses are numbered 0 and 1 in path order.
        responses.add(new ResponseRecording(index++, file, id, name, builtIn));
      }
      return new MonitoringConfig(
        baseline,
        threshold,
        confirmation,
        delay,
        cooldown,
        quietRearm,
        maxAttempts,
        responseWindow,
        gain,
        responses
      );
    } catch (Throwable error) {
      // Any throwable, including checked IOExceptions from canonicalisation, propagates unchanged
      // to the caller.
      throw rethrowUnchecked(error);
    }
  }

  public static void requireFinite(
    double value,
    String name
  ) {
    // Fails for NaN and both infinities, since their absolute value is never at most
    // Double.MAX_VALUE.
    if (Math.abs(value) <= Double.MAX_VALUE) return;
    Failures.reportInvalidValue(name + " is missing or invalid.");
  }

  /**
   * Runs on the worker thread: each precondition is checked before any audio is captured, then the
   * recorder is started and this method loops until cancelled or an exception is thrown.
   */
  public void startMonitoring(MonitoringConfig config) {
    if (cancelled.get()) return;
    if (
      checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      Failures.reportFailure("Microphone permission is required before monitoring.");
      return;
    }
    // Audio monitoring may start only while the monitoring notification and
    // its Stop control can be shown.
    if (!canPostNotifications()) {
      Failures.reportFailure(
        "Notifications must be enabled so the persistent monitoring notice " +
          "and Stop control remain visible."
      );
      return;
    }
    boolean eventStorageReady;
    // Flushing pending events under the log's lock doubles as the check that event storage is
    // writable.
    synchronized (NativeEventLog.lock) {
      eventStorageReady = NativeEventLog.savePendingEvents();
    }
    if (!eventStorageReady) {
      // Do not capture audio when the private event log is unavailable.
      Failures.reportFailure(
        "Private activity-event storage is unavailable. Reopen NoCry and " +
          "check device storage."
      );
      return;
    }
    if (!MathUtils.hasPrivateStateStorage(this)) {
      Failures.reportFailure(
        "Private monitoring-state storage is unavailable. Reopen NoCry and " +
          "check device storage."
      );
      return;
    }
    // A non-positive minimum buffer size is the error result, meaning the device rejects 16 kHz
    // mono 16-bit capture.
    if (
      AudioRecord.getMinBufferSize(
        16000,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      ) <= 0
    ) {
      Failures.reportFailure(
        "The device microphone does not support the required audio format."
      );
      return;
    }
    for (ResponseRecording response : config.responses) {
      if (!response.recordingFile.canRead()) {
        Failures.reportFailure(
          "A caregiver recording cannot be read from private storage."
        );
        return;
      }
    }
    // Cancellation is re-checked between setup steps because a stop can arrive on another thread
    // at any point.
    if (cancelled.get()) return;
    PowerManager.WakeLock lock = getSystemService(PowerManager.class)
      .newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        getPackageName() + ":PrileNiaMonitoring"
      );
    // Not reference counted, so a single release frees it however often acquire was called; the
    // lock also expires by itself after 600 seconds.
    lock.setReferenceCounted(false);
    lock.acquire(600_000L);
    wakeLock = lock;

    // The holder lets the timeout runnable refer to itself.
    final ValueHolder timeoutHolder = new ValueHolder();
    final DeferredAction timeout = new DeferredAction(3, this, timeoutHolder);
    timeoutHolder.value = timeout;
    wakeLockTimeout = timeout;
    // The timeout action is posted at 540 s, 60 seconds before the wake lock's own expiry.
    mainHandler.postDelayed(timeout, 540_000L);

    final AudioRecord record = MathUtils.createAudioRecord();
    audioRecord = record;

    recordingCallback = new RecordingConfigCallback(this, record);
    audioManager.registerAudioRecordingCallback(
      recordingCallback,
      mainHandler
    );

    if (cancelled.get()) return;
    record.startRecording();
    // Recording that does not actually start is reported as a failure before any state is shown as
    // active.
    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
      Failures.reportFailure("The microphone did not become active.");
      return;
    }
    if (cancelled.get()) return;
    monitoringActive = true;
    AudioDeviceInfo routedInput = record.getRoutedDevice();
    inputDeviceType = routedInput != null ? routedInput.getType() : -1;
    lastActivityTime = System.currentTimeMillis();
    final ResponseStateMachine machine = new ResponseStateMachine(
      new MachineConfig(
        config.baselineDb,
        config.thresholdDb,
        config.confirmationMs,
        config.delayMs,
        config.cooldownMs,
        config.quietRearmMs,
        config.maxAttempts,
        config.responseWindowMs
      )
    );
    monitorSession = machine;
    List<PlaybackEvent> activeEvents;
    // A fresh machine is reset and set ACTIVE under stateLock, and the matching state event is
    // emitted so the log, notification and status fields agree.
    synchronized (stateLock) {
      machine.resetTimers();
      machine.cooldownUntilMillis = 0L;
      machine.responseWindowEndMillis = 0L;
      machine.attempts = 0;
      machine.caregiverCheckRecommended = false;
      machine.roomQuieterReported = false;
      machine.persistentEvidenceLastMillis = 0L;
      machine.phase = MonitoringState.ACTIVE;
      activeEvents = Collections.singletonList(new StateChangedEvent(
        "monitoringActive",
        "Monitoring is active and listening locally."
      ));
    }
    processEvents(activeEvents, config);
    NativeEventLog.recordEvent(
      "monitoringStarted",
      "Local microphone monitoring started.",
      new LinkedHashMap<String, Object>()
    );
    // getMinBufferSize returns bytes, so halving gives 16-bit samples; the read size is at least
    // 1024 samples, for example 1280 bytes gives 640, raised to 1024.
    int readSize = AudioRecord.getMinBufferSize(
      16000,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    ) / 2;
    if (readSize < 1024) readSize = 1024;
    short[] buffer = new short[readSize];
    double baseline = config.baselineDb;
    double threshold = config.thresholdDb;
    final ArrayDeque<WindowFeatures> recent = new ArrayDeque<>();
    long lastTick = SystemClock.elapsedRealtime();
    // Long.MIN_VALUE means no strong voice has been seen yet; the continuation test checks this
    // before subtracting.
    long lastStrongVoiceAtMs = Long.MIN_VALUE;
    boolean previousCandidate = false;
    while (!cancelled.get()) {
      int read;
      try {
        // Blocking read; an exception after cancellation is a normal exit, otherwise it becomes a
        // microphone failure.
        read = record.read(buffer, 0, readSize, AudioRecord.READ_BLOCKING);
      } catch (Throwable error) {
        if (cancelled.get()) return;
        throw new IllegalStateException(
          "The microphone was interrupted.",
          error
        );
      }
      if (cancelled.get()) return;
      if (read < 0) throw new IllegalStateException(
        "The microphone stopped unexpectedly (code " + read + ")."
      );
      long now = SystemClock.elapsedRealtime();
      // At most once per second, storage, both permissions and the audio mode are checked; each
      // failure calls stopWithEvent, which sets cancelled so the loop ends after this pass.
      if (now - lastHealthCheck >= 1_000L) {
        lastHealthCheck = now;
        boolean nativeEventStorageReady;
        synchronized (NativeEventLog.lock) {
          nativeEventStorageReady = NativeEventLog.persistenceAvailable;
        }
        if (!nativeEventStorageReady || !MathUtils.stateSaved) {
          stopWithEvent(
            new TerminalState(
              "error",
              "Private activity-event storage became unavailable. Monitoring " +
                "stopped safely.",
              "audioServiceError"
            )
          );
        }
        if (
          checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
          stopWithEvent(
            new TerminalState(
              "interrupted",
              "Microphone permission was removed. Monitoring stopped.",
              "permissionError"
            )
          );
        }
        if (!canPostNotifications()) {
          stopWithEvent(
            new TerminalState(
              "interrupted",
              "Notification permission was removed, so the persistent Stop " +
                "control is unavailable.",
              "permissionError"
            )
          );
        }
        int audioMode = audioManager.getMode();
        // A call or communication mode means another app holds the audio path, so monitoring
        // stops.
        if (audioMode == AudioManager.MODE_IN_CALL ||
          audioMode == AudioManager.MODE_IN_COMMUNICATION) {
          stopWithEvent(
            new TerminalState(
              "interrupted",
              "A call or communication app took control of audio. " +
                "Monitoring stopped and must be restarted.",
              "monitoringInterrupted"
            )
          );
        }
      }
      // lastTick is advanced only after a non-empty read, so 2.5 s of consecutive empty reads
      // stops monitoring.
      if (read == 0) {
        if (now - lastTick >= 2_500L) {
          stopWithEvent(
            new TerminalState(
              "interrupted",
              "The microphone stopped providing sound data. Monitoring must " +
                "be restarted.",
              "monitoringInterrupted"
            )
          );
        }
        continue;
      }
      lastSoundTime = System.currentTimeMillis();
      lastActivityTime = lastSoundTime;
      AudioDeviceInfo routedDevice = record.getRoutedDevice();
      inputDeviceType = routedDevice != null
        ? routedDevice.getType()
        : inputDeviceType;
      // RMS level of the buffer in dBFS, clamped to [-100, 0].
      double db;
      if (read <= 0) {
        db = -100d;
      } else {
        double sumOfSquares = 0d;
        for (int i = 0; i < read; i += 1) {
          double sample = buffer[i];
          sumOfSquares = sample * sample + sumOfSquares;
        }
        double rms = Math.sqrt(sumOfSquares / read);
        if (rms <= 1d) {
          db = -100d;
        } else {
          db = RangesKt.coerceIn(Math.log10(rms / 32767d) * 20d, -100d, 0d);
        }
      }
      // The current level is published under the log's lock for other readers.
      synchronized (NativeEventLog.lock) {
        NativeEventLog.currentDb = db;
      }
      // The feature level stored per window and used in the voice tests is computed here as the
      // same clamped RMS dBFS as db.
      double peakDb = -100d;
      if (read > 0) {
        double sumOfSquares = 0d;
        for (int i = 0; i < read; i += 1) {
          double sample = buffer[i];
          sumOfSquares = sample * sample + sumOfSquares;
        }
        double rms = Math.sqrt(sumOfSquares / read);
        if (!(rms <= 1d)) {
          peakDb = RangesKt.coerceIn(Math.log10(rms / 32767d) * 20d, -100d, 0d);
        }
      }
      // Fraction of adjacent sample pairs whose sign changes; for example, 100 changes over 1024
      // samples gives 100 / 1023 ≈ 0.098.
      double zeroCrossingRate;
      if (read < 2) {
        zeroCrossingRate = 0d;
      } else {
        short previousSample = buffer[0];
        int crossings = 0;
        for (int i = 1; i < read; i += 1) {
          short currentSample = buffer[i];
          if (previousSample < 0 && currentSample >= 0 ||
            previousSample >= 0 && currentSample < 0) {
            crossings += 1;
          }
          previousSample = currentSample;
        }
        zeroCrossingRate = (double) crossings / (read - 1);
      }
      recent.addLast(
        new WindowFeatures(now, peakDb, zeroCrossingRate)
      );
      // Keeps only windows from the last 4 seconds, measured from now.
      while (
        !recent.isEmpty() &&
        now - recent.getFirst().atMs > 4_000L
      ) recent.removeFirst();
      List<WindowFeatures> recentAboveThreshold = new ArrayList<>();
      for (WindowFeatures item : recent) {
        if (item.db >= threshold) recentAboveThreshold.add(item);
      }
      // Sustained needs at least three above-threshold windows whose first and last are at least
      // 250 ms apart within that history.
      boolean sustained =
        recentAboveThreshold.size() >= 3 &&
        recentAboveThreshold.get(recentAboveThreshold.size() - 1).atMs -
          recentAboveThreshold.get(0).atMs >=
        250L;
      // Spread between the loudest and quietest above-threshold windows; zero when none qualify.
      double dbSpread;
      if (recentAboveThreshold.isEmpty()) {
        dbSpread = 0d;
      } else {
        double maxDb = recentAboveThreshold.get(0).db;
        for (WindowFeatures item : recentAboveThreshold) {
          maxDb = Math.max(maxDb, item.db);
        }
        double minDb = recentAboveThreshold.get(0).db;
        for (WindowFeatures item : recentAboveThreshold) {
          minDb = Math.min(minDb, item.db);
        }
        dbSpread = maxDb - minDb;
        if (dbSpread < 0d) dbSpread = 0d;
      }
      final List<WindowFeatures> snapshot = CollectionsKt.toList(recent);
      int levelPeaks = 0;
      // Counts local level peaks at or above threshold, each at least 0.8 dB above both neighbours
      // with neighbours within 6 dB; for example -38, -35, -37.5 at threshold -40 counts one.
      if (snapshot.size() >= 3) {
        for (
          int i = 1;
          i < snapshot.size() - 1;
          i += 1
        ) {
          final double previousDb = snapshot.get(i - 1).db;
          final double currentDb = snapshot.get(i).db;
          final double nextDb = snapshot.get(i + 1).db;
          if (
            currentDb >= threshold &&
            currentDb - previousDb >= 0.8d &&
            currentDb - nextDb >= 0.8d &&
            Math.abs(previousDb - nextDb) <= 6d
          ) {
            levelPeaks += 1;
          }
        }
      }
      boolean zcrInRange =
        zeroCrossingRate >= 0.02d &&
        zeroCrossingRate <= 0.35d;
      boolean risesAndFalls =
        dbSpread >= 1.5d ||
        levelPeaks >= 2;
      boolean strongEnough = peakDb >= threshold;
      // A voice candidate must be loud, sustained, in the zero-crossing band 0.02–0.35, and either
      // spread at least 1.5 dB or have at least two peaks.
      boolean voiceCandidate =
        strongEnough &&
        sustained &&
        zcrInRange &&
        risesAndFalls;
      if (voiceCandidate) lastStrongVoiceAtMs = now;
      // For up to 750 ms after a full candidate, a loud buffer in the zero-crossing band still
      // counts as continuing voice.
      boolean continuingVoiceCandidate =
        voiceCandidate ||
        (
          strongEnough &&
          zcrInRange &&
          lastStrongVoiceAtMs != Long.MIN_VALUE &&
          now - lastStrongVoiceAtMs <= 750L
        );
      // Confidence is a weighted sum of the four tests; for example, loud and in band only gives
      // 0.30 + 0.20 = 0.50.
      double confidence = RangesKt.coerceIn(
        (strongEnough ? 0.30d : 0d) +
          (sustained ? 0.25d : 0d) +
          (zcrInRange ? 0.20d : 0d) +
          (risesAndFalls ? 0.25d : 0d),
        0d,
        1d
      );
      // True only on the buffer where continuing voice begins after a buffer without it.
      boolean voiceCandidateStarted =
        continuingVoiceCandidate && !previousCandidate;
      AudioFeatureEvidence evidence = new AudioFeatureEvidence(
        peakDb,
        peakDb - baseline,
        peakDb - threshold,
        continuingVoiceCandidate,
        voiceCandidateStarted,
        sustained,
        zcrInRange,
        dbSpread,
        levelPeaks,
        zeroCrossingRate,
        confidence
      );
      MonitoringState phase;
      synchronized (stateLock) {
        phase = machine.phase;
      }
      // In the active, possible and confirming phases, loud sound that is not a voice candidate is
      // fed to the machine as the baseline level; for example, with baseline -60, threshold -40
      // and db -30, the machine sees -60.
      boolean monitoringActionable =
        phase == MonitoringState.ACTIVE ||
        phase == MonitoringState.POSSIBLE ||
        phase == MonitoringState.CONFIRMING;
      double machineDb =
        monitoringActionable && !continuingVoiceCandidate && db >= threshold
          ? baseline
          : db;
      processSample(machine, config, machineDb, now, evidence);
      // After a resume event the feature history and voice tracking are reset, and up to four
      // non-blocking reads of at least 512 samples discard audio buffered before the reset.
      if (resetRequested.getAndSet(false)) {
        recent.clear();
        AudioRecord activeRecord = audioRecord;
        if (activeRecord != null) {
          int drainSize = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
          ) / 2;
          if (drainSize < 512) drainSize = 512;
          short[] drain = new short[drainSize];
          for (int i = 0; i < 4; i += 1) {
            int drained;
            try {
              drained = activeRecord.read(
                drain,
                0,
                drainSize,
                AudioRecord.READ_NON_BLOCKING
              );
            } catch (Throwable error) {
              drained = 0;
            }
            if (drained <= 0) break;
          }
        }
        lastStrongVoiceAtMs = Long.MIN_VALUE;
        previousCandidate = false;
      } else previousCandidate = continuingVoiceCandidate;
      lastTick = now;
    }
  }

  /**
   * Called once per buffer from the read loop: a pending playback error takes precedence and is
   * reported as a finished playback, otherwise the sample and its evidence go to the machine.
   */
  public void processSample(
    ResponseStateMachine machine,
    MonitoringConfig config,
    double db,
    long now,
    AudioFeatureEvidence audioEvidence
  ) {
    // getAndSet consumes the error, so each failure is reported to the machine once.
    PlaybackError playbackError = responseError.getAndSet(null);
    if (playbackError != null) {
      List<PlaybackEvent> events;
      synchronized (stateLock) {
        events = machine.onPlaybackFinished(
          playbackError.message,
          now
        );
      }
      processEvents(events, config);
      return;
    }
    List<PlaybackEvent> events;
    synchronized (stateLock) {
      events = machine.onSample(
        db,
        now,
        audioEvidence.toEvidenceMap()
      );
    }
    processEvents(events, config);
  }

  /**
   * Applies machine events in order on the calling thread; an event type not handled here throws
   * NoWhenBranchMatchedException.
   */
  public void processEvents(
    List<PlaybackEvent> events,
    MonitoringConfig config
  ) {
    for (PlaybackEvent item : events) {
      if (item instanceof StateChangedEvent) {
        StateChangedEvent event = (StateChangedEvent) item;
        monitoringState = event.state;
        // Before the delay starts, the response chosen for attempts + 1 is published to the shared
        // status fields.
        if (event.state.equals("waitingBeforeResponse")) {
          int nextAttempt;
          synchronized (stateLock) {
            ResponseStateMachine machine = monitorSession;
            int attemptsSoFar = machine != null
              ? machine.attempts
              : 0;
            nextAttempt = attemptsSoFar + 1;
          }
          ResponseRecording response = config.getResponse(nextAttempt);
          currentResponse = response;
          lastResponse = response;
          responseIndex = response.responseIndex;
          responseId = response.recordingId;
          responseName = response.recordingName;
          responsePath = response.recordingFile.getAbsolutePath();
        } else if (event.state.equals("monitoringActive")) {
          caregiverCheckPending = false;
          currentResponse = null;
          clearResponseInfo();
        } else if (event.state.equals("coolingDown")) {
          currentResponse = null;
          clearResponseInfo();
        }
        NativeEventLog.setState(
          event.state,
          event.message,
          true,
          true
        );
        updateNotification();
      } else if (item instanceof MonitoringEvent) {
        MonitoringEvent event = (MonitoringEvent) item;
        if (event.type.equals("caregiverCheckRecommended")) {
          caregiverCheckPending = true;
          updateNotification();
        }
        Map<String, Object> responseFields = null;
        // These event types are logged with the last response's fields; the event's own fields are
        // added after them, so a shared key keeps the event's value.
        switch (event.type) {
          case "caregiverCheckRecommended":
          case "caregiverVoicePlayed":
          case "responseDelayStarted":
          case "maximumPlaybackAttemptsReached":
          case "responseStopped":
          case "responseCancelled":
            ResponseRecording response = lastResponse;
            if (response != null) responseFields = response.toEventFields(null);
            break;
          default:
            break;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        if (responseFields != null) fields.putAll(responseFields);
        fields.putAll(event.fields);
        NativeEventLog.recordEvent(
          event.type,
          event.description,
          fields
        );
      } else if (Objects.equals(item, StartPlaybackEvent.INSTANCE)) {
        // A start that arrives after cancellation is skipped, but the remaining events are still
        // processed.
        if (cancelled.get()) continue;
        int attempt;
        synchronized (stateLock) {
          ResponseStateMachine machine = monitorSession;
          attempt = machine != null
            ? machine.attempts
            : 1;
        }
        ResponseRecording response = config.getResponse(attempt);
        // A missing or empty recording is reported and the method returns, so later events in this
        // list are not processed.
        if (!response.recordingFile.isFile() || response.recordingFile.length() <= 0L) {
          Failures.reportFailure("The caregiver recording is missing or empty.");
          return;
        }
        currentResponse = response;
        lastResponse = response;
        responseIndex = response.responseIndex;
        responseId = response.recordingId;
        responseName = response.recordingName;
        responsePath = response.recordingFile.getAbsolutePath();
        NativeEventLog.recordEvent(
          "caregiverResponseStarted",
          "A caregiver-voice response started.",
          response.toEventFields(attempt)
        );
        responseError.set(null);
        // The generation captured for this player is given to both listeners and checked in the
        // catch block below.
        final long generation = playbackGeneration.incrementAndGet();
        MediaPlayer player = null;
        try {
          player = new MediaPlayer();
          requestAudioFocus();
          player.setAudioAttributes(
            new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          );
          player.setWakeMode(
            getApplicationContext(),
            PowerManager.PARTIAL_WAKE_LOCK
          );
          player.setDataSource(response.recordingFile.getAbsolutePath());
          float gain = config.responseGain;
          player.setVolume(gain, gain);
          player.setOnCompletionListener(
            new ResponseCompletionListener(this, generation)
          );
          player.setOnErrorListener(
            new RecordingErrorListener(this, generation)
          );
          // prepare is synchronous; cancellation is re-checked afterwards and, if set, the throw
          // sends the player to the catch block for release.
          player.prepare();
          if (cancelled.get()) throw new IllegalStateException(
            "Playback was cancelled because monitoring stopped."
          );
          // The player is published under playerLock only once prepared, so stop paths never see a
          // player that is still being set up.
          synchronized (playerLock) {
            mediaPlayer = player;
          }
          // The watchdog is scheduled before start, from the prepared duration.
          scheduleWatchdog(player, player.getDuration());
          player.start();
          responsePlaying = true;
          AudioDeviceInfo routedOutput = player.getRoutedDevice();
          outputDeviceType = routedOutput != null ? routedOutput.getType() : -1;
          updateNotification();
        } catch (Throwable error) {
          cancelWatchdog();
          synchronized (playerLock) {
            if (mediaPlayer == player) mediaPlayer = null;
          }
          if (player != null) player.release();
          if (playbackGeneration.get() == generation) {
            String message = error.getMessage();
            responseError.set(
              new PlaybackError(
                message == null
                  ? "The caregiver voice could not be played."
                  : message
              )
            );
          }
        }
      } else if (Objects.equals(item, PlaybackStopEvent.INSTANCE)) {
        stopResponse();
      } else if (Objects.equals(item, MonitoringResumedEvent.INSTANCE)) {
        // The read loop consumes this flag after the current sample.
        resetRequested.set(true);
      } else if (item instanceof PlaybackFailedEvent) {
        stopWithEvent(
          new TerminalState(
            "error",
            ((PlaybackFailedEvent) item).message,
            "audioServiceError"
          )
        );
      } else {
        throw new NoWhenBranchMatchedException();
      }
    }
  }

  /**
   * Replaces any earlier watchdog with one for this player, posted after the clamped duration plus
   * 5 s: 12 000 ms gives 17 000, a negative duration gives 5 500, and 60 000 gives 35 000.
   */
  public void scheduleWatchdog(
    MediaPlayer player,
    long durationMs
  ) {
    // The holder lets the watchdog refer to itself.
    final ValueHolder holder = new ValueHolder();
    holder.value = new PlaybackWatchdog(this, holder, player);
    final Runnable old;
    // The swap happens under playerLock; the old runnable is removed from the handler outside the
    // lock.
    synchronized (playerLock) {
      old = playbackWatchdog;
      playbackWatchdog = (Runnable) holder.value;
    }
    if (old != null) mainHandler.removeCallbacks(old);
    mainHandler.postDelayed(
      (Runnable) holder.value,
      RangesKt.coerceIn(durationMs, 500L, 30_000L) + 5_000L
    );
  }

  /**
   * Takes and clears the watchdog under playerLock, so a concurrent scheduleWatchdog cannot be
   * removed by mistake.
   */
  public void cancelWatchdog() {
    final Runnable watchdog;
    synchronized (playerLock) {
      watchdog = playbackWatchdog;
      playbackWatchdog = null;
    }
    if (watchdog != null) mainHandler.removeCallbacks(watchdog);
  }

  /**
   * The player is detached under the lock, then stopped and released outside it; a stop failure is
   * ignored so release still runs.
   */
  public void stopResponse() {
    cancelWatchdog();
    final MediaPlayer player;
    synchronized (playerLock) {
      player = mediaPlayer;
      mediaPlayer = null;
    }
    if (player != null) {
      try {
        player.stop();
      } catch (Throwable ignored) {
      }
    }
    if (player != null) player.release();
    // The finished response is kept in lastResponse so later events can still include its fields.
    if (currentResponse != null) lastResponse = currentResponse;
    currentResponse = null;
    responsePlaying = false;
    outputDeviceType = -1;
    clearResponseInfo();
    abandonAudioFocus();
  }

  /**
   * Callable from any thread and more than once; only the first reason is kept, and it does not
   * release resources or shut the service down.
   */
  public void stopWithEvent(TerminalState terminal) {
    while (!stopReason.compareAndSet(null, terminal) && stopReason.get() == null) {
    }
    // The machine is reset to STOPPED under stateLock so the read loop cannot act on stale timers
    // or attempts.
    synchronized (stateLock) {
      ResponseStateMachine machine = monitorSession;
      if (machine != null) {
        machine.resetTimers();
        machine.cooldownUntilMillis = 0L;
        machine.responseWindowEndMillis = 0L;
        machine.attempts = 0;
        machine.caregiverCheckRecommended = false;
        machine.roomQuieterReported = false;
        machine.persistentEvidenceLastMillis = 0L;
        machine.phase = MonitoringState.STOPPED;
      }
    }
    // Bumped before cancelling, so a playback failure captured for an earlier generation no longer
    // counts.
    playbackGeneration.incrementAndGet();
    cancelWatchdog();
    // cancelled is set before the recorder is stopped, so the read loop treats what follows as
    // cancellation rather than a microphone failure.
    cancelled.set(true);
    try {
      AudioRecord activeRecord = audioRecord;
      if (activeRecord != null) activeRecord.stop();
    } catch (Throwable ignored) {
    }
    // The player is only stopped here; releasing it is left to stopResponse.
    synchronized (playerLock) {
      try {
        MediaPlayer player = mediaPlayer;
        if (player != null) player.stop();
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Tears down in order: machine, recording callback, recorder, response playback, audio focus,
   * then the wake-lock timeout and the wake lock.
   */
  public void releaseResources() {
    synchronized (stateLock) {
      ResponseStateMachine machine = monitorSession;
      if (machine != null) {
        machine.resetTimers();
        machine.cooldownUntilMillis = 0L;
        machine.responseWindowEndMillis = 0L;
        machine.attempts = 0;
        machine.caregiverCheckRecommended = false;
        machine.roomQuieterReported = false;
        machine.persistentEvidenceLastMillis = 0L;
        machine.phase = MonitoringState.STOPPED;
      }
    }
    // Clearing these makes a later STOP_RESPONSE request find nothing to stop and be logged as
    // ignored.
    monitorSession = null;
    settings = null;
    RecordingConfigCallback activeCallback = recordingCallback;
    if (activeCallback != null) {
      try {
        audioManager.unregisterAudioRecordingCallback(activeCallback);
      } catch (Throwable ignored) {
      }
    }
    recordingCallback = null;
    // The field is cleared before stop and release, so other code reading audioRecord no longer
    // gets the released recorder.
    AudioRecord activeRecord = audioRecord;
    audioRecord = null;
    if (activeRecord != null) try {
      activeRecord.stop();
    } catch (Throwable ignored) {
    }
    if (activeRecord != null) activeRecord.release();
    stopResponse();
    abandonAudioFocus();
    if (wakeLockTimeout != null) mainHandler.removeCallbacks(
      wakeLockTimeout
    );
    wakeLockTimeout = null;
    // The lock may already have expired through its 600 s timeout, hence the isHeld check.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
  }

  @SuppressWarnings("deprecation")
  public void shutdownService() {
    // Runs only once, even when several stop paths reach it.
    if (!stopped.compareAndSet(false, true)) return;
    releaseResources();
    publishStopped();
    boolean saved;
    try {
      saved = getSharedPreferences("prilenia_native_service", MODE_PRIVATE)
        .edit()
        .putBoolean("expected_active", false)
        .commit();
    } catch (Throwable error) {
      saved = false;
    }
    // The stored flag now says monitoring is not expected to be active; the shared status is then
    // reset to idle.
    MathUtils.stateSaved = saved;
    monitoringActive = false;
    running = false;
    responsePlaying = false;
    monitoringState = "stopped";
    inputDeviceType = -1;
    outputDeviceType = -1;
    caregiverCheckPending = false;
    // Removes the foreground notification as the service leaves the foreground.
    stopForeground(true);
    // Follow-up work is posted to the main thread rather than run inline.
    mainHandler.post(new androidx.lifecycle.PostedTask(2, this));
  }

  public void publishStopped() {
    TerminalState terminal = stopReason.get();
    // Without a recorded reason, a plain "stopped" outcome is published.
    TerminalState safe = terminal != null
      ? terminal
      : new TerminalState(
        "stopped",
        "Monitoring was stopped.",
        "monitoringStopped"
      );
    NativeEventLog.setState(
      safe.state,
      safe.message,
      false,
      false
    );
    NativeEventLog.recordEvent(
      safe.eventType,
      safe.message,
      new LinkedHashMap<String, Object>()
    );
  }

  /**
   * From API 26 a focus request is built and stored so abandonAudioFocus can release it; older
   * versions request transient focus on the music stream.
   */
  public void requestAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioFocusRequest request = audioFocusRequest =
        NotificationAudioHelpers
          .createAudioFocusRequestBuilder()
          .setAudioAttributes(
            new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          )
          .setOnAudioFocusChangeListener(
            focusListener,
            mainHandler
          )
          .build();
      // A denied request is reported as a failure.
      if (
        audioManager.requestAudioFocus(request) !=
        AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      ) {
        Failures.reportFailure("Another app currently controls audio playback.");
        return;
      }
    } else {
      if (
        audioManager.requestAudioFocus(
          focusListener,
          AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        ) !=
        AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      ) {
        Failures.reportFailure("Another app currently controls audio playback.");
        return;
      }
    }
  }

  @SuppressWarnings("deprecation")
  public void abandonAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioFocusRequest request = audioFocusRequest;
      if (request != null) NotificationAudioHelpers.abandonAudioFocus(
        audioManager,
        request
      );
      audioFocusRequest = null;
    } else {
      audioManager.abandonAudioFocus(focusListener);
    }
  }

  /**
   * Does nothing after shutdown; a failure to post while monitoring still runs stops monitoring,
   * because monitoring relies on the visible notification and its Stop control.
   */
  public void updateNotification() {
    if (!running || stopped.get()) return;
    Throwable error = null;
    try {
      getSystemService(NotificationManager.class)
        .notify(NOTIFICATION_ID, buildNotification());
    } catch (Throwable failure) {
      error = failure;
    }
    if (error != null && !cancelled.get()) {
      String message = error.getMessage();
      stopWithEvent(
        new TerminalState(
          "interrupted",
          message != null
            ? message
            : "The monitoring notification could not be updated safely.",
          "monitoringInterrupted"
        )
      );
    }
  }

  @SuppressWarnings("deprecation")
  public Notification buildNotification() {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(
      Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    // Distinct request codes 1–4 keep the four PendingIntents separate; FLAG_UPDATE_CURRENT
    // updates extras in place and FLAG_IMMUTABLE prevents them from being filled in by others.
    PendingIntent openPending = PendingIntent.getActivity(
      this,
      1,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT |
        PendingIntent.FLAG_IMMUTABLE
    );

    Intent stopIntent = new Intent(this, PrileNiaForegroundService.class);
    stopIntent.setAction(ACTION_STOP);
    PendingIntent stopPending = PendingIntent.getService(
      this,
      2,
      stopIntent,
      PendingIntent.FLAG_UPDATE_CURRENT |
        PendingIntent.FLAG_IMMUTABLE
    );

    Intent stopResponseIntent = new Intent(this, PrileNiaForegroundService.class);
    stopResponseIntent.setAction(ACTION_STOP_RESPONSE);
    PendingIntent stopResponsePending = PendingIntent.getService(
      this,
      3,
      stopResponseIntent,
      PendingIntent.FLAG_UPDATE_CURRENT |
        PendingIntent.FLAG_IMMUTABLE
    );

    Intent ackIntent = new Intent(this, PrileNiaForegroundService.class);
    ackIntent.setAction(ACTION_ACK_CHECK);
    PendingIntent ackPending = PendingIntent.getService(
      this,
      4,
      ackIntent,
      PendingIntent.FLAG_UPDATE_CURRENT |
        PendingIntent.FLAG_IMMUTABLE
    );

    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? NotificationAudioHelpers.createNotificationBuilder(this)
      : new Notification.Builder(this);

    String text;
    // Text priority: a pending caregiver check, then waiting before a response, then playing, then
    // plain monitoring.
    if (caregiverCheckPending) text =
      getString(R.string.caregiver_check_notification_text);
    else if (
      monitoringState.equals("waitingBeforeResponse")
    ) text = getString(R.string.response_waiting_notification_text);
    else if (
      monitoringState.equals("playingCaregiverVoice") ||
        responsePlaying
    ) text = getString(R.string.response_playing_notification_text);
    else text = getString(R.string.monitoring_notification_text);

    builder
      .setSmallIcon(R.drawable.ic_prilenia_notification)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(text)
      .setContentIntent(openPending)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AndroidApiCompat.setImmediateForeground(builder);
    }

    // Stop and acknowledge controls are offered as service actions from the
    // notification.
    if (
      monitoringState.equals("waitingBeforeResponse") ||
      monitoringState.equals("playingCaregiverVoice")
    ) {
      builder.addAction(
        new Notification.Action.Builder(
          null,
          getString(R.string.stop_response_action),
          stopResponsePending
        ).build()
      );
    }
    if (caregiverCheckPending) builder.addAction(
      new Notification.Action.Builder(
        null,
        getString(R.string.acknowledge_caregiver_check_action),
        ackPending
      ).build()
    );
    builder.addAction(
      new Notification.Action.Builder(
        null,
        getString(R.string.stop_monitoring_action),
        stopPending
      ).build()
    );

    return builder.build();
  }

  /**
   * Posting requires the runtime permission on API 33 and later, notifications enabled for the
   * app, and the monitoring channel not set to importance none.
   */
  public boolean canPostNotifications() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED) return false;

    NotificationManager manager = getSystemService(
      NotificationManager.class
    );
    if (!manager.areNotificationsEnabled()) return false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = NotificationAudioHelpers
        .getMonitoringChannel(
          manager
        );
      if (
        channel != null &&
          channel.getImportance() ==
          NotificationManager.IMPORTANCE_NONE
      ) return false;
    }
    return true;
  }

  public static void clearResponseInfo() {
    responseIndex = -1;
    responseId = null;
    responseName = null;
    responsePath = null;
  }

  /**
   * Does nothing unless the service is running and devices were reported; it logs the device types
   * and, while monitoring is active, stops with the given reason.
   */
  public static void onAudioRouteChanged(final PrileNiaForegroundService service, final String reason, final AudioDeviceInfo[] devices) {
    if (running && devices.length != 0) {
      final List<Object> types = new ArrayList<Object>(devices.length);
      for (final AudioDeviceInfo device : devices) types.add(device.getType());
      NativeEventLog.recordEvent("audioRouteChanged", reason, Collections.singletonMap("deviceTypes", types));
      if (monitoringActive) service.stopWithEvent(new TerminalState("interrupted", reason, "monitoringInterrupted"));
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to the type parameter is erased at runtime, so the original throwable is thrown
    // unchanged and the return type only satisfies the compiler.
    throw (T) thrown;
  }

}
