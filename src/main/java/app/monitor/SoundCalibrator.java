/*
 * Holds one calibration run's inputs: the store, a duration, result and error callbacks, and a
 * volatile recorder and cancel flag that other threads can read. calculateCalibration reduces a
 * list of dB samples to noise floor, baseline, variation, a sensitivity label and a suggested
 * threshold. saveCalibration writes such a map into the store's preferences in the raw-bits form
 * that CalibrationStore.loadCalibration decodes.
 */
package app.monitor;

import android.content.SharedPreferences;
import android.media.AudioRecord;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.KeyValue;
import errors.Failures;
import kotlin.ranges.RangesKt;
import util.Maps;
import util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Derives a suggested monitoring threshold from calibration sound levels and saves the result.
 */
public final class SoundCalibrator {

    public final CalibrationStore store;

    public final long durationMs;

    public final CalibrationStatusHandler onResult;

    public final CalibrationErrorHandler onError;

    /**
     * volatile so a value written on one thread is seen on another without locking.
     */
    @Nullable
    public volatile AudioRecord audioRecord;

    public volatile boolean cancelled;

    public SoundCalibrator(
        CalibrationStore owner,
        long durationMs,
        CalibrationStatusHandler onResult,
        CalibrationErrorHandler onError
    ) {
        this.store = owner;
        this.durationMs = durationMs;
        this.onResult = onResult;
        this.onError = onError;
    }

    /** Summarises calibration sound levels in dB, or returns null when they are unusable. */
    @Nullable
    public static LinkedHashMap calculateCalibration(@NonNull ArrayList samples) {
        // An empty list or any non-finite sample calls Failures.fail and returns null.
        if (samples.isEmpty()) {
            Failures.fail("Calibration requires sound-level samples.");
            return null;
        }
        for (Object sample : samples) {
            if (!Double.isFinite(((Number) sample).doubleValue())) {
                Failures.fail("Calibration samples must be finite.");
                return null;
            }
        }
        // Sorting a copy leaves the caller's list unchanged; the percentiles read the sorted copy.
        List<Double> sorted = new ArrayList<Double>(samples);
        Collections.sort(sorted);
        // Noise floor is the 10th percentile, baseline the median.
        double noiseFloor = MathUtils.percentile(sorted, 0.10);
        double baseline = MathUtils.percentile(sorted, 0.50);
        // A median of -3 dB or louder is refused; e.g. exactly -3.0 fails because -3.0 < -3.0 is
        // false.
        if (!(baseline < -3.0)) {
            Failures.fail(
                "The room is too loud to set a safe monitoring threshold. "
                    + "Move the phone away from the sound and recalibrate."
            );
            return null;
        }
        // Spread between the 90th percentile and the noise floor, at least 1 dB; e.g. -40 minus
        // -40.5 gives 0.5, raised to 1.0.
        double variation = Math.max(1.0, MathUtils.percentile(sorted, 0.90) - noiseFloor);
        KeyValue decision;
        // E.g. baseline -45 with variation 8 matches neither extreme, so medium with headroom
        // max(10, 10) = 10; baseline -60 with variation 4 gives high with headroom 7.
        if (baseline > -35.0 || variation > 12.0) {
            decision = new KeyValue("low", Math.max(14.0, variation * 1.50));
        } else if (baseline < -55.0 && variation < 6.0) {
            decision = new KeyValue("high", 7.0);
        } else {
            decision = new KeyValue("medium", Math.max(10.0, variation * 1.25));
        }
        String sensitivity = (String) decision.key;
        double headroom = ((Number) decision.value).doubleValue();
        // The lower bound is baseline plus 6, capped at -3 so it never exceeds the upper bound
        // that coerceIn requires; e.g. baseline -5 gives 1, capped to -3.
        double maximum = baseline + 6.0;
        if (maximum > -3.0) {
            maximum = -3.0;
        }
        // Baseline -45 with headroom 10 gives -35, inside [-39, -3]; baseline -5 with low headroom
        // 14 gives 9, clamped to -3.
        double threshold = RangesKt.coerceIn(baseline + headroom, maximum, -3.0);
        return Maps.mapOf(
            new KeyValue("baselineDb", baseline),
            new KeyValue("variationDb", variation),
            new KeyValue("noiseFloorDb", noiseFloor),
            new KeyValue("suggestedThresholdDb", threshold),
            new KeyValue("suggestedSensitivity", sensitivity)
        );
    }

    public final void saveCalibration(
        @NonNull LinkedHashMap result,
        long timestampMs
    ) {
        // apply runs last, so a missing or wrongly typed value throws before anything is written.
        SharedPreferences.Editor editor = ((SharedPreferences) store.prefs).edit();
        for (String key : (List<String>) Arrays.asList(new String[]{
            "baselineDb",
            "variationDb",
            "noiseFloorDb",
            "suggestedThresholdDb"
        })) {
            Object value = result.get(key);
            Objects.requireNonNull(value);
            // Stored as raw long bits because SharedPreferences has no double type;
            // loadCalibration reverses this.
            editor.putLong(key, Double.doubleToRawLongBits((Double) value));
        }
        editor.putString(
            "suggestedSensitivity",
            Objects.requireNonNull((String) result.get("suggestedSensitivity"))
        );
        editor.putLong("timestamp", timestampMs);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
