/*
 * Drives MainActivity and PrileNiaForegroundService under Robolectric for the tests. Method calls
 * go in through the activity's flutterEngine, and event-channel maps collect in events. Android's
 * part is played by starting requested services and idling the main looper. call/await, waitFor,
 * eventTypes and events all pump services and the looper, because answers and events arrive only
 * once queued main-thread work runs. Shared state lives in static fields of NativeEventLog,
 * PrileNiaForegroundService, MathUtils and RecorderShadow, which resetProcess rewinds. launch or
 * open must run before send, call or listen, since those use activity, and close must end any test
 * that started the service.
 */
package com.prilenia.prilenia_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.monitor.NativeEventLog;

import channels.PlatformMessenger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import util.MathUtils;

/** Plays the Flutter side and Android's part for the tests: calls, events, started services. */
final class Harness {
    /** One answer to a method call. */
    static class Reply implements PlatformMessenger {
        /**
         * Set last by each callback and polled by await; volatile so a polling loop on the test
         * thread sees it set from another thread.
         */
        volatile boolean done;
        /**
         * Only one of value, code/message or notImplemented is filled, depending on which callback
         * answered.
         */
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            // Stored before done is set, so a reader that sees done also sees the value.
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        /**
         * Unchecked cast: it is null after an error answer and throws ClassCastException when the
         * answer is not a map.
         */
        Map<String, Object> map() {
            return (Map<String, Object>) value;
        }
    }

    /**
     * Set by open. Tests use it to drive the activity's lifecycle, for example destroying it while
     * a request is pending.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Null until a start intent arrives; startRequestedServices creates it and drops it again once
     * the service stops itself.
     */
    ServiceController<PrileNiaForegroundService> service;
    /**
     * Appended in delivery order by the listen callback.
     */
    final List<Map<String, Object>> events = new ArrayList<>();

    /** Clears the process-wide state that a new process would start without. */
    static void resetProcess() {
        // Held for the whole reset so no other thread sees the event log half cleared.
        synchronized (NativeEventLog.lock) {
            NativeEventLog.appContext = null;
            NativeEventLog.eventSink = null;
            NativeEventLog.pendingEvents.clear();
            NativeEventLog.persistenceAvailable = true;
            NativeEventLog.state = "stopped";
            NativeEventLog.message = "Monitoring is stopped.";
            NativeEventLog.serviceActive = false;
            NativeEventLog.microphoneActive = false;
            NativeEventLog.startedElapsedMillis = 0L;
            NativeEventLog.startedWallMillis = 0L;
            NativeEventLog.lastDurationMillis = 0L;
            NativeEventLog.currentDb = null;
        }
        PrileNiaForegroundService.running = false;
        PrileNiaForegroundService.monitoringActive = false;
        PrileNiaForegroundService.responsePlaying = false;
        PrileNiaForegroundService.monitoringState = "stopped";
        PrileNiaForegroundService.lastActivityTime = 0L;
        PrileNiaForegroundService.caregiverCheckPending = false;
        PrileNiaForegroundService.clearResponseInfo();
        // Rewinds MathUtils and RecorderShadow to the values a fresh process would have. record
        // compares the meter against RecorderShadow.amplitude, so that value must be the starting
        // one.
        MathUtils.stateSaved = true;
        RecorderShadow.amplitude = 3277;
    }

