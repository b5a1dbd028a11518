package com.prilenia.prilenia_lite;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's recorder for the tests: it reports the given amplitude and, on stop, writes its
 * output file, which then decodes to the given duration (at its own path and once renamed).
 */
@Implements(MediaRecorder.class)
public class RecorderShadow extends ShadowMediaRecorder {
    static volatile int amplitude = 3277;
    static volatile String durationMs = "3000";
    static volatile MediaRecorder.OnInfoListener infoListener;
    private String path;

    @Override
    @Implementation
    protected void setOutputFile(String path) {
        this.path = path;
        super.setOutputFile(path);
    }

    @Override
    @Implementation
    protected void setOnInfoListener(MediaRecorder.OnInfoListener listener) {
        infoListener = listener;
        super.setOnInfoListener(listener);
    }

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude;
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try (FileOutputStream output = new FileOutputStream(path)) {
            output.write(new byte[2048]);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        for (String decoded : new String[] {path, path.replace(".pending.m4a", ".m4a")}) {
            ShadowMediaMetadataRetriever.addMetadata(decoded, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        }
    }
}
