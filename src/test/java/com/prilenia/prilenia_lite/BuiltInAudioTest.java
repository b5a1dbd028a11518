package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import app.monitor.BuiltInResponses;
import app.monitor.GuidedSampleAsset;
import app.monitor.GuidedTestAudio;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Built-in responses and guided test samples (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class BuiltInAudioTest {
    private final Harness harness = new Harness();

    @Before
    public void start() {
        harness.launch();
        Harness.media(2000);
    }

    @Test
    public void listsPlaysAndStopsBuiltInResponsesAndSamples() {
        List<Map<String, Object>> responses = (List<Map<String, Object>>) harness.call("listBuiltInResponses", null).value;
        assertEquals(3, responses.size());
        assertEquals(Arrays.asList("built-in-gentle-humming", "built-in-original-lullaby", "built-in-calm-ambient"),
            Arrays.asList(responses.get(0).get("id"), responses.get(1).get("id"), responses.get(2).get("id")));
        assertEquals(true, responses.get(0).get("exists"));
        assertEquals(12000L, responses.get(0).get("durationMs"));
        assertTrue(new File((String) responses.get(2).get("path")).length() > 44);

        Map<String, Object> playing = harness.call("playBuiltInResponse", Harness.args("responseId", "built-in-calm-ambient")).map();
        assertEquals(true, playing.get("playing"));
        assertEquals("calm-ambient", playing.get("sampleId"));
        assertEquals("Soft Stars ambient song", playing.get("name"));
        assertEquals(20000L, playing.get("durationMs"));
        MediaPlayer response = (MediaPlayer) harness.activity.guidedSampleAudio.player;
        assertTrue(response.isPlaying());

        // A guided sample replaces the response that plays.
        Map<String, Object> sample = harness.call("playGuidedTestSample", Harness.args("sampleId", "crying-like")).map();
        assertEquals(2000L, sample.get("durationMs"));
        assertTrue(new File(Harness.app().getCacheDir(), "prilenia/guided-test/guided-crying-like-sample.wav").isFile());
        assertTrue(harness.activity.guidedSampleAudio.player != response);
        harness.call("stopGuidedTestSample", null);
        assertNull(harness.activity.guidedSampleAudio.player);

        harness.call("playBuiltInResponse", Harness.args("responseId", "built-in-gentle-humming"));
        harness.call("stopBuiltInResponse", null);
        assertNull(harness.activity.guidedSampleAudio.player);
    }

    @Test
    public void unknownIdsAreInvalidAndPlaybackWaitsForOtherJobs() {
        assertEquals("INVALID_ARGUMENT", harness.call("playBuiltInResponse", null).code);
        assertEquals("INVALID_ARGUMENT", harness.call("playBuiltInResponse", Harness.args("responseId", "calm-ambient")).code);
        assertEquals("INVALID_ARGUMENT", harness.call("playGuidedTestSample", Harness.args("sampleId", "built-in-calm-ambient")).code);
        harness.activity.calibration.activeCalibrator = new app.monitor.SoundCalibrator(harness.activity.calibration, 15000L, null, null);
        assertEquals("NOT_READY", harness.call("playGuidedTestSample", Harness.args("sampleId", "irrelevant")).code);
        harness.activity.calibration.activeCalibrator = null;
        PrileNiaForegroundService.running = true;
        assertEquals("NOT_READY", harness.call("playBuiltInResponse", Harness.args("responseId", "built-in-calm-ambient")).code);
        PrileNiaForegroundService.running = false;
    }

    @Test
    public void onlyTheCopiedFileOfItsOwnIdIsABuiltInResponse() throws Exception {
        File noBackup = Harness.app().getNoBackupFilesDir();
        harness.call("listBuiltInResponses", null);
        File dir = new File(noBackup, "prilenia/built-in-responses");
        File ambient = new File(dir, "calm-ambient.wav");
        assertTrue(BuiltInResponses.isBuiltInResponseFile(noBackup, ambient, "built-in-calm-ambient"));
        assertTrue(BuiltInResponses.isBuiltInResponseFile(noBackup, new File(dir, "../built-in-responses/calm-ambient.wav"), "built-in-calm-ambient"));
        assertFalse(BuiltInResponses.isBuiltInResponseFile(noBackup, ambient, "built-in-gentle-humming"));
        assertFalse(BuiltInResponses.isBuiltInResponseFile(noBackup, new File(noBackup, "prilenia/audio/calm-ambient.wav"), "built-in-calm-ambient"));
    }

    @Test
    public void aCopyReplacesTheOldFileAndLeavesNoPendingFile() throws Exception {
        GuidedTestAudio audio = new GuidedTestAudio(Harness.app());
        GuidedSampleAsset asset = (GuidedSampleAsset) BuiltInResponses.byId.get("irrelevant");
        File dir = new File(Harness.app().getCacheDir(), "copies");
        dir.mkdirs();
        try (FileOutputStream stale = new FileOutputStream(new File(dir, asset.fileName))) {
            stale.write(new byte[3]);
        }
        new File(dir, asset.fileName + ".pending").createNewFile();
        File copied = audio.copyAsset(asset, dir);
        assertEquals(new File(dir, asset.fileName).getCanonicalFile(), copied);
        assertEquals(8044, copied.length());
        assertFalse(new File(dir, asset.fileName + ".pending").exists());
    }
}
