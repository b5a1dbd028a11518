/*
 * Runs the monitoring service end to end under Robolectric, driving it through the activity's
 * method calls and a scripted microphone whose amplitude, crying, silent and pauseMillis fields
 * each test changes. Before every test the activity is launched, microphone and notification
 * permissions are granted, and two caregiver voices, "mum" and "dad", are recorded, so each test
 * starts with two stored responses and a quiet microphone. A test starts a session with
 * settings(), makes the microphone loud, and then polls either the service's static fields
 * (monitoringState, running, caregiverCheckPending) or the captured event log with waitFor until
 * the expected phase is reached. The interruption tests share interruptWhileListening, which
 * starts a session, applies one disruption, and then waits in stopped() for the service to end
 * itself and be destroyed.
 */
package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.monitor.MonitoringConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Monitoring: start, listen, respond, stop, and the interruptions (issue 6). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderShadow.class)
public class MonitoringTest {
    /**
     * JUnit creates a new test instance for every test method, so each test gets a fresh harness
     * and its own event log.
     */
    private final Harness harness = new Harness();
    /**
     * Assigned in start(). Tests change its fields to script the sound, and read its reads counter
     * to prove that the service kept polling.
     */
    private Harness.Microphone microphone;

    @Before
    public void start() {
        harness.launch();
        // startMonitoring answers NOT_READY without both of these permissions;
        // startArgumentsAreChecked revokes the notification permission to show this.
        Harness.grant("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        // Sets the length of the media the harness plays, in milliseconds. Tests that need a
        // response to keep playing raise it to 60000.
        Harness.media(2000);
        // These ids must match the recordingIds default in settings(), because the service plays
        // the responses in that order.
        harness.record(Harness.args("recordingId", "mum", "name", "Mum"), 3000);
        harness.record(Harness.args("recordingId", "dad", "name", "Dad"), 3000);
        microphone = Harness.microphone(30); // a quiet room, about -61 dBFS
        // theWakeLockIsRenewedBeforeItExpires sets this to 0 before waiting for more than 700 s of
        // elapsed time.
        microphone.pauseMillis = 1;
        // Listening starts before any call, so events() also sees the events sent while a session
        // starts.
        harness.listen();
    }

    @After
    public void end() throws InterruptedException {
        // Runs after every test, including tests that fail, so a session one test leaves running
        // is handed to the harness to close.
        harness.close();
    }

    /**
     * Returns settings the activity accepts, and lets later key/value pairs replace single entries
     * through putAll. For example, settings("delayMs", 0) keeps everything else and makes the
     * response play as soon as the sound is confirmed. The threshold is 20 dB above the baseline.
     * A cooldownMs of 1000 is the lowest accepted, since 999 is rejected. A responseWindowMs of
     * 15000 is the lowest the service accepts.
     */
    private static Map<String, Object> settings(Object... extra) {
        Map<String, Object> map = Harness.args("baselineDb", -60.0, "thresholdDb", -40.0, "responseGain", 0.8,
            "confirmationMs", 1000, "delayMs", 1000, "cooldownMs", 1000, "quietRearmMs", 1000,
            "responseWindowMs", 15000, "recordingIds", Arrays.asList("mum", "dad"));
        map.putAll(Harness.args(extra));
        return map;
    }

    /**
     * Takes a fresh snapshot from getStatus on every call; the values are not cached between
     * assertions.
     */
    private Map<String, Object> status() {
        return harness.call("getStatus", null).map();
    }

    /**
     * Without maxAttempts, two attempts are made, one per recording in list order. Continued
     * crying after both attempts sets the caregiver-check recommendation. Quiet then returns the
     * service to monitoringActive with the check flag cleared, and stopping releases the wake
     * lock.
     */
    @Test
    public void wholeCycleRespondsTwiceCoolsDownRearmsAndStops() {
        assertEquals(true, harness.call("startMonitoring", settings()).value);
        assertEquals("monitoringActive", status().get("monitoringPhase"));
        assertEquals(true, status().get("microphoneActive"));

        microphone.amplitude = 1036; // about -30 dBFS, crying-like
        microphone.crying = true;
        // The recommendation event comes only after both attempts have played, so by the time the
        // wait ends both caregiverResponseStarted events are in the log.
        harness.waitFor(() -> harness.events("caregiverCheckRecommended").size() > 0);
        List<Map<String, Object>> played = harness.events("caregiverResponseStarted");
        assertEquals(2, played.size());
        assertEquals("mum", played.get(0).get("recordingId"));
        assertEquals("dad", played.get(1).get("recordingId"));
        assertEquals(true, status().get("caregiverCheckRecommended"));

        // Going quiet lets the quiet-rearm timer (1000 ms in settings()) run out and re-arm
        // detection.
        microphone.amplitude = 30;
        microphone.crying = false;
        harness.waitFor(() -> "monitoringActive".equals(PrileNiaForegroundService.monitoringState)
            && !PrileNiaForegroundService.caregiverCheckPending);
        // stopMonitoring answers with a null value. The service has stopped by the time the call
        // returns, so the following assertions need no waitFor.
        assertEquals(null, harness.call("stopMonitoring", null).value);
        assertFalse(PrileNiaForegroundService.running);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("stopped", status().get("state"));
    }

    /**
     * Fails the test at once if the activity does not accept the start, so later waits never time
     * out against a session that never began.
     */
    private void startSession(Object... extra) {
        assertEquals(true, harness.call("startMonitoring", settings(extra)).value);
    }

    /**
     * Leaves the microphone loud and crying. It stays that way until stopped() or the test itself
     * turns the sound down.
     */
    private void cryUntil(String phase) {
        microphone.amplitude = 1036;
        microphone.crying = true;
        harness.waitFor(() -> phase.equals(PrileNiaForegroundService.monitoringState));
    }

    /** Waits until the service has stopped itself and Android has destroyed it. */
    private Map<String, Object> stopped() {
        harness.waitFor(() -> !PrileNiaForegroundService.running && harness.service == null);
        microphone.crying = false;
        microphone.amplitude = 30;
        return status();
    }

    /**
     * stopResponse gives different reasons with no session and with an idle session. While the
     * delay runs it cancels the queued response, so nothing plays and the service keeps running. A
     * delayMs of 20000, the highest accepted, keeps the waiting phase open long enough to do this.
     */
    @Test
    public void stopResponseWhileWaitingCoolsDownAndIsIgnoredOtherwise() throws Exception {
        Map<String, Object> none = harness.call("stopResponse", null).map();
        assertEquals("noActiveMonitoringSession", none.get("reason"));
        startSession("delayMs", 20000);
        Map<String, Object> idle = harness.call("stopResponse", null).map();
        assertEquals(false, idle.get("accepted"));
        assertEquals("noQueuedOrPlayingResponse", idle.get("reason"));
        // Even a refused stop request is recorded as a responseStopIgnored event.
        assertTrue(harness.eventTypes().contains("responseStopIgnored"));

        cryUntil("waitingBeforeResponse");
        // The text is checked before the actions, because the notification is rebuilt when the
        // phase changes.
        harness.waitFor(() -> "Sound confirmed. Waiting before playing the caregiver voice."
            .equals(Harness.notification().extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(Arrays.asList("Stop response", "Stop monitoring"), Harness.actionTitles(Harness.notification()));
        Map<String, Object> stop = harness.call("stopResponse", null).map();
        assertEquals(true, stop.get("accepted"));
        assertEquals("waitingBeforeResponse", stop.get("phase"));
        harness.waitFor(() -> harness.events("responseStopped").size() == 1);
        // The event names the earlier phase as "waiting", while the call's reply names it
        // "waitingBeforeResponse".
        assertEquals("waiting", harness.events("responseStopped").get(0).get("previousPhase"));
        assertTrue(harness.events("caregiverResponseStarted").isEmpty());
        assertEquals(true, PrileNiaForegroundService.running);
    }

    /**
     * A 60000 ms clip keeps the response playing until "Stop response" is pressed. With
     * maxAttempts 1, stopping that one attempt while crying goes on leads to the check
     * recommendation after a 5000 ms cooldown.
     */
    @Test
    public void notificationActionsStopAPlayingResponseAcknowledgeAndStopMonitoring() throws Exception {
        Harness.media(60000);
        startSession("maxAttempts", 1, "delayMs", 0, "cooldownMs", 5000);
        cryUntil("playingCaregiverVoice");
        harness.waitFor(() -> "Playing the caregiver voice.".equals(Harness.notification().extras.getString(Notification.EXTRA_TEXT)));
        Map<String, Object> playing = status();
        assertEquals("Mum", playing.get("activeResponseName"));
        assertEquals("playingCaregiverVoice", playing.get("monitoringPhase"));
        // A positive heartbeat shows that the service has timestamped its status at least once
        // during playback.
        assertTrue((Long) playing.get("heartbeatAtMillis") > 0);
        harness.press("Stop response");
        harness.waitFor(() -> harness.events("responseStopped").size() == 1);
        // The message argument lists every event type seen so far if the phase is wrong.
        assertEquals(harness.eventTypes().toString(), "coolingDown", PrileNiaForegroundService.monitoringState);
        assertEquals("coolingDown", PrileNiaForegroundService.monitoringState);

        // Sound that goes on after the only attempt recommends a check.
        harness.waitFor(() -> "Sound continued after the responses. Please check the baby."
            .equals(Harness.notification().extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(Arrays.asList("Checked", "Stop monitoring"), Harness.actionTitles(Harness.notification()));
        // The flag is asserted without a wait, so the "Checked" action clears it before press
        // returns.
        harness.press("Checked");
        assertFalse(PrileNiaForegroundService.caregiverCheckPending);
        assertTrue(harness.eventTypes().contains("caregiverCheckAcknowledged"));
        harness.press("Stop monitoring");
        // Pressing "Stop monitoring" ends the service by itself, with no stopMonitoring call.
        assertEquals("stopped", stopped().get("state"));
    }

    @Test
    public void loudSoundThatIsNotCryingLikeKeepsListening() {
        startSession();
        microphone.amplitude = 1036; // steady level: no rise between windows
        Harness.sleep(300);
        microphone.amplitude = 30;
        microphone.crying = true; // quiet, below the threshold
        Harness.sleep(300);
        assertTrue(harness.events("caregiverResponseStarted").isEmpty());
        assertTrue(harness.events("possibleSound").isEmpty());
        assertEquals("monitoringActive", PrileNiaForegroundService.monitoringState);
        // More than 20 reads in about 600 ms shows that the microphone was polled throughout and
        // that detection was not simply paused.
        assertTrue(microphone.reads.get() > 20);
    }

    @Test
    public void startArgumentsAreChecked() {
        // Each value sits just outside its accepted range: 10001 ms is over the 10 s confirmation
        // limit, 999 ms is under the 1 s cooldown, and 60001 ms is over the 60 s quiet rearm.
        Object[][] cases = {
            {"baselineDb", -101.0, "The calibration baseline is invalid."},
            {"thresholdDb", -65.0, "The monitoring threshold is invalid."},
            {"confirmationMs", 10001, "Confirmation duration must be between 1 and 10 seconds."},
            {"delayMs", -1, "Playback delay must be between 0 and 20 seconds."},
            {"cooldownMs", 999, "Cooldown must be between 1 and 120 seconds."},
            {"quietRearmMs", 60001, "Quiet rearm must be between 1 and 60 seconds."},
            {"maxAttempts", 3, "NoCry allows one or two attempts per continuous event."},
            {"responseGain", "loud", "responseGain is required and must be finite."},
            {"recordingIds", Arrays.asList("a", "b", "c"), "Provide one or two response audio files."},
            {"responseBuiltIn", Arrays.asList(true), "Each response must declare whether it is built in."},
            {"recordingPaths", Arrays.asList("/etc/hosts"), "Each response must be in private application storage."},
            {"recordingIds", Arrays.asList("nobody"), "A response is missing, empty, or unreadable."},
        };
        for (Object[] c : cases) {
            Harness.Reply reply = harness.call("startMonitoring", settings(c[0], c[1]));
            // The overridden key is used as the assertion message, so a failure names the case.
            assertEquals(c[0].toString(), "INVALID_ARGUMENT", reply.code);
            assertEquals(c[2], reply.message);
        }
        // An active calibrator stands for a calibration in progress. It is cleared again so that
        // only the missing notification permission makes the next call fail.
        harness.activity.calibration.activeCalibrator = new app.monitor.SoundCalibrator(harness.activity.calibration, 15000L, null, null);
        assertEquals("NOT_READY", harness.call("startMonitoring", settings()).code);
        harness.activity.calibration.activeCalibrator = null;
        shadowOf(Harness.app()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals("NOT_READY", harness.call("startMonitoring", settings()).code);
        // None of the rejected starts ever launched the service.
        assertFalse(PrileNiaForegroundService.running);
    }

    @Test
    public void aBuiltInResponseIsPlayed() {
        // A built-in id needs a matching true entry in responseBuiltIn. The event's recordingName
        // and recordingPath then come from the packaged response, not from a stored recording.
        startSession("recordingIds", Arrays.asList("built-in-gentle-humming"), "responseBuiltIn", Arrays.asList(true), "delayMs", 0);
        cryUntil("playingCaregiverVoice");
        harness.waitFor(() -> harness.events("caregiverResponseStarted").size() == 1);
        Map<String, Object> started = harness.events("caregiverResponseStarted").get(0);
        assertEquals(true, started.get("builtIn"));
        assertEquals("Gentle humming tone", started.get("recordingName"));
        assertTrue(((String) started.get("recordingPath")).endsWith("prilenia/built-in-responses/gentle-humming-tone.wav"));
    }

    /**
     * send leaves the reply pending, and await later waits for it to be filled in. This lets the
     * test create the service and deliver its start command by hand, so that the service's own
     * rejection of a 1000 ms response window comes back as MONITORING_START_FAILED.
     */
    @Test
    public void aServiceThatStopsItselfFailsTheStart() {
        // The service rejects the response window, which MainActivity passes on unchecked.
        Harness.Reply reply = harness.send("startMonitoring", settings("responseWindowMs", 1000));
        // Under Robolectric, startService only records the intent. The test retrieves it here and
        // builds the service from it itself.
        Intent intent = shadowOf(Harness.app()).getNextStartedService();
        harness.service = Robolectric.buildService(PrileNiaForegroundService.class, intent).create();
        Harness.sleep(200); // Android delivers the start a little later
        harness.service.startCommand(0, 1);
        harness.await(reply);
        assertEquals("MONITORING_START_FAILED", reply.code);
        assertEquals("Response window must be between 15 and 90 seconds.", reply.message);
    }

    /**
     * Every caller gets a fresh session and a stopped service, so one test can run several
     * interruptions one after another.
     */
    private Map<String, Object> interruptWhileListening(Runnable interruption) {
        startSession();
        interruption.run();
        return stopped();
    }

    @Test
    public void routeChangesStopMonitoring() {
        AudioManager audio = Harness.app().getSystemService(AudioManager.class);
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        // Each of the three interruptions starts its own session and must end it with its own
        // message.
        Map<String, Object> noisy = interruptWhileListening(
            () -> Harness.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
        assertEquals("interrupted", noisy.get("state"));
        assertEquals("The audio route changed, so monitoring stopped until the speaker output can be checked.", noisy.get("message"));

        Map<String, Object> added = interruptWhileListening(
            () -> harness.service.get().deviceCallback.onAudioDevicesAdded(new AudioDeviceInfo[] {headphones}));
        assertTrue(((String) added.get("message")).startsWith("An audio device connected"));

        // Headphones are listed as an output before the removal callback fires; the added case
        // runs without this setting.
        shadowOf(audio).setOutputDevices(Collections.singletonList(headphones));
        Map<String, Object> removed = interruptWhileListening(
            () -> harness.service.get().deviceCallback.onAudioDevicesRemoved(new AudioDeviceInfo[] {headphones}));
        assertTrue(((String) removed.get("message")).startsWith("An audio device disconnected"));
        // One audioRouteChanged event per interruption, counted across all three sessions in the
        // event log.
        assertEquals(3, harness.events("audioRouteChanged").size());
    }

    @Test
    public void healthChecksStopMonitoring() {
        AudioManager audio = Harness.app().getSystemService(AudioManager.class);
        // Switching the audio mode to a call counts as a health-check failure.
        Map<String, Object> call = interruptWhileListening(() -> audio.setMode(AudioManager.MODE_IN_CALL));
        assertTrue(((String) call.get("message")).startsWith("A call or communication app took control of audio."));
        // The mode is restored before the next session; otherwise that session would hit the same
        // call check at once.
        audio.setMode(AudioManager.MODE_NORMAL);

        // A microphone that delivers no data stops monitoring with a message that asks for a
        // restart.
        Map<String, Object> silent = interruptWhileListening(() -> microphone.silent = true);
        assertEquals("The microphone stopped providing sound data. Monitoring must be restarted.", silent.get("message"));
        microphone.silent = false;

        Map<String, Object> denied = interruptWhileListening(
            () -> shadowOf(Harness.app()).denyPermissions("android.permission.RECORD_AUDIO"));
        assertEquals("Microphone permission was removed. Monitoring stopped.", denied.get("message"));
        // The permission case is reported as an interruption, not just as a plain stop.
        assertEquals(true, denied.get("wasInterrupted"));
    }

    @Test
    public void silencedCaptureStopsMonitoring() {
        AudioManager audio = Harness.app().getSystemService(AudioManager.class);
        Map<String, Object> silenced = interruptWhileListening(() -> {
            // The recording configuration is built with the service's own audio session id and
            // package, so the service takes it for its own capture.
            AudioRecordingConfiguration own = shadowOf(audio).createActiveRecordingConfiguration(
                harness.service.get().audioRecord.getAudioSessionId(), MediaRecorder.AudioSource.MIC, "com.prilenia.prilenia_lite");
            // The silenced flag has to be set by reflection on the configuration object.
            ReflectionHelpers.setField(own, "mClientSilenced", true);
            // true makes the shadow notify registered recording callbacks, so the service learns
            // of the change without polling.
            shadowOf(audio).setActiveRecordingConfigurations(Collections.singletonList(own), true);
        });
        assertEquals("Another app took control of the microphone. Monitoring stopped.", silenced.get("message"));
    }

    @Test
    public void playbackFailuresStopMonitoring() {
        // Every case needs a response that is still playing when the failure arrives, hence the
        // 60000 ms clip.
        Harness.media(60000);
        startSession("delayMs", 0);
        cryUntil("playingCaregiverVoice");
        // Transient focus loss is called directly on the service's listener and is already enough
        // to stop monitoring.
        harness.service.get().focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(((String) stopped().get("message")).startsWith("Another app interrupted caregiver-voice playback."));

        startSession("delayMs", 0);
        cryUntil("playingCaregiverVoice");
        // The player is created after the phase changes, so the test waits for it before it fires
        // the error listener.
        harness.waitFor(() -> harness.service.get().mediaPlayer != null);
        shadowOf(harness.service.get().mediaPlayer).invokeErrorListener(1, 0);
        Map<String, Object> error = stopped();
        // A player error ends in the "error" state, not in "interrupted".
        assertEquals("error", error.get("state"));
        assertEquals("The caregiver voice could not be played. Monitoring stopped safely.", error.get("message"));

        // A 60 s voice is given 35 s before the watchdog ends monitoring.
        startSession("delayMs", 0);
        // Nothing is done after this; stopped() waits until the watchdog ends the still-unfinished
        // playback.
        cryUntil("playingCaregiverVoice");
        assertTrue(((String) stopped().get("message")).startsWith("Caregiver-voice playback did not finish safely."));
    }

    /**
     * A battery-saver broadcast and the task being removed are only logged as events;
     * monitoringActive stays true.
     */
    @Test
    public void batterySaverAndClosingTheScreenAreOnlyRecorded() {
        startSession();
        shadowOf(Harness.app().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        Harness.app().sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Called directly with a null intent to stand in for the app being swiped away.
        harness.service.get().onTaskRemoved(null);
        harness.waitFor(() -> harness.events("batterySaverChanged").size() == 1);
        assertEquals(true, harness.events("batterySaverChanged").get(0).get("powerSaveMode"));
        assertEquals(1, harness.events("appBackgrounded").size());
        assertTrue(PrileNiaForegroundService.monitoringActive);
    }

    /**
     * Events sent while no activity exists are queued. The next activity collects them with
     * getPendingEvents, and they are not delivered to the old listener.
     */
    @Test
    public void eventsAfterTheScreenClosesWaitForTheNextScreen() throws Exception {
        startSession();
        // The activity is destroyed while the service is still running, so the stop that follows
        // has no screen to report to.
        harness.controller.pause().stop().destroy();
        harness.press("Stop monitoring");
        stopped();
        harness.open();
        List<Map<String, Object>> pending = (List<Map<String, Object>>) harness.call("getPendingEvents", null).value;
        // The queue is oldest first, so monitoringStopped is the last entry.
        assertEquals("monitoringStopped", pending.get(pending.size() - 1).get("type"));
        assertTrue(harness.events("monitoringStopped").isEmpty());
    }

    /**
     * The service being destroyed without a stop, and a relaunch after the process ended, are both
     * reported as interruptions.
     */
    @Test
    public void androidEndingTheServiceOrTheProcessIsReportedAfterwards() {
        startSession();
        harness.service.destroy();
        // Set to null so that stopped() can see the service as destroyed.
        harness.service = null;
        Map<String, Object> ended = stopped();
        assertEquals("interrupted", ended.get("state"));
        assertEquals("Android stopped the monitoring service. Start monitoring again when ready.", ended.get("message"));

        // The process ends while monitoring is expected; the next launch reports it.
        Harness.app().getSharedPreferences("prilenia_native_service", 0).edit().putBoolean("expected_active", true).commit();
        harness.launch();
        Map<String, Object> relaunched = status();
        assertEquals("interrupted", relaunched.get("state"));
        assertEquals(true, relaunched.get("wasInterrupted"));
        // getBoolean falls back to true here, so reading false proves the launch rewrote the flag
        // as false and did not just leave it unset.
        assertFalse(Harness.app().getSharedPreferences("prilenia_native_service", 0).getBoolean("expected_active", true));
    }

    /**
     * Calls parseSettings directly on a service created without a start intent. It checks the
     * values filled in when extras are missing (gain 0.75, window 30000 ms) and the message for
     * each rejected extra.
     */
    @Test
    public void theServiceChecksTheSettingsItIsGiven() {
        // The real stored path of "mum" is used, so the path check passes and each case fails only
        // on the extra it changes.
        String mum = (String) harness.call("getCaregiverRecording", Harness.args("recordingId", "mum")).map().get("path");
        harness.service = Robolectric.buildService(PrileNiaForegroundService.class).create();
        PrileNiaForegroundService service = harness.service.get();
        MonitoringConfig config = service.parseSettings(settingsIntent(mum));
        assertEquals(0.75f, config.responseGain, 0f);
        assertEquals(30000L, config.responseWindowMs);
        assertEquals("mum", config.responses.get(0).recordingId);
        Object[][] cases = {
            {"baselineDb", null, "baselineDb is missing or invalid."},
            {"responseWindowMs", 91000L, "Response window must be between 15 and 90 seconds."},
            {"responseGain", 1.5f, "Response gain must be between zero and one."},
            {"recordingPaths", new ArrayList<String>(), "Provide one or two response audio paths."},
            {"recordingPaths", new ArrayList<>(Arrays.asList("/etc/hosts")), "Each response must be in private application storage."},
            {"responseBuiltIn", new boolean[] {true, false}, "Each response must declare whether it is built in."},
        };
        for (Object[] c : cases) {
            Intent intent = settingsIntent(mum);
            // Intent extras are typed, so this chain picks the putExtra overload that matches each
            // case value; null removes the extra instead.
            if (c[1] == null) intent.removeExtra((String) c[0]);
            else if (c[1] instanceof Long) intent.putExtra((String) c[0], (Long) c[1]);
            else if (c[1] instanceof Float) intent.putExtra((String) c[0], (Float) c[1]);
            else if (c[1] instanceof boolean[]) intent.putExtra((String) c[0], (boolean[]) c[1]);
            else intent.putStringArrayListExtra((String) c[0], (ArrayList<String>) c[1]);
            try {
                service.parseSettings(intent);
                // AssertionError is not an IllegalArgumentException, so it escapes the catch and
                // fails the test when nothing was thrown.
                throw new AssertionError(c[0]);
            } catch (IllegalArgumentException expected) {
                assertEquals(c[2], expected.getMessage());
            }
        }
        // A stored caregiver file cannot stand in for a built-in response.
        Intent builtIn = settingsIntent(mum)
            .putStringArrayListExtra("recordingIds", new ArrayList<>(Arrays.asList("built-in-calm-ambient")))
            .putExtra("responseBuiltIn", new boolean[] {true});
        try {
            service.parseSettings(builtIn);
            throw new AssertionError("built in");
        } catch (IllegalArgumentException expected) {
            assertEquals("The built-in response path did not match the packaged allow-list.", expected.getMessage());
        }
    }

    /**
     * Builds the smallest accepted intent: baseline, threshold, and one path with a matching id.
     * Gain, window and built-in flags are left out, so their fallback values apply.
     */
    private static Intent settingsIntent(String path) {
        return new Intent().putExtra("baselineDb", -60.0).putExtra("thresholdDb", -40.0)
            .putStringArrayListExtra("recordingPaths", new ArrayList<>(Arrays.asList(path)))
            .putStringArrayListExtra("recordingIds", new ArrayList<>(Arrays.asList("mum")));
    }

    /**
     * A session kept running for more than 700_000 ms (11 min 40 s) of elapsed time must still
     * hold a wake lock and still be monitoring.
     */
    @Test
    public void theWakeLockIsRenewedBeforeItExpires() {
        startSession();
        // With no pause between microphone reads, the simulated clock can pass 700 s within the
        // wait.
        microphone.pauseMillis = 0;
        long start = SystemClock.elapsedRealtime();
        harness.waitFor(() -> SystemClock.elapsedRealtime() - start > 700_000L);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(PrileNiaForegroundService.monitoringActive);
    }
}
