/*
 * Checks the getHealth readiness report and purgePrivateData through Harness. Every test starts
 * from a reset process with 3000 ms media and a speaker volume of 10. makeReady builds a ready
 * state by granting permissions, recording caregiver clip "mum" and calibrating. Reports are maps
 * in which blockingIssues and warnings are ordered lists compared by equals, so their order
 * matters. Write and delete failures are forced by turning a preferences file path into a
 * non-empty folder.
 */
package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** Readiness report and private-data purge (issue 7). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderShadow.class)
public class HealthAndPurgeTest {
    /**
     * JUnit creates a new test instance, and so a new Harness, for every test.
     */
    private final Harness harness = new Harness();

    @Before
    public void start() {
        harness.launch();
        Harness.media(3000);
        // The device's speaker volume: 10 of 15.
        Harness.app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
    }

    /**
     * map() is null if getHealth answered with an error instead of a report.
     */
    private Map<String, Object> health() {
        return harness.call("getHealth", null).map();
    }

    /**
     * Grants the two permissions the fresh report lists as blocking, records three seconds as
     * "mum", then installs a microphone at amplitude 104 before calibration reads it.
     */
    private void makeReady() {
        Harness.grant("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        harness.record(Harness.args("recordingId", "mum"), 3000);
        Harness.microphone(104);
        harness.call("startCalibration", null);
    }

    @Test
    public void freshInstallIsNotReadyAndBecomesReady() {
        Map<String, Object> fresh = health();
        assertEquals(false, fresh.get("ready"));
        assertEquals(Arrays.asList("microphonePermission", "notificationPermission", "caregiverRecording", "audioPlaybackUnavailable"),
            fresh.get("blockingIssues"));
        assertEquals(Arrays.asList("batteryOptimization", "missingCalibration"), fresh.get("warnings"));
        makeReady();
        Map<String, Object> ready = health();
        assertEquals(Collections.emptyList(), ready.get("blockingIssues"));
        assertEquals(true, ready.get("ready"));
        assertEquals(true, ready.get("audioPlaybackReady"));
        assertEquals(1, ((List<?>) ready.get("recordings")).size());
        // No monitoring has run since the reset, so heartbeatAgeMs is -1.
        assertEquals(-1L, ready.get("heartbeatAgeMs"));
    }

    @Test
    public void warningsFollowBatteryVolumeRoutesAndCalibrationAge() {
        makeReady();
        // Ignoring battery optimisation removes the batteryOptimization warning. Calibration was
        // just made, so no warnings remain.
        shadowOf(Harness.app().getSystemService(android.os.PowerManager.class))
            .setIgnoringBatteryOptimizations("com.prilenia.prilenia_lite", true);
        assertEquals(Collections.emptyList(), health().get("warnings"));

        // A level of 7 on a scale of 50 gives 7*100/50 = 14, the batteryPercent checked below.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 7).putExtra("scale", 50);
        Harness.app().sendStickyBroadcast(battery);
        AudioManager audio = Harness.app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        shadowOf(audio).setOutputDevices(Collections.singletonList(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        // Backdates calibration by 31 days to trigger oldCalibration. commit writes synchronously,
        // before health is read.
        Harness.app().getSharedPreferences("prilenia_calibration", Context.MODE_PRIVATE).edit()
            .putLong("timestamp", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).commit();
        Map<String, Object> report = health();
        assertEquals(14, report.get("batteryPercent"));
        assertEquals(Arrays.asList("lowBattery", "lowSpeakerVolume", "bluetoothAudioConnected", "oldCalibration"),
            report.get("warnings"));
        // The four warnings do not block: ready stays true.
        assertEquals(true, report.get("ready"));

        // Replacing the Bluetooth output with wired headphones produces externalAudioConnected
        // instead.
        shadowOf(audio).setOutputDevices(Collections.singletonList(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
        assertTrue(((List<?>) health().get("warnings")).contains("externalAudioConnected"));
    }

    @Test
    public void aStaleHeartbeatBlocksWhileTheMicrophoneIsActive() {
        makeReady();
        // The fields are set directly to look like live monitoring: a 6000 ms old heartbeat
        // blocks, while a 1000 ms one does not.
        PrileNiaForegroundService.monitoringActive = true;
        PrileNiaForegroundService.lastActivityTime = System.currentTimeMillis() - 6000;
        Map<String, Object> report = health();
        assertEquals(Collections.singletonList("monitoringHeartbeatStale"), report.get("blockingIssues"));
        assertTrue((Long) report.get("heartbeatAgeMs") >= 6000);
        PrileNiaForegroundService.lastActivityTime = System.currentTimeMillis() - 1000;
        assertEquals(true, health().get("ready"));
    }

    @Test
    public void purgeDeletesEverythingAndTheAppKeepsWorking() {
        makeReady();
        // Lists built-in responses before the purge; the check on prilenia/built-in-responses
        // below then shows purge removed their folder.
        harness.call("listBuiltInResponses", null);
        harness.call("stopMonitoring", null);
        // While the service reports running, purge refuses with NOT_READY. The flag is put back
        // before the real purge.
        PrileNiaForegroundService.running = true;
        assertEquals("NOT_READY", harness.call("purgePrivateData", null).code);
        PrileNiaForegroundService.running = false;

        Map<String, Object> purged = harness.call("purgePrivateData", null).map();
        assertEquals(true, purged.get("succeeded"));
        // The reply names 4 preference namespaces and 3 private paths that were cleared.
        assertEquals(4, ((List<?>) purged.get("preferenceNamespaces")).size());
        assertEquals(3, ((List<?>) purged.get("privatePaths")).size());
        assertFalse(new File(Harness.app().getNoBackupFilesDir(), "prilenia/built-in-responses").exists());
        assertTrue(((List<?>) harness.call("listCaregiverRecordings", null).value).isEmpty());
        assertEquals(false, harness.call("getCalibration", null).map().get("exists"));
        assertTrue(((List<?>) harness.call("getPendingEvents", null).value).isEmpty());
        // After the purge a new recording under the same id succeeds, so the app still works.
        assertEquals("mum", harness.record(Harness.args("recordingId", "mum"), 3000).map().get("recordingId"));
    }

    @Test
    public void aFailedClearOfTheServiceStateIsReported() throws Exception {
        // With a backup beside it, a preferences file that is a non-empty folder cannot be written.
        File prefs = new File(Harness.app().getDataDir(), "shared_prefs/prilenia_native_service.xml");
        File backup = new File(prefs.getPath() + ".bak");
        new File(prefs, "stuck").mkdirs();
        backup.createNewFile();
        // stopMonitoring tries to save service state while the file cannot be written. The files
        // are removed before health is read, so the report reflects that earlier failure rather
        // than the present files.
        harness.call("stopMonitoring", null);
        new File(prefs, "stuck").delete();
        prefs.delete();
        backup.delete();
        assertEquals(false, health().get("serviceStatePersistenceAvailable"));
    }

    @Test
    public void purgeReportsWhatCouldNotBeDeleted() throws Exception {
        // A preferences file that is a non-empty folder cannot be deleted.
        File prefs = new File(Harness.app().getDataDir(), "shared_prefs/prilenia_calibration.xml");
        prefs.mkdirs();
        new File(prefs, "stuck").createNewFile();
        Map<String, Object> purged = harness.call("purgePrivateData", null).map();
        // One undeletable namespace makes succeeded false, and failures names exactly that target.
        assertEquals(false, purged.get("succeeded"));
        List<Map<String, Object>> failures = (List<Map<String, Object>>) purged.get("failures");
        assertEquals(1, failures.size());
        assertEquals("prilenia_calibration", failures.get(0).get("target"));
    }
}
