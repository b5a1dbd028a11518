package com.prilenia.prilenia_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
        volatile boolean done;
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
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

        Map<String, Object> map() {
            return (Map<String, Object>) value;
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<PrileNiaForegroundService> service;
    final List<Map<String, Object>> events = new ArrayList<>();

    /** Clears the process-wide state that a new process would start without. */
    static void resetProcess() {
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
        MathUtils.stateSaved = true;
        MathUtils.expectedActive = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    MainActivity launch() {
        resetProcess();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The Flutter side starts listening to the event channel. */
    void listen() {
        activity.flutterEngine.listen(MainActivity.EVENT_CHANNEL, null, event -> events.add((Map<String, Object>) event));
    }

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

    Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        activity.flutterEngine.invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, reply);
        return reply;
    }

    Reply await(Reply reply) {
        long end = System.currentTimeMillis() + 15_000L;
        while (!reply.done && System.currentTimeMillis() < end) {
            startRequestedServices();
            idle();
            if (!reply.done) sleep(5);
        }
        startRequestedServices();
        idle();
        return reply;
    }

    /** Android's part: a service that was asked for is created and handed each intent. */
    void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null || !PrileNiaForegroundService.running) {
                service = Robolectric.buildService(PrileNiaForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * The microphone hears a square wave of this amplitude (an RMS of that value), and the clock
     * moves 64 ms per buffer as the audio plays. Returns the count of buffers read.
     */
    static java.util.concurrent.atomic.AtomicInteger microphone(int amplitude) {
        java.util.concurrent.atomic.AtomicInteger reads = new java.util.concurrent.atomic.AtomicInteger();
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                android.os.SystemClock.setCurrentTimeMillis(android.os.SystemClock.uptimeMillis() + 64);
                reads.incrementAndGet();
                return size;
            }
        });
        return reads;
    }

    /** Every media file plays for this long (the player's decoded duration). */
    static void media(int durationMs) {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
            source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Records for the given time on the device's clock, then stops: the answer of the stop. */
    Reply record(Map<String, Object> arguments, long millis) {
        Reply started = call("startCaregiverRecording", arguments);
        if (started.code != null) return started;
        sleep(250); // the meter reads the amplitude every 100 ms
        android.os.SystemClock.setCurrentTimeMillis(android.os.SystemClock.uptimeMillis() + millis);
        return call("stopCaregiverRecording", null);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }
}
