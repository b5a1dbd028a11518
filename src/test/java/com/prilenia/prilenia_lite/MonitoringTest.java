package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        System.out.println(harness.eventTypes());
    }
}
