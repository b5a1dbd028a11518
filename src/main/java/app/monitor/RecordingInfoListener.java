/*
 * Reacts to MediaRecorder's maximum-duration notice by finishing the current caregiver recording
 * through CaregiverRecordingStore. Any failure is logged to NativeEventLog as a recordingError
 * event.
 */
package app.monitor;

import android.media.MediaRecorder;

import core.Failure;

import java.util.Collections;

public final class RecordingInfoListener implements MediaRecorder.OnInfoListener {

    public final CaregiverRecordingStore controller;

    public RecordingInfoListener(CaregiverRecordingStore controller, MediaRecorder recorder) {

        this.controller = controller;

    }

    @Override
    public void onInfo(MediaRecorder activeRecorder, int what, int extra) {

        if (what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) return;

        boolean isCurrentRecorder;

        // The identity check runs under the store's lock, so a notice from a recorder that has
        // already been replaced is ignored.
        synchronized (controller) {

            isCurrentRecorder = controller.recorder == activeRecorder;

        }

        if (!isCurrentRecorder) return;

        Object result;

        // Any throwable is wrapped as a Failure so that it is reported below.
        try {

            // Called after the lock is released, so checking the recorder and finishing the
            // recording are two separate steps.
            result = controller.finishRecording(true);

        } catch (Throwable t) {

            result = new Failure(t);

        }

        Throwable error = Failure.exceptionOrNull(result);

        if (error != null) {

            // A null exception message is replaced by a fixed text before logging.
            String message = error.getMessage();

            NativeEventLog.recordEvent(

                    "recordingError",

                    message == null ? "The caregiver recording could not be saved." : message,

                    Collections.EMPTY_MAP

            );

        }

    }

}
