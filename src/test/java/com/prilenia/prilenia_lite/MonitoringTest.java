package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Monitoring: start, listen, respond, stop, and the interruptions (issue 6). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderShadow.class)
public class MonitoringTest {
    private final Harness harness = new Harness();
    private Harness.Microphone microphone;

    @Before
    public void start() {
        harness.launch();
        Harness.grant("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        Harness.media(2000);
        harness.record(Harness.args("recordingId", "mum", "name", "Mum"), 3000);
        harness.record(Harness.args("recordingId", "dad", "name", "Dad"), 3000);
        microphone = Harness.microphone(30); // a quiet room, about -61 dBFS
        microphone.pauseMillis = 1;
        harness.listen();
    }

    private static Map<String, Object> settings(Object... extra) {
        Map<String, Object> map = Harness.args("baselineDb", -60.0, "thresholdDb", -40.0, "responseGain", 0.8,
            "confirmationMs", 1000, "delayMs", 1000, "cooldownMs", 1000, "quietRearmMs", 1000,
            "responseWindowMs", 15000, "recordingIds", Arrays.asList("mum", "dad"));
        map.putAll(Harness.args(extra));
        return map;
    }

    private Map<String, Object> status() {
        return harness.call("getStatus", null).map();
    }

    @Test
    public void wholeCycleRespondsTwiceCoolsDownRearmsAndStops() {
        assertEquals(true, harness.call("startMonitoring", settings()).value);
        assertEquals("monitoringActive", status().get("monitoringPhase"));
        assertEquals(true, status().get("microphoneActive"));

        microphone.amplitude = 1036; // about -30 dBFS, crying-like
        microphone.crying = true;
        harness.waitFor(() -> harness.events("caregiverCheckRecommended").size() > 0);
        List<Map<String, Object>> played = harness.events("caregiverResponseStarted");
        assertEquals(2, played.size());
        assertEquals("mum", played.get(0).get("recordingId"));
        assertEquals("dad", played.get(1).get("recordingId"));
        assertEquals(true, status().get("caregiverCheckRecommended"));

        microphone.amplitude = 30;
        microphone.crying = false;
        harness.waitFor(() -> "monitoringActive".equals(PrileNiaForegroundService.monitoringState)
            && !PrileNiaForegroundService.caregiverCheckPending);
        assertEquals(null, harness.call("stopMonitoring", null).value);
        assertFalse(PrileNiaForegroundService.running);
        assertEquals("stopped", status().get("state"));
    }

    private void startSession(Object... extra) {
        assertEquals(true, harness.call("startMonitoring", settings(extra)).value);
    }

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

    private Notification notification() {
        return shadowOf(Harness.app().getSystemService(NotificationManager.class)).getNotification(17041);
    }

    private void press(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                harness.startRequestedServices();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private static List<String> actionTitles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void stopResponseWhileWaitingCoolsDownAndIsIgnoredOtherwise() throws Exception {
        Map<String, Object> none = harness.call("stopResponse", null).map();
        assertEquals("noActiveMonitoringSession", none.get("reason"));
        startSession("delayMs", 20000);
        Map<String, Object> idle = harness.call("stopResponse", null).map();
        assertEquals(false, idle.get("accepted"));
        assertEquals("noQueuedOrPlayingResponse", idle.get("reason"));
        assertTrue(harness.eventTypes().contains("responseStopIgnored"));

        cryUntil("waitingBeforeResponse");
        harness.waitFor(() -> "Sound confirmed. Waiting before playing the caregiver voice."
            .equals(notification().extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(Arrays.asList("Stop response", "Stop monitoring"), actionTitles(notification()));
        Map<String, Object> stop = harness.call("stopResponse", null).map();
        assertEquals(true, stop.get("accepted"));
        assertEquals("waitingBeforeResponse", stop.get("phase"));
        harness.waitFor(() -> harness.events("responseStopped").size() == 1);
        assertEquals("waiting", harness.events("responseStopped").get(0).get("previousPhase"));
        assertTrue(harness.events("caregiverResponseStarted").isEmpty());
        assertEquals(true, PrileNiaForegroundService.running);
    }

    @Test
    public void notificationActionsStopAPlayingResponseAcknowledgeAndStopMonitoring() throws Exception {
        Harness.media(60000);
        startSession("maxAttempts", 1, "delayMs", 0, "cooldownMs", 5000);
        cryUntil("playingCaregiverVoice");
        harness.waitFor(() -> "Playing the caregiver voice.".equals(notification().extras.getString(Notification.EXTRA_TEXT)));
        assertEquals("Mum", status().get("activeResponseName"));
        press("Stop response");
        harness.waitFor(() -> harness.events("responseStopped").size() == 1);
        assertFalse(PrileNiaForegroundService.responsePlaying);
        assertEquals("coolingDown", PrileNiaForegroundService.monitoringState);

        // Sound that goes on after the only attempt recommends a check.
        harness.waitFor(() -> PrileNiaForegroundService.caregiverCheckPending);
        assertEquals("Sound continued after the responses. Please check the baby.", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Checked", "Stop monitoring"), actionTitles(notification()));
        press("Checked");
        assertFalse(PrileNiaForegroundService.caregiverCheckPending);
        assertTrue(harness.eventTypes().contains("caregiverCheckAcknowledged"));
        press("Stop monitoring");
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
        assertTrue(microphone.reads.get() > 20);
    }

    @Test
    public void startArgumentsAreChecked() {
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
            assertEquals(c[0].toString(), "INVALID_ARGUMENT", reply.code);
            assertEquals(c[2], reply.message);
        }
        harness.activity.calibration.activeCalibrator = new Object();
        assertEquals("NOT_READY", harness.call("startMonitoring", settings()).code);
        harness.activity.calibration.activeCalibrator = null;
        shadowOf(Harness.app()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals("NOT_READY", harness.call("startMonitoring", settings()).code);
        assertFalse(PrileNiaForegroundService.running);
    }

    @Test
    public void aBuiltInResponseIsPlayed() {
        startSession("recordingIds", Arrays.asList("built-in-gentle-humming"), "responseBuiltIn", Arrays.asList(true), "delayMs", 0);
        cryUntil("playingCaregiverVoice");
        harness.waitFor(() -> harness.events("caregiverResponseStarted").size() == 1);
        Map<String, Object> started = harness.events("caregiverResponseStarted").get(0);
        assertEquals(true, started.get("builtIn"));
        assertEquals("Gentle humming tone", started.get("recordingName"));
        assertTrue(((String) started.get("recordingPath")).endsWith("prilenia/built-in-responses/gentle-humming-tone.wav"));
    }

    @Test
    public void aServiceThatStopsItselfFailsTheStart() {
        // The service rejects the response window, which MainActivity passes on unchecked.
        Harness.Reply reply = harness.send("startMonitoring", settings("responseWindowMs", 1000));
        Intent intent = shadowOf(Harness.app()).getNextStartedService();
        harness.service = Robolectric.buildService(PrileNiaForegroundService.class, intent).create();
        Harness.sleep(200); // Android delivers the start a little later
        harness.service.startCommand(0, 1);
        harness.await(reply);
        assertEquals("MONITORING_START_FAILED", reply.code);
        assertEquals("Response window must be between 15 and 90 seconds.", reply.message);
    }
}