    /** Ends a monitoring loop that a test left running, so it cannot reach the next test. */
    void close() throws InterruptedException {
        // Only a created service can have a worker. stopWithEvent ends monitoring, shutdownNow
        // interrupts the worker, and awaitTermination waits at most 5 s for it to finish.
        if (service != null) {
            PrileNiaForegroundService running = service.get();
            running.stopWithEvent(new app.monitor.TerminalState("stopped", "The test ended.", "monitoringStopped"));
            running.worker.shutdownNow();
            running.worker.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        // Detaches any Microphone, so the next test's AudioRecord does not read this test's
        // source.
        org.robolectric.shadows.ShadowAudioRecord.clearSource();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device has an app that answers SENDTO for the scheme (smsto, mailto). */
    static void installComposer(String scheme) {
        // The activity class name ends in the scheme, so installing both smsto and mailto gives
        // two distinct activities.
        ComponentName composer = new ComponentName("org.example.composer", "org.example.composer.Compose" + scheme);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(composer);
        // Implicit SENDTO intents resolve only to filters with the default category and a matching
        // data scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(composer, filter);
    }

    /** The service's notification as the shade shows it; null when there is none. */
    static Notification notification() {
        // Returns the notification posted with id 17041, or null when none is posted.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(17041);
    }

    /**
     * Titles come back in the order of notification.actions, as CharSequence text.
     */
    static List<String> actionTitles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    /** The user presses the notification's action with this title; its service gets the intent. */
    void press(String title) throws Exception {
        // contentEquals compares by characters, so a styled title still matches its plain text.
        for (Notification.Action action : notification().actions) {
            if (title.contentEquals(action.title)) {
                // The PendingIntent only queues a service start; startRequestedServices hands that
                // start to the service.
                action.actionIntent.send();
                startRequestedServices();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /**
     * Reads the arguments as key/value pairs, so args("recordingId", "mum") gives
     * {recordingId=mum}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key
     * throws ClassCastException. LinkedHashMap keeps the order the keys were given in.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * Use launch for a test's first screen; use open for a later screen that must keep the process
     * state.
     */
    MainActivity launch() {
        resetProcess();
        return open();
    }

    /** The user opens the app in the running process: a new MainActivity, nothing reset. */
    MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The Flutter side starts listening to the event channel. */
    void listen() {
        // Events are delivered only when the main looper runs, which is why eventTypes and events
        // idle first.
        activity.flutterEngine.listen(MainActivity.EVENT_CHANNEL, null, event -> events.add((Map<String, Object>) event));
    }

    /**
     * Idles so queued events arrive, then iterates a copy rather than the live list the callback
     * appends to.
     */
    List<String> eventTypes() {
        idle();
        List<String> types = new ArrayList<>();
        for (Map<String, Object> event : new ArrayList<>(events)) types.add((String) event.get("type"));
        return types;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a call, starts any service that was asked for, and waits up to 15 s for the answer. */
    Reply call(String method, Object arguments) {
        return await(send(method, arguments));
    }

    /**
     * Returns without waiting. done may stay false until the looper or a service runs, as the
     * permission tests rely on.
     */
    Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        activity.flutterEngine.invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, reply);
        return reply;
    }

    /**
     * The deadline is 15 s of wall-clock time, with a 5 ms real sleep between pumps while no
     * answer has come. On timeout it returns the reply with done still false rather than throwing.
     */
    Reply await(Reply reply) {
        long end = System.currentTimeMillis() + 15_000L;
        while (!reply.done && System.currentTimeMillis() < end) {
            startRequestedServices();
            idle();
            if (!reply.done) sleep(5);
        }
        // One more pump after the answer, so follow-up work the answer queued, such as events, is
        // delivered too.
        startRequestedServices();
        idle();
        return reply;
    }

    /** Android's part: a service that was asked for is created and handed each intent. */
    void startRequestedServices() {
        // A service that stopped itself is destroyed and forgotten, so the next start intent
        // builds a fresh instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent intent;
        // Drains every queued start. Only the first start creates the service; each start then
        // runs onStartCommand with flags 0 and startId 1.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PrileNiaForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * The device's microphone: a square wave (ten samples a half period, so a tenth of sample pairs
     * cross zero) whose RMS is the amplitude; a crying-like sound alternates it with 1.8 times
     * that per buffer. The clock moves 64 ms per buffer as the audio plays.
     */
    static final class Microphone implements org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts buffers read; the parity of the count picks the level while crying.
         */
        final java.util.concurrent.atomic.AtomicInteger reads = new java.util.concurrent.atomic.AtomicInteger();
        volatile int amplitude;
        volatile boolean crying;
        volatile boolean silent;
        volatile long pauseMillis;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            int read = reads.incrementAndGet();
            // Example at amplitude 104 while crying: odd reads give 104 and even reads give
            // 104*9/5 = 187 by integer division.
            int level = crying && read % 2 == 0 ? amplitude * 9 / 5 : amplitude;
            // Samples 0–9 get +level, 10–19 get -level, and so on. A 40-sample buffer therefore
            // holds four half periods.
            for (int i = 0; i < size; i++) buffer[offset + i] = (short) ((i / 10) % 2 == 0 ? level : -level);
            // Sets the device clock 64 ms past uptime on every read, so time-based monitoring
            // logic sees audio time pass without any real waiting.
            android.os.SystemClock.setCurrentTimeMillis(android.os.SystemClock.uptimeMillis() + 64);
            // A positive pauseMillis slows each read with a real sleep.
            if (pauseMillis > 0) sleep(pauseMillis);
            // When silent, the buffer is still filled but the read reports 0 samples.
            return silent ? 0 : size;
        }
    }

    /**
     * The source stays installed until close clears it.
     */
    static Microphone microphone(int amplitude) {
        Microphone microphone = new Microphone();
        microphone.amplitude = amplitude;
        org.robolectric.shadows.ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    /** Every media file plays for this long (the player's decoded duration). */
    static void media(int durationMs) {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
            source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Records for the given time on the device's clock, then stops: the answer of the stop. */
    Reply record(Map<String, Object> arguments, long millis) {
        // A start that answered with an error code is returned as is, and no stop is sent.
        Reply started = call("startCaregiverRecording", arguments);
        if (started.code != null) return started;
        // Waits until the activity's caregiverAudio meter reaches RecorderShadow.amplitude, which
        // shows the recorder is producing audio.
        waitFor(() -> activity.caregiverAudio.peakAmplitude >= RecorderShadow.amplitude); // the meter reads it every 100 ms
        // Moves the device clock forward by millis, so a 3000 argument records three seconds of
        // device time.
        android.os.SystemClock.setCurrentTimeMillis(android.os.SystemClock.uptimeMillis() + millis);
        return call("stopCaregiverRecording", null);
    }

    /** Plays Android's part until the condition holds (at most 20 s). */
    void waitFor(java.util.function.BooleanSupplier condition) {
        // A 20 s wall-clock limit. Unlike await, it throws, and the message lists the event types
        // seen so far.
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; events " + eventTypes());
            startRequestedServices();
            idle();
            sleep(2);
        }
    }

    /**
     * Idles and copies like eventTypes. Events without a type never match, because
     * type.equals(null) is false.
     */
    List<Map<String, Object>> events(String type) {
        idle();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : new ArrayList<>(events)) if (type.equals(event.get("type"))) found.add(event);
        return found;
    }

    /**
     * Keeps the thread's interrupt flag set instead of throwing, so callers can still see the
     * interrupt.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }
}
