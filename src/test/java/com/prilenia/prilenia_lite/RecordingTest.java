/*
 * Checks caregiver-voice recording through the activity's calls, with RecorderShadow standing in
 * for the recorder and the metadata shadow for decoding. It covers saving and naming, deletion,
 * length and id limits, automatic stop at the length limit, preview playback, corrupted files,
 * refusals while busy, and adopting a file from older top-level storage. Setup grants only the
 * microphone permission and sets the media length to 3000 ms.
 */
package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import app.monitor.CaregiverRecordingStore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Caregiver voice: record, review and manage recordings (issue 4). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderShadow.class)
public class RecordingTest {
    private final Harness harness = new Harness();

    @Before
    public void start() {
        harness.launch();
        Harness.grant("android.permission.RECORD_AUDIO");
        // Previews last 3000 ms, so the 3500 ms idle in reviewPlaysReportsAndIsSuperseded is long
        // enough for one to complete.
        Harness.media(3000);
    }

    private List<Map<String, Object>> list() {
        return (List<Map<String, Object>>) harness.call("listCaregiverRecordings", null).value;
    }

    @Test
    public void recordsTwoVoicesListsAndDeletesOne() {
        // The name is trimmed and its inner whitespace is collapsed: " Mum\n  evening " becomes
        // "Mum evening". The default amplitude of 3277 is about a tenth of 32767, which is about
        // -20 dBFS, the peakDb expected here.
        Map<String, Object> first = harness.record(Harness.args("recordingId", "a_1", "name", " Mum\n  evening ", "maxDurationSeconds", 10), 3000).map();
        assertEquals("a_1", first.get("recordingId"));
        assertEquals("Mum evening", first.get("name"));
        assertEquals(3000L, first.get("durationMs"));
        assertEquals(-20.0, (Double) first.get("peakDb"), 0.01);
        assertEquals(false, first.get("quiet"));
        // A full-scale amplitude makes the next recording count as clipped. It is not set back
        // within this test.
        RecorderShadow.amplitude = 32767;
        harness.record(Harness.args("recordingId", "dad", "name", "Dad"), 2000);
        List<Map<String, Object>> recordings = list();
        assertEquals(2, recordings.size());
        assertEquals(true, recordings.get(1).get("clipped"));

        // The id is trimmed, so " dad " deletes "dad", and the reply gives the trimmed id.
        Map<String, Object> deleted = harness.call("deleteCaregiverRecording", Harness.args("recordingId", " dad ")).map();
        assertEquals("dad", deleted.get("recordingId"));
        assertEquals(1, list().size());
        assertFalse(new File((String) recordings.get(1).get("path")).exists());
        assertEquals(false, harness.call("getCaregiverRecording", Harness.args("recordingId", "dad")).map().get("exists"));
    }

    @Test
    public void idsAndLengthsAreChecked() {
        // An id that starts with '-' or contains a space is refused, and so is a length limit of
        // 20 s, while 10 and 5 are accepted elsewhere.
        assertEquals("INVALID_ARGUMENT", harness.call("startCaregiverRecording", Harness.args("recordingId", "-a")).code);
        assertEquals("INVALID_ARGUMENT", harness.call("startCaregiverRecording", Harness.args("recordingId", "a b")).code);
        assertEquals("INVALID_ARGUMENT", harness.call("startCaregiverRecording", Harness.args("maxDurationSeconds", 20)).code);
        // The refusals come before any recording is started.
        assertFalse(harness.activity.caregiverAudio.isRecording());
    }

    @Test
    public void theLengthLimitSavesByItselfAndTheNextStopHandsItOutOnce() {
        harness.call("startCaregiverRecording", Harness.args("recordingId", "auto", "maxDurationSeconds", 5));
        Harness.sleep(250);
        // Moves the simulated clock 6000 ms past uptime while recording, beyond the 5 s limit, so
        // stop caps the saved duration at 5000.
        android.os.SystemClock.setCurrentTimeMillis(android.os.SystemClock.uptimeMillis() + 6000);
        // Running the main looper delivers the max-duration callback, which saves the recording
        // before any stop call.
        Harness.idle(); // the recorder reports its maximum duration
        assertFalse(harness.activity.caregiverAudio.isRecording());
        Map<String, Object> saved = harness.call("stopCaregiverRecording", null).map();
        assertEquals("auto", saved.get("recordingId"));
        assertEquals(5000L, saved.get("durationMs"));
        // The automatic save is handed out once; the next stop has nothing left to return.
        assertEquals("NOT_READY", harness.call("stopCaregiverRecording", null).code);
    }

    @Test
    public void shortSilentAndCancelledRecordingsLeaveNoFile() {
        // The pending file is resolved first, so the test can check that the cancel removed it.
        File pending = harness.activity.caregiverAudio.resolveTarget("x", null).pendingFile;
        // A 100 ms recording is refused as too short.
        assertEquals("NOT_READY", harness.record(Harness.args("recordingId", "x"), 100).code);
        RecorderShadow.amplitude = 0;
        // Amplitude 0 means a silent capture, which is refused with a message.
        Harness.Reply silent = harness.record(Harness.args("recordingId", "x"), 3000);
        assertEquals("No sound was captured. Try recording again in a quiet room.", silent.message);
        RecorderShadow.amplitude = 3277;
        harness.call("startCaregiverRecording", Harness.args("recordingId", "x"));
        harness.call("cancelCaregiverRecording", null);
        assertFalse(harness.activity.caregiverAudio.isRecording());
        assertFalse(pending.exists());
        assertTrue(list().isEmpty());
    }

