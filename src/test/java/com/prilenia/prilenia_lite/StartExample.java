/*
 * Runs the app end to end on the JVM. start() installs a microphone source that plays a WAV buffer
 * and then falls back to the quiet room, launches the activity, subscribes to the event channel
 * and walks the calls list through step(). step() handles each pseudo-call itself and forwards
 * every other name to the activity's method channel through the harness, printing the reply.
 * playAndroid() is the pump the steps share: it starts requested services and runs the main looper
 * until a span of real time has passed. step() swaps the sound buffer and the microphone source
 * drains it. The closed flag, set by close and cleared by launch, decides whether method calls are
 * sent.
 */
package com.prilenia.prilenia_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Starts the app as a user would: launches MainActivity under Robolectric, listens to its event
 * channel, sends the method calls given as -Dcalls='[["method", {arguments}], ...]' (getStatus
 * when none) and prints each reply, each event and each activity the app starts. It plays only the
 * Flutter side and Android's part: services that were asked for are started, a pending permission
 * request is granted, the device has an SMS and an e-mail app, the microphone hears a quiet room
 * while the clock moves 64 ms per buffer, media last 2 s, and the recorder (RecorderShadow) records
 * for as long as the clock runs. Pseudo-calls in the same list play the user and the device:
 * ["wait", ms], ["sound", "file.wav"], ["close"], ["launch"], ["notification"],
 * ["tap", "action title"], ["broadcast", "action"]. Left out of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderShadow.class)
public class StartExample {
    private final Harness harness = new Harness();
    /** What the microphone hears before the quiet room again: a WAV's samples, once. */
    private volatile ShortBuffer sound = ShortBuffer.allocate(0);
    private boolean closed;

