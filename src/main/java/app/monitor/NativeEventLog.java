/*
 * Keeps process-wide monitoring status and a bounded queue of event maps, all guarded by one
 * static lock. recordEvent builds each event with an id and timestamp. It then either hands the
 * event to the registered EventSink through the main-thread handler or, while no sink is set,
 * buffers it and rewrites the whole buffer to private SharedPreferences as a JSON array. init has
 * to run with a context before anything is written; it merges stored events with those buffered
 * earlier. setState updates the status fields and records a stateChanged event, and snapshotStatus
 * reads them together with the foreground service's static fields. drainPendingEvents hands the
 * buffer over and clears the stored copy.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import core.KeyValue;

import events.EventSink;

import kotlin.collections.CollectionsKt;

import util.Maps;

public final class NativeEventLog {
    private static final String PREFERENCES_NAME =
        "prilenia_native_events";
    private static final String PENDING_EVENTS_KEY =
        "pending_events_json";
    /**
     * Cap on buffered events, in memory and in storage; when it is exceeded, the oldest entries
     * are dropped first.
     */
    private static final int MAX_PENDING_EVENTS = 100;

    /**
     * Guards pendingEvents and the status fields; every shown caller of savePendingEvents holds
     * it, since saving iterates the queue.
     */
    public static final Object lock = new Object();
    /**
     * Bound to the main looper, so anything posted to it runs on the main thread.
     */
    public static final Handler mainHandler = new Handler(
        Looper.getMainLooper()
    );

    /**
     * Set once by init; while it is null, loading returns nothing and saving writes nothing.
     */
    public static Context appContext;
    public static EventSink eventSink;
    /**
     * FIFO of event maps waiting for a sink, oldest at the head; every trim brings it back to at
     * most MAX_PENDING_EVENTS.
     */
    public static final ArrayDeque pendingEvents = new ArrayDeque<>();

    /**
     * Outcome of the last save or failed load: false after a failed write, a failed read, or a
     * save before init while events are buffered.
     */
    public static boolean persistenceAvailable = true;

    /**
     * Status fields that snapshotStatus reports and setState writes; setState only ever sets
     * currentDb to null.
     */
    public static String state = "stopped";
    public static String message = "Monitoring is stopped.";
    public static boolean serviceActive = false;
    public static boolean microphoneActive = false;
    /**
     * Elapsed-realtime start of the current run, used for durations because it is unaffected by
     * wall-clock changes; startedWallMillis is the matching wall time reported to callers.
     */
    public static long startedElapsedMillis = 0L;
    public static long startedWallMillis = 0L;
    public static long lastDurationMillis = 0L;
    public static Double currentDb = null;

    public static void init(Context context) {
        synchronized (lock) {
            // Runs only once: a later call returns without touching the buffer, even if it passes
            // a different context.
            if (appContext != null) {
                return;
            }

            appContext = context.getApplicationContext();
            // Persisted events go first, events recorded before init follow.
            final Iterable memoryEvents =
                CollectionsKt.toList(pendingEvents);
            // The in-memory events are copied out before clearing, so they can be appended after
            // the stored ones.
            pendingEvents.clear();
            final List persistedEvents =
                loadPendingEvents();
            for (Object event : persistedEvents) {
                pendingEvents.addLast(event);
            }
            for (Object event : memoryEvents) {
                pendingEvents.addLast(event);
            }

            // Trimming from the head drops the oldest stored events first: 80 stored plus 30
            // buffered gives 110, so the first 10 stored ones go.
            while (pendingEvents.size() > MAX_PENDING_EVENTS) {
                pendingEvents.removeFirst();
            }

            // Writes the merged queue back so storage matches memory, and refreshes
            // persistenceAvailable.
            savePendingEvents();
        }
    }

    /**
     * Builds a new map of the status under the lock; the duration is live while a run is active
     * and otherwise the length frozen at the last stop.
     */
    public static LinkedHashMap snapshotStatus() {
        synchronized (lock) {
            // Started at elapsed 10000 and now at 25000 gives 15000 while active; after a stop,
            // lastDurationMillis is reported instead.
            final long durationMillis = serviceActive
                && startedElapsedMillis > 0L
                ? SystemClock.elapsedRealtime() - startedElapsedMillis
                : lastDurationMillis;

            return Maps.mapOf(
                new KeyValue[]{
                    new KeyValue("state", state),
                    new KeyValue("message", message),
                    new KeyValue("serviceActive", serviceActive),
                    new KeyValue("microphoneActive", microphoneActive),
                    new KeyValue("startedAtMillis", startedWallMillis),
                    new KeyValue(
                        "wasInterrupted",
                        Objects.equals(state, "interrupted")
                    ),
                    new KeyValue("durationMs", durationMillis),
                    new KeyValue("currentDb", currentDb),
                    new KeyValue(
                        "eventPersistenceAvailable",
                        persistenceAvailable
                    ),
                    new KeyValue(
                        "playbackActive",
                        PrileNiaForegroundService.responsePlaying
                    ),
                    new KeyValue(
                        "monitoringPhase",
                        PrileNiaForegroundService.monitoringState
                    ),
                    new KeyValue(
                        "heartbeatAtMillis",
                        PrileNiaForegroundService.lastActivityTime
                    ),
                    new KeyValue(
                        "lastAudioSampleAtMillis",
                        PrileNiaForegroundService.lastSoundTime
                    ),
                    new KeyValue(
                        "inputRouteType",
                        PrileNiaForegroundService.inputDeviceType
                    ),
                    new KeyValue(
                        "playbackRouteType",
                        PrileNiaForegroundService.outputDeviceType
                    ),
                    new KeyValue(
                        "caregiverCheckRecommended",
                        PrileNiaForegroundService.caregiverCheckPending
                    ),
                    new KeyValue(
                        "activeResponseIndex",
                        PrileNiaForegroundService.responseIndex
                    ),
                    new KeyValue(
                        "activeResponseRecordingId",
                        PrileNiaForegroundService.responseId
                    ),
                    new KeyValue(
                        "activeResponseName",
                        PrileNiaForegroundService.responseName
                    ),
                    new KeyValue(
                        "activeResponsePath",
                        PrileNiaForegroundService.responsePath
                    )
                }
            );
        }
    }

    public static void recordEvent(
        String type,
        String description,
        Map values
    ) {
        // Each event gets a random UUID id, a wall-clock timestamp in milliseconds and isDemo
        // false.
        final Map event = Maps.mapOf(
            new KeyValue[]{
                new KeyValue("id", UUID.randomUUID().toString()),
                new KeyValue("timestamp", System.currentTimeMillis()),
                new KeyValue("type", type),
                new KeyValue("description", description),
                new KeyValue("isDemo", false)
            }
        );
        // Caller values are added after the base fields, so a key such as type or timestamp in
        // values replaces the generated one.
        event.putAll(values);

        final EventSink sink;
        synchronized (lock) {
            // The sink is read under the lock but used only after the lock is released.
            sink = eventSink;
            // Without a sink, events are buffered and the oldest are dropped beyond the limit.
            if (sink == null) {
                // Uses >= because the new event is added next: with 100 queued, one is dropped so
                // the size stays 100.
                while (pendingEvents.size() >= MAX_PENDING_EVENTS) {
                    pendingEvents.removeFirst();
                }
                pendingEvents.addLast(event);
                // Each buffered event triggers a full rewrite of the stored array; before init
                // this only sets persistenceAvailable, which turns false.
                savePendingEvents();
                return;
            }
        }

        // Delivery is wrapped in a DeferredAction and posted to the main thread, so it runs after
        // this method returns and outside the lock.
        mainHandler.post(
            new DeferredAction(5, sink, event)
        );
    }

    public static void setState(
        String newState,
        String newMessage,
        boolean service,
        boolean microphone
    ) {
        final long durationMillis;
        synchronized (lock) {
            // Only a change from inactive to active restarts the clock; repeated calls with
            // service true keep the original start.
            if (service && !serviceActive) {
                startedElapsedMillis = SystemClock.elapsedRealtime();
                startedWallMillis = System.currentTimeMillis();
                lastDurationMillis = 0L;
            }
            // A change from active to inactive freezes the run length: started at 10000 and
            // stopped at 70000 gives 60000.
            if (!service && serviceActive && startedElapsedMillis > 0L) {
                lastDurationMillis = SystemClock.elapsedRealtime()
                    - startedElapsedMillis;
            }
            state = newState;
            message = newMessage;
            serviceActive = service;
            microphoneActive = microphone;
            // Turning the microphone off clears the level, so snapshots show null rather than an
            // old reading.
            if (!microphone) {
                currentDb = null;
            }
            // Same rule as snapshotStatus, computed after the update so that a stop reports the
            // frozen length.
            durationMillis = service && startedElapsedMillis > 0L
                ? SystemClock.elapsedRealtime() - startedElapsedMillis
                : lastDurationMillis;
        }

        // Called after the lock is released; recordEvent takes the lock itself.
        recordEvent(
            "stateChanged",
            newMessage,
            Maps.readOnlyMapOf(
                new KeyValue[]{
                    new KeyValue("kind", "state"),
                    new KeyValue("state", newState),
                    new KeyValue("message", newMessage),
                    new KeyValue("serviceActive", service),
                    new KeyValue("microphoneActive", microphone),
                    new KeyValue(
                        "startedAtMillis",
                        startedWallMillis
                    ),
                    new KeyValue(
                        "wasInterrupted",
                        newState.equals("interrupted")
                    ),
                    new KeyValue("durationMs", durationMillis)
                }
            )
        );
    }

    /**
     * Hands over every buffered event, oldest first, as an unmodifiable list and empties the
     * queue.
     */
    public static List drainPendingEvents() {
        synchronized (lock) {
            final List events = new ArrayList<>();
            while (!pendingEvents.isEmpty()) {
                events.add(pendingEvents.removeFirst());
            }
            final List snapshot =
                Collections.unmodifiableList(events);
            // Saving the now-empty queue clears the stored copy, so the drained events are not
            // loaded from storage again.
            savePendingEvents();
            return snapshot;
        }
    }

    /**
     * Reads the stored JSON array back into maps; returns an empty list when there is no context
     * or nothing is stored.
     */
    public static List loadPendingEvents() {
        if (appContext == null) return Collections.emptyList();
        try {
            final SharedPreferences preferences =
                appContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                );
            final String encoded =
                preferences.getString(
                    PENDING_EVENTS_KEY,
                    null
                );
            if (encoded == null) return Collections.emptyList();
            final JSONArray stored = new JSONArray(encoded);
            final List events = new ArrayList<>();
            for (
                int index = 0;
                index < stored.length();
                index++
            ) {
                final Object item = stored.opt(index);
                // Entries that are not JSON objects are skipped.
                if (item instanceof JSONObject) {
                    events.add(
                        jsonToMap(
                            (JSONObject) item
                        )
                    );
                }
            }
            return Collections.unmodifiableList(events);
        } catch (Throwable error) {
            // Any failure, such as stored text that is not a JSON array, marks persistence
            // unavailable and yields no events.
            persistenceAvailable = false;
            return Collections.emptyList();
        }
    }

    /**
     * Serializes the whole queue and writes it with a synchronous commit; the result becomes the
     * new availability flag.
     */
    public static boolean savePendingEvents() {
        if (appContext == null) {
            // Nothing is written without a context, so storage counts as available only while
            // nothing is buffered.
            persistenceAvailable = pendingEvents.isEmpty();
            return persistenceAvailable;
        }
        boolean saved;
        try {
            final JSONArray stored = new JSONArray();
            for (Object event : pendingEvents) {
                stored.put(new JSONObject((Map) event));
            }
            // commit blocks until the write finishes and reports whether it succeeded.
            saved = appContext
                .getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                )
                .edit()
                .putString(
                    PENDING_EVENTS_KEY,
                    stored.toString()
                )
                .commit();
        } catch (Throwable error) {
            // Any serialization or storage error counts as a failed save.
            saved = false;
        }
        persistenceAvailable = saved;
        return saved;
    }

    /**
     * Converts a JSON object into a LinkedHashMap, keeping the order in which the object yields
     * its keys and converting each value recursively.
     */
    public static LinkedHashMap jsonToMap(
        JSONObject object
    ) {
        final LinkedHashMap result = new LinkedHashMap();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            result.put(
                key,
                jsonToValue(object.opt(key))
            );
        }
        return result;
    }

    /**
     * JSON null becomes Java null, nested objects become maps and arrays become unmodifiable
     * lists; strings, numbers and booleans pass through as the parser produced them.
     */
    public static Object jsonToValue(Object value) {
        if (value == null || value.equals(JSONObject.NULL)) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final List result = new ArrayList<>();
            final JSONArray array = (JSONArray) value;
            for (
                int index = 0;
                index < array.length();
                index++
            ) {
                result.add(
                    jsonToValue(array.opt(index))
                );
            }
            return Collections.unmodifiableList(result);
        }
        return value;
    }

}
