package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide event buffer and service status. The buffer and status fields are read and written
 * under lock.
 */
public final class NativeEventLog {
    private static final String PREFERENCES_NAME =
        "prilenia_native_events";
    private static final String PENDING_EVENTS_KEY =
        "pending_events_json";
    /**
     * The cap applies both to the in-memory buffer and to the persisted copy.
     */
    private static final int MAX_PENDING_EVENTS = 100;

    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(
        Looper.getMainLooper()
    );

    public static Context appContext;
    public static o0.f_2 eventSink;
    public static final ArrayDeque pendingEvents = new ArrayDeque<>();

    public static boolean persistenceAvailable = true;

    public static String state = "stopped";
    public static String message = "Monitoring is stopped.";
    public static boolean serviceActive = false;
    public static boolean microphoneActive = false;
    public static long startedElapsedMillis = 0L;
    public static long startedWallMillis = 0L;
    public static long lastDurationMillis = 0L;
    public static Double currentDb = null;

    /**
     * Only the first call takes effect. The application context is kept so no shorter-lived
     * context is held.
     */
    public static void init(Context context) {
        synchronized (lock) {
            if (appContext != null) {
                return;
            }

            appContext = context.getApplicationContext();
            // Persisted events go first, events recorded before init follow.
            final Iterable memoryEvents =
                kotlin.collections.a_2.n(pendingEvents);
            pendingEvents.clear();
            final List persistedEvents =
                loadPendingEvents();
            for (Object event : persistedEvents) {
                pendingEvents.addLast(event);
            }
            for (Object event : memoryEvents) {
                pendingEvents.addLast(event);
            }

            // Trimming drops from the front, so older persisted events go before events recorded
            // in memory.
            while (pendingEvents.size() > MAX_PENDING_EVENTS) {
                pendingEvents.removeFirst();
            }

            // Rewrites the store so it matches the merged and trimmed buffer.
            savePendingEvents();
        }
    }