    @Test
    public void reviewPlaysReportsAndIsSuperseded() {
        harness.listen();
        harness.record(Harness.args("recordingId", "a_1"), 3000);
        // A gain of 3.0 is passed without an error being expected.
        harness.call("playCaregiverRecording", Harness.args("recordingId", "a_1", "gain", 3.0));
        MediaPlayer first = harness.activity.caregiverAudio.previewPlayer;
        assertTrue(first.isPlaying());
        // A new review supersedes the old player; only the current one reports.
        harness.call("playCaregiverRecording", Harness.args("recordingId", "a_1"));
        MediaPlayer second = harness.activity.caregiverAudio.previewPlayer;
        assertTrue(first != second);
        // 3500 ms covers the second 3000 ms preview. Only the current player reports completion,
        // so exactly one event is expected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertNull(harness.activity.caregiverAudio.previewPlayer);
        assertEquals(1, Collections.frequency(harness.eventTypes(), "caregiverRecordingReviewCompleted"));

        harness.call("playCaregiverRecording", Harness.args("recordingId", "a_1"));
        // A player error is reported as a playbackError event.
        shadowOf(harness.activity.caregiverAudio.previewPlayer).invokeErrorListener(1, 0);
        assertTrue(harness.eventTypes().contains("playbackError"));
        harness.call("playCaregiverRecording", Harness.args("recordingId", "a_1"));
        harness.call("stopCaregiverPlayback", null);
        assertNull(harness.activity.caregiverAudio.previewPlayer);
        // An id with no stored recording cannot be previewed.
        assertEquals("NOT_READY", harness.call("playCaregiverRecording", Harness.args("recordingId", "none")).code);
    }

    @Test
    public void corruptedRecordingsAreLeftOutAndFlagged() throws Exception {
        harness.record(Harness.args("recordingId", "good"), 3000);
        harness.record(Harness.args("recordingId", "bad"), 3000);
        String badPath = harness.activity.caregiverAudio.resolveTarget("bad", null).finalFile.getAbsolutePath();
        // The metadata retriever now throws for the final file of "bad". The recording is then
        // left out of the list and flagged as corrupted.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(badPath), new IllegalArgumentException("corrupt"));
        assertEquals(1, list().size());
        Map<String, Object> bad = harness.call("getCaregiverRecording", Harness.args("recordingId", "bad")).map();
        assertEquals(true, bad.get("corrupted"));
        assertEquals(false, bad.get("exists"));
    }

    @Test
    public void refusedWhileCalibratingOrWhileAnotherRecordingRuns() {
        // While a recording runs, a second start, a preview and a deletion are all refused.
        harness.call("startCaregiverRecording", Harness.args("recordingId", "one"));
        assertEquals("NOT_READY", harness.call("startCaregiverRecording", Harness.args("recordingId", "two")).code);
        assertEquals("NOT_READY", harness.call("playCaregiverRecording", null).code);
        assertEquals("NOT_READY", harness.call("deleteCaregiverRecording", Harness.args("recordingId", "one")).code);
        harness.call("cancelCaregiverRecording", null);
        // After the cancel, an active calibrator alone is enough to block recording and preview.
        harness.activity.calibration.activeCalibrator = new app.monitor.SoundCalibrator(harness.activity.calibration, 15000L, null, null);
        assertEquals("NOT_READY", harness.call("startCaregiverRecording", null).code);
        assertEquals("NOT_READY", harness.call("playCaregiverRecording", null).code);
    }

    @Test
    public void legacyRecordingIsAdoptedWithItsTopLevelMetadata() throws Exception {
        File storage = new File(Harness.app().getNoBackupFilesDir(), "prilenia/audio");
        storage.mkdirs();
        File legacy = new File(storage, "caregiver_voice.m4a");
        try (FileOutputStream output = new FileOutputStream(legacy)) {
            output.write(new byte[100]);
        }
        Harness.app().getSharedPreferences("prilenia_caregiver_audio", 0).edit()
            .putLong("duration_ms", 4200).putLong("peak_db", Double.doubleToRawLongBits(-40.0)).commit();
        CaregiverRecordingStore store = new CaregiverRecordingStore(Harness.app());
        Map<String, Object> info = store.getRecordingInfo(null);
        assertEquals("legacy", info.get("recordingId"));
        assertEquals("Caregiver voice", info.get("name"));
        assertEquals(4200L, info.get("durationMs"));
        assertEquals(true, info.get("quiet"));
        assertEquals(Collections.singleton("legacy"), store.getRecordingIds());
        // Adoption copies the top-level duration into a per-recording key under the "legacy" id.
        assertEquals(4200L, Harness.app().getSharedPreferences("prilenia_caregiver_audio", 0).getLong("recording.legacy.duration_ms", 0));
    }
}
