package app.monitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.SystemClock;

import errors.Failures;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.ranges.RangesKt;

import util.MathUtils;

/**
 * Records the room for a calibration task, saves the result and answers the pending call once on
 * the store's main handler. MainActivity cancels a task by setting its cancelled flag.
 */
public final class CalibrationRunner implements Runnable {
    public final SoundCalibrator task;
    public final int kind;

    public CalibrationRunner(SoundCalibrator task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        CalibrationStore store = task.store;
        Handler handler = (Handler) store.mainHandler;
        AudioRecord record = null;
        try {
            record = MathUtils.createAudioRecord();
            task.audioRecord = record;
            int readSize = Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) / 2, 1024);
            short[] buffer = new short[readSize];
            ArrayList<Double> levels = new ArrayList<>();
            if (!task.cancelled) {
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    Failures.reportFailure("The microphone did not become active.");
                }
            }
            long deadline = SystemClock.elapsedRealtime() + task.durationMs;
            while (!task.cancelled && SystemClock.elapsedRealtime() < deadline) {
                int read = record.read(buffer, 0, readSize);
                if (task.cancelled) break;
                if (read < 0) Failures.reportFailure("The microphone stopped unexpectedly (code " + read + ").");
                if (read > 0) levels.add(levelDb(buffer, read));
            }
            if (task.cancelled) Failures.reportFailure("Room calibration was cancelled.");
            LinkedHashMap result = SoundCalibrator.calculateCalibration(levels);
            task.saveCalibration(result, System.currentTimeMillis());
            handler.post(new DeferredAction(0, task, result));
        } catch (Throwable error) {
            String message = error.getMessage();
            handler.post(new DeferredAction(1, task, message == null ? "Room calibration failed." : message));
        } finally {
            synchronized (store.lock) {
                if (store.activeCalibrator == task) store.activeCalibrator = null;
            }
            task.audioRecord = null;
            if (record != null) {
                try {
                    record.stop();
                } catch (Throwable ignored) {
                }
                record.release();
            }
        }
    }

    /** RMS level in dBFS clamped to [-100, 0], as the service measures it; an RMS of 1 or less is -100. */
    public static double levelDb(short[] buffer, int read) {
        double sumOfSquares = 0d;
        for (int i = 0; i < read; i += 1) sumOfSquares += (double) buffer[i] * buffer[i];
        double rms = Math.sqrt(sumOfSquares / read);
        return rms <= 1d ? -100d : RangesKt.coerceIn(Math.log10(rms / 32767d) * 20d, -100d, 0d);
    }
}
