package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.monitor.SoundCalibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.MathUtils;

/** Room calibration through the channel (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private final Harness harness = new Harness();

    @Before
    public void start() {
        harness.launch();
        Harness.grant("android.permission.RECORD_AUDIO");
    }

    @Test
    public void calibratesAQuietRoomAndReadsItBack() {
        assertEquals(false, harness.call("getCalibration", null).map().get("exists"));
        Harness.microphone(104); // about -50 dBFS
        Map<String, Object> result = harness.call("startCalibration", null).map();
        assertEquals(-50.0, (Double) result.get("baselineDb"), 0.1);
        assertEquals(-40.0, (Double) result.get("suggestedThresholdDb"), 0.1);
        assertEquals("medium", result.get("suggestedSensitivity"));
        Map<String, Object> saved = harness.call("getCalibration", null).map();
        assertEquals(true, saved.get("exists"));
        assertEquals(result.get("baselineDb"), saved.get("baselineDb"));
        assertTrue(((String) saved.get("calibratedAt")).endsWith("Z"));
        // A louder room replaces it.
        Harness.microphone(1036); // about -30 dBFS
        assertEquals("low", harness.call("startCalibration", null).map().get("suggestedSensitivity"));
        assertEquals("low", harness.call("getCalibration", null).map().get("suggestedSensitivity"));
    }

    @Test
    public void aRoomTooLoudFailsAndLeavesNoCalibration() {
        Harness.microphone(30000);
        Harness.Reply reply = harness.call("startCalibration", null);
        assertEquals("CALIBRATION_FAILED", reply.code);
        assertTrue(reply.message.startsWith("The room is too loud"));
        assertEquals(false, harness.call("getCalibration", null).map().get("exists"));
    }

    @Test
    public void stopHalfWayCancelsAndAllowsANewStart() {
        Harness.Microphone microphone = Harness.microphone(104);
        microphone.pauseMillis = 20;
        AtomicInteger reads = microphone.reads;
        Harness.Reply running = harness.send("startCalibration", Harness.args("durationMs", 30000));
        while (reads.get() < 20) Harness.sleep(5);
        assertEquals("NOT_READY", harness.call("startCalibration", null).code);
        assertEquals("NOT_READY", harness.call("startCaregiverRecording", null).code);
        assertTrue(harness.call("stopCalibration", null).done);
        harness.await(running);
        assertEquals("CALIBRATION_FAILED", running.code);
        assertEquals("Room calibration was cancelled.", running.message);
        assertEquals(false, harness.call("getCalibration", null).map().get("exists"));
        microphone.pauseMillis = 0;
        assertEquals(true, harness.call("startCalibration", null).map().containsKey("baselineDb"));
    }

    @Test
    public void durationIsClampedAndMicrophonePermissionIsRequired() {
        AtomicInteger reads = Harness.microphone(104).reads;
        harness.listen();
        harness.call("startCalibration", Harness.args("durationMs", 30000));
        // 20 s of 64 ms buffers.
        assertEquals(313, reads.get(), 2);
        Map<String, Object> started = harness.events.get(0);
        assertEquals("calibrationStarted", started.get("type"));
        assertEquals(20000L, started.get("durationMs"));
        reads.set(0);
        harness.call("startCalibration", Harness.args("durationMs", 1000));
        assertEquals(235, reads.get(), 2);

        org.robolectric.Shadows.shadowOf(Harness.app()).denyPermissions("android.permission.RECORD_AUDIO");
        assertEquals("NOT_READY", harness.call("startCalibration", null).code);
    }

    private static ArrayList<Double> levels(double... values) {
        ArrayList<Double> list = new ArrayList<>();
        for (double value : values) list.add(value);
        return list;
    }

    @Test
    public void sensitivityBandsAndThresholdBounds() {
        // Quiet and steady: high sensitivity, 7 dB headroom.
        Map<String, Object> high = SoundCalibrator.calculateCalibration(levels(-62, -61, -60, -60, -59));
        assertEquals("high", high.get("suggestedSensitivity"));
        assertEquals(-53.0, (Double) high.get("suggestedThresholdDb"), 1e-9);
        // A varied room: low sensitivity, 1.5 times the variation.
        Map<String, Object> low = SoundCalibrator.calculateCalibration(levels(-60, -55, -45, -40, -30));
        assertEquals("low", low.get("suggestedSensitivity"));
        assertEquals(24.0, (Double) low.get("variationDb"), 1e-9);
        assertEquals(-9.0, (Double) low.get("suggestedThresholdDb"), 1e-9);
        // Near the top the threshold stops at -3 dB.
        Map<String, Object> loud = SoundCalibrator.calculateCalibration(levels(-8, -8, -8));
        assertEquals(-3.0, (Double) loud.get("suggestedThresholdDb"), 1e-9);
        for (ArrayList<Double> bad : Arrays.asList(levels(), levels(-40, Double.NaN), levels(-3, -3))) {
            try {
                SoundCalibrator.calculateCalibration(bad);
                fail(bad.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void percentileInterpolatesBetweenRanks() {
        List<Double> sorted = levels(-50, -40, -30, -20);
        assertEquals(-50.0, MathUtils.percentile(sorted, 0.0), 1e-9);
        assertEquals(-35.0, MathUtils.percentile(sorted, 0.5), 1e-9);
        assertEquals(-23.0, MathUtils.percentile(sorted, 0.9), 1e-9);
        assertEquals(-20.0, MathUtils.percentile(sorted, 1.0), 1e-9);
        assertFalse(Double.isNaN(MathUtils.percentile(levels(-40), 0.9)));
    }
}