    public static LinkedHashMap snapshotStatus() {
        synchronized (lock) {
            // While the service is active the duration is live. Otherwise it is the duration of
            // the last run.
            final long durationMillis = serviceActive
                && startedElapsedMillis > 0L
                ? SystemClock.elapsedRealtime() - startedElapsedMillis
                : lastDurationMillis;

            return v0.q_2.j(
                new u0.b_2[]{
                    new u0.b_2("state", state),
                    new u0.b_2("message", message),
                    new u0.b_2("serviceActive", serviceActive),
                    new u0.b_2("microphoneActive", microphoneActive),
                    new u0.b_2("startedAtMillis", startedWallMillis),
                    new u0.b_2(
                        "wasInterrupted",
                        Objects.equals(state, "interrupted")
                    ),
                    new u0.b_2("durationMs", durationMillis),
                    new u0.b_2("currentDb", currentDb),
                    new u0.b_2(
                        "eventPersistenceAvailable",
                        persistenceAvailable
                    ),
                    new u0.b_2(
                        "playbackActive",
                        PrileNiaForegroundService.responsePlaying
                    ),
                    new u0.b_2(
                        "monitoringPhase",
                        PrileNiaForegroundService.monitoringState
                    ),
                    new u0.b_2(
                        "heartbeatAtMillis",
                        PrileNiaForegroundService.lastActivityTime
                    ),
                    new u0.b_2(
                        "lastAudioSampleAtMillis",
                        PrileNiaForegroundService.lastSoundTime
                    ),
                    new u0.b_2(
                        "inputRouteType",
                        PrileNiaForegroundService.inputDeviceType
                    ),
                    new u0.b_2(
                        "playbackRouteType",
                        PrileNiaForegroundService.outputDeviceType
                    ),
                    new u0.b_2(
                        "caregiverCheckRecommended",
                        PrileNiaForegroundService.caregiverCheckPending
                    ),
                    new u0.b_2(
                        "activeResponseIndex",
                        PrileNiaForegroundService.responseIndex
                    ),
                    new u0.b_2(
                        "activeResponseRecordingId",
                        PrileNiaForegroundService.responseId
                    ),
                    new u0.b_2(
                        "activeResponseName",
                        PrileNiaForegroundService.responseName
                    ),
                    new u0.b_2(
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
        final Map event = v0.q_2.j(
            new u0.b_2[]{
                new u0.b_2("id", UUID.randomUUID().toString()),
                new u0.b_2("timestamp", System.currentTimeMillis()),
                new u0.b_2("type", type),
                new u0.b_2("description", description),
                new u0.b_2("isDemo", false)
            }
        );
        // The caller's values are added last, so keys such as "id" or "type" in values replace the
        // generated ones.
        event.putAll(values);

        final o0.f_2 sink;
        synchronized (lock) {
            sink = eventSink;
            // Without a sink, events are buffered and the oldest are dropped beyond the limit.
            if (sink == null) {
                // Uses >= so the size is at most 100 after the add. Each buffered event rewrites
                // the whole store.
                while (pendingEvents.size() >= MAX_PENDING_EVENTS) {
                    pendingEvents.removeFirst();
                }
                pendingEvents.addLast(event);
                savePendingEvents();
                return;
            }
        }

        // The sink is read under the lock but called on the main thread, outside it.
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
            // Start times are recorded only on the inactive-to-active transition. Repeated active
            // calls keep the original start.
            if (service && !serviceActive) {
                startedElapsedMillis = SystemClock.elapsedRealtime();
                startedWallMillis = System.currentTimeMillis();
                lastDurationMillis = 0L;
            }
            // The duration is frozen on the active-to-inactive transition.
            if (!service && serviceActive && startedElapsedMillis > 0L) {
                lastDurationMillis = SystemClock.elapsedRealtime()
                    - startedElapsedMillis;
            }
            state = newState;
            message = newMessage;
            serviceActive = service;
            microphoneActive = microphone;
            if (!microphone) {
                currentDb = null;
            }
            durationMillis = service && startedElapsedMillis > 0L
                ? SystemClock.elapsedRealtime() - startedElapsedMillis
                : lastDurationMillis;
        }

        // Recorded after the lock is released. recordEvent takes the lock itself.
        recordEvent(
            "stateChanged",
            newMessage,
            v0.q_2.l(
                new u0.b_2[]{
                    new u0.b_2("kind", "state"),
                    new u0.b_2("state", newState),
                    new u0.b_2("message", newMessage),
                    new u0.b_2("serviceActive", service),
                    new u0.b_2("microphoneActive", microphone),
                    new u0.b_2(
                        "startedAtMillis",
                        startedWallMillis
                    ),
                    new u0.b_2(
                        "wasInterrupted",
                        newState.equals("interrupted")
                    ),
                    new u0.b_2("durationMs", durationMillis)
                }
            )
        );
    }

    public static w0.c_2 drainPendingEvents() {
        synchronized (lock) {
            final w0.c_2 events = v0.b_2.d();
            while (!pendingEvents.isEmpty()) {
                events.add(pendingEvents.removeFirst());
            }
            final w0.c_2 snapshot =
                v0.b_2.b(events);
            // Persists the now-empty buffer so drained events are not delivered again after a
            // restart.
            savePendingEvents();
            return snapshot;
        }
    }

    public static List loadPendingEvents() {
        // Called from init under the lock. Non-object entries are skipped, and any failure marks
        // persistence unavailable and yields nothing.
        if (appContext == null) return v0.n_2.b;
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
            if (encoded == null) return v0.n_2.b;
            final JSONArray stored = new JSONArray(encoded);
            final w0.c_2 events = v0.b_2.d();
            for (
                int index = 0;
                index < stored.length();
                index++
            ) {
                final Object item = stored.opt(index);
                if (item instanceof JSONObject) {
                    events.add(
                        jsonToMap(
                            (JSONObject) item
                        )
                    );
                }
            }
            return v0.b_2.b(events);
        } catch (Throwable error) {
            persistenceAvailable = false;
            return v0.n_2.b;
        }
    }

    public static boolean savePendingEvents() {
        if (appContext == null) {
            // Without a context nothing can be written, so persistence counts as available only
            // while the buffer is empty.
            persistenceAvailable = pendingEvents.isEmpty();
            return persistenceAvailable;
        }
        boolean saved;
        try {
            final JSONArray stored = new JSONArray();
            for (Object event : pendingEvents) {
                // Every buffered event must be a Map. One that cannot be converted fails the whole
                // save.
                stored.put(new JSONObject((Map) event));
            }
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
            saved = false;
        }
        persistenceAvailable = saved;
        return saved;
    }

    public static w0.f_2 jsonToMap(
        JSONObject object
    ) {
        final w0.f_2 result = new w0.f_2();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            result.put(
                key,
                jsonToValue(object.opt(key))
            );
        }
        return result.b();
    }

    public static Object jsonToValue(Object value) {
        // JSONObject.NULL becomes a Java null. Nested objects and arrays are converted
        // recursively, and other values are returned as they are.
        if (value == null || value.equals(JSONObject.NULL)) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final w0.c_2 result = v0.b_2.d();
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
            return v0.b_2.b(result);
        }
        return value;
    }

}