    @Test
    public void start() throws Exception {
        Harness.Microphone room = Harness.microphone(30); // a quiet room, about -61 dBFS
        room.pauseMillis = 1;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Read once, so each call drains a single buffer even if step() swaps in another
                // meanwhile.
                ShortBuffer samples = sound;
                if (!samples.hasRemaining()) return room.readInShortArray(buffer, offset, size, blocking);
                // Never more than asked for or than is left; the file plays once and then the room
                // resumes.
                int read = Math.min(size, samples.remaining());
                samples.get(buffer, offset, read);
                // Advances the device clock by the length of audio read: 1024 samples give 64 ms,
                // and fewer than 16 samples give 0 by integer division.
                SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + read / 16); // 16 samples a ms
                Harness.sleep(1);
                return read;
            }
        });
        Harness.media(2000);
        harness.launch();
        Harness.installComposer("smsto");
        Harness.installComposer("mailto");
        // Subscribed before any call so that the events of the first call are printed.
        listen();
        JSONArray calls = new JSONArray(System.getProperty("calls", "[[\"getStatus\"]]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            // The optional second element becomes plain maps, lists and values; a call with only a
            // name passes null.
            step(call.getString(0), call.length() > 1 ? plain(call.get(1)) : null);
            // Printed after every step so each started activity appears under the step that caused
            // it.
            printStartedActivities();
        }
        Harness.idle();
        harness.close();
    }

    private void step(String method, Object argument) throws Exception {
        switch (method) {
            case "wait": // the user lets time pass on the device's clock, a slice every 10 ms
                long millis = ((Number) argument).longValue();
                // At most 100 slices of at least 10 ms: wait 2500 gives 100 slices of 25 ms, and
                // wait 5 gives a single slice of 5 ms.
                long slices = Math.max(1L, Math.min(millis, 1000L) / 10);
                for (long slice = 0; slice < slices; slice++) {
                    // The remainder goes into the first slice so the slices add up to millis
                    // exactly; wait 1005 gives 100 slices of 10 ms, with 5 more in the first.
                    SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + millis / slices + (slice == 0 ? millis % slices : 0));
                    // Each slice lets Android run for about 10 ms of real time, so the app's
                    // handlers see the new clock.
                    playAndroid(10);
                }
                return;
            case "sound": // the microphone hears the file once, as fast as the app reads it
                sound = readWav((String) argument);
                // Measured in real time, not on the device clock: the step gives up after 20 s if
                // nothing drains the buffer.
                long end = System.currentTimeMillis() + 20_000L;
                while (sound.hasRemaining() && System.currentTimeMillis() < end) playAndroid(5);
                System.out.println("sound -> " + (sound.hasRemaining() ? "not all heard: nothing read the microphone" : "heard"));
                return;
            case "close": // the user closes the screen; a running service goes on
                // Only the activity ends its lifecycle; closed then blocks method calls until
                // launch.
                harness.controller.pause().stop().destroy();
                closed = true;
                System.out.println("close -> the screen is closed");
                return;
            case "launch": // the user opens the app again in the same process
                harness.open();
                closed = false;
                // Each FlutterActivityBase owns its own engine, so the new screen needs its own
                // listener.
                listen();
                System.out.println("launch -> a new screen listens to the event channel");
                return;
            case "notification":
                Notification notification = Harness.notification();
                System.out.println("notification -> " + (notification == null ? "none"
                    : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | actions "
                        + Harness.actionTitles(notification)));
                return;
            case "tap": // the user presses a notification action
                Notification shown = Harness.notification();
                // Only a title the shown notification offers is pressed; otherwise the step says
                // so and does nothing.
                if (shown == null || !Harness.actionTitles(shown).contains(argument)) {
                    System.out.println("tap -> no action " + argument);
                    return;
                }
                harness.press((String) argument);
                playAndroid(200);
                System.out.println("tap -> " + argument);
                return;
            case "broadcast": // the system sends a broadcast; Battery Saver is switched first
                // Battery Saver is flipped each time, so two such broadcasts switch it on and then
                // off again.
                if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(argument)) {
                    PowerManager power = Harness.app().getSystemService(PowerManager.class);
                    shadowOf(power).setIsPowerSaveMode(!power.isPowerSaveMode());
                }
                Harness.app().sendBroadcast(new Intent((String) argument));
                playAndroid(200);
                System.out.println("broadcast -> " + argument);
                return;
            default:
        }
        // Reached only by real method calls, since every pseudo-call returns inside the switch.
        if (closed) {
            System.out.println(method + " -> not sent: the screen is closed");
            return;
        }
        Harness.Reply reply = harness.call(method, argument);
        // A requestPermissions call that has not replied yet is waiting on the system: both
        // permissions are granted, then the activity gets a result with request code 7412 and
        // empty arrays.
        if (!reply.done && method.equals("requestPermissions")) {
            Harness.grant("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
            harness.activity.onRequestPermissionsResult(7412, new String[0], new int[0]);
        }
        // The checks run in this order: not implemented, then an error with its code and message,
        // then the value.
        System.out.println(method + " -> " + (reply.notImplemented ? "not implemented"
            : reply.code != null ? "error " + reply.code + ": " + reply.message : String.valueOf(reply.value)));
    }

    private void listen() {
        harness.activity.flutterEngine.listen(MainActivity.EVENT_CHANNEL, null,
            event -> System.out.println("event: " + event));
    }

    /** Android's part for this long: started services get their intents, the main thread runs. */
    private void playAndroid(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while makes at least one pass, so playAndroid(0) still starts services and idles
        // once; each pass sleeps 2 ms of real time.
        do {
            harness.startRequestedServices();
            Harness.idle();
            Harness.sleep(2);
        } while (System.currentTimeMillis() < end);
    }

    private static void printStartedActivities() {
        Intent intent;
        // Drains every activity started since the last check.
        while ((intent = shadowOf(Harness.app()).getNextStartedActivity()) != null) {
            System.out.println("activity: " + describe(intent));
        }
    }

    /** Action, data and extras; an intent carried as an extra (a chooser's) is described too. */
    private static String describe(Intent intent) {
        // A missing action or data prints as null.
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getDataString());
        Bundle extras = intent.getExtras();
        // Keys are sorted so the output is stable; no extras means no keys.
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            // A nested intent is described recursively, and arrays print their items.
            text.append(", ").append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }

    /** The samples of a 16 kHz, mono, 16-bit PCM WAV file. */
    private static ShortBuffer readWav(String path) throws Exception {
        try (AudioInputStream input = AudioSystem.getAudioInputStream(new File(path))) {
            // Only signed little-endian 16-bit mono at 16 kHz is accepted; any other format fails
            // the sound step with IllegalArgumentException.
            if (!input.getFormat().matches(new AudioFormat(16000f, 16, 1, true, false))) {
                throw new IllegalArgumentException(path + " is " + input.getFormat() + ", not 16 kHz mono 16-bit PCM");
            }
            // Reads the whole file; asShortBuffer drops an odd trailing byte.
            return ByteBuffer.wrap(input.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        }
    }

    /** JSON values as the Flutter codec hands them over: maps, lists, strings, numbers, booleans. */
    private static Object plain(Object value) throws Exception {
        // JSON null becomes Java null.
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        // Strings, numbers and booleans pass through as org.json parsed them.
        return value;
    }
}
