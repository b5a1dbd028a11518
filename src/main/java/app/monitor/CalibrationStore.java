/*
 * Built from a context, the store opens a private preference file, a single-thread executor, a
 * main-looper handler and a lock; loadCalibration reads saved levels from the preferences, and
 * isCalibrating checks activeCalibrator under the lock. Built from an activity, the same fields
 * hold empty hash sets, and onActivityResult reads the executor field as the set of
 * text-processing listeners. Each method casts these fields to the types one constructor puts
 * there, so call it only on an object built by that constructor.
 */
package app.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import channels.PlatformMessenger;
import core.KeyValue;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;
import textprocessing.ProcessTextHandler;
import util.Maps;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Keeps saved calibration levels and their timestamp. When created for an activity, the same
 * fields hold listener sets instead.
 */
public final class CalibrationStore {

    /**
     * SharedPreferences in the context form and a HashSet in the activity form; typed Object so
     * both fit.
     */
    public final Object prefs;

    /**
     * In the activity form this is the listener set that onActivityResult walks.
     */
    public final Object executor;

    public final Object mainHandler;

    public final Object lock;

    /**
     * A non-null value means a calibration is in progress; isCalibrating reads it under lock.
     */
    public Object activeCalibrator;

    public final Context appContext;

    public CalibrationStore(Context context) {
        // The application context is kept, not the passed one, so the store does not hold on to a
        // shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("prilenia_calibration", Context.MODE_PRIVATE);
        // One worker thread, so submitted tasks run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        // Lets background work post results back to the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.lock = new Object();
    }

    public CalibrationStore(Activity activity, androidx.lifecycle.Lifecycle lifecycle) {
        prefs = new HashSet<>();
        executor = new HashSet<>();
        mainHandler = new HashSet<>();
        lock = new HashSet<>();
        new HashSet<>();
        activeCalibrator = new HashSet<>();
        this.appContext = activity;
        new HiddenLifecycleReference(lifecycle);
    }

    /** Formats epoch milliseconds as an ISO-8601 UTC timestamp. */
    public static String formatTimestamp(long timestampMs) {
        // A new formatter per call, because SimpleDateFormat instances are not thread-safe; e.g. 0
        // formats as 1970-01-01T00:00:00.000Z.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without UTC the literal Z suffix would be attached to local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestampMs));
    }

    public boolean isCalibrating() {
        synchronized (lock) {
            return activeCalibrator != null;
        }
    }

    /** Hands processed text to every listener waiting on this request code. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // Iterates over a copy so the set may change during the callbacks without a
        // ConcurrentModificationException.
        for (Object listener : new HashSet<>((HashSet) executor)) {
            HashMap pending = ((ProcessTextHandler) listener).pendingResults;
            if (pending.containsKey(requestCode)) {
                // -1 is Activity.RESULT_OK; any other result code delivers null to the listener.
                String text = resultCode == -1
                    ? data.getStringExtra("android.intent.extra.PROCESS_TEXT")
                    : null;
                ((PlatformMessenger) pending.remove(Integer.valueOf(requestCode))).success(text);
                handled = true;
            }
        }
        return handled;
    }

    public Map loadCalibration() {
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        // The baselineDb key alone decides whether a calibration exists; without it the result is
        // a one-entry map.
        if (!prefs.contains("baselineDb")) {
            return Collections.singletonMap("exists", Boolean.FALSE);
        }
        long timestamp = prefs.getLong("timestamp", 0L);
        // A missing or non-positive timestamp gives a null calibratedAt.
        String calibratedAt = timestamp > 0L ? formatTimestamp(timestamp) : null;
        return Maps.mapOf(
            new KeyValue("exists", Boolean.TRUE),
            new KeyValue("baselineDb", Double.longBitsToDouble(prefs.getLong("baselineDb", 0L))),
            new KeyValue("variationDb", Double.longBitsToDouble(prefs.getLong("variationDb", 0L))),
            new KeyValue("noiseFloorDb", Double.longBitsToDouble(prefs.getLong("noiseFloorDb", 0L))),
            new KeyValue(
                "suggestedThresholdDb",
                Double.longBitsToDouble(prefs.getLong("suggestedThresholdDb", 0L))
            ),
            new KeyValue("suggestedSensitivity", prefs.getString("suggestedSensitivity", "medium")),
            new KeyValue("timestamp", timestamp),
            new KeyValue("calibratedAt", calibratedAt)
        );
    }
}
