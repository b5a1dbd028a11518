/*
 * Lets the tests record without microphone hardware: getMaxAmplitude returns one shared static
 * level, start stamps the elapsed-realtime clock, and stop turns the elapsed time into the
 * duration that the metadata shadow reports.
 */
package com.prilenia.prilenia_lite;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's recorder for the tests: it reports the given amplitude and, on stop, writes its
 * output file, which then decodes (at its own path and once renamed) to the time the device's
 * clock ran while recording, up to the maximum duration.
 * Once the clock passes that maximum, it tells its info listener, as a device's recorder does.
 */
@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder {
    /**
     * Static and volatile, so one assignment reaches every recorder on any thread; tests that
     * change it must set it back themselves.
     */
    static volatile int amplitude = 3277;
    @RealObject private MediaRecorder recorder;
    private String path;
    private long startedAt;

    @Override
    @Implementation
    protected void setOutputFile(String path) {
        // Kept because stop writes the output file to this path.
        this.path = path;
        super.setOutputFile(path);
    }

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.elapsedRealtime();
        // A maximum duration of zero or less means no limit, so no callback is scheduled.
        if (getMaxDuration() <= 0) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The recording may already have been stopped or cancelled when the delay ends; only a
            // recorder still recording reports.
            if (getState() == STATE_RECORDING && getInfoListener() != null) {
                getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }
        }, getMaxDuration());
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        long recorded = SystemClock.elapsedRealtime() - startedAt;
        // For example, 6000 ms of clock time with a 5000 ms limit gives "5000".
        String decodedMs = String.valueOf(getMaxDuration() > 0 ? Math.min(recorded, getMaxDuration()) : recorded);
        try (FileOutputStream output = new FileOutputStream(path)) {
            output.write(new byte[2048]);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        // For example, x.pending.m4a and x.m4a both decode to the same duration, so reading it
        // still works after the file is renamed.
        for (String decoded : new String[] {path, path.replace(".pending.m4a", ".m4a")}) {
            ShadowMediaMetadataRetriever.addMetadata(decoded, MediaMetadataRetriever.METADATA_KEY_DURATION, decodedMs);
        }
    }
}
