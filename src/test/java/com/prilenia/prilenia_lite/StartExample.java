package com.prilenia.prilenia_lite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a user would: launches MainActivity under Robolectric, listens to its event
 * channel, sends the method calls given as -Dcalls='[["method", {arguments}], ...]' (getStatus
 * when none; ["wait", ms] lets time pass) and prints each reply and event. It plays only the Flutter side and Android's part:
 * services that were asked for are started, a pending permission request is granted, the
 * microphone hears a quiet room while the clock moves 64 ms per buffer, media last 2 s, and the
 * recorder writes a 3 s recording (RecorderShadow).
 * Left out of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderShadow.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Harness.microphone(30).pauseMillis = 1; // a quiet room, about -61 dBFS
        Harness.media(2000);
        Harness harness = new Harness();
        harness.launch();
        harness.activity.flutterEngine.listen(MainActivity.EVENT_CHANNEL, null,
            event -> System.out.println("event: " + event));
        JSONArray calls = new JSONArray(System.getProperty("calls", "[[\"getStatus\"]]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String method = call.getString(0);
            if (method.equals("wait")) { // the user lets time pass on the device's clock
                android.os.SystemClock.setCurrentTimeMillis(android.os.SystemClock.uptimeMillis() + call.getLong(1));
                Harness.sleep(Math.min(call.getLong(1), 1000L));
                Harness.idle();
                continue;
            }
            Harness.Reply reply = harness.call(method, call.length() > 1 ? plain(call.get(1)) : null);
            if (!reply.done && method.equals("requestPermissions")) {
                Harness.grant("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
                harness.activity.onRequestPermissionsResult(7412, new String[0], new int[0]);
            }
            System.out.println(method + " -> " + (reply.notImplemented ? "not implemented"
                : reply.code != null ? "error " + reply.code + ": " + reply.message : String.valueOf(reply.value)));
        }
        Harness.idle();
        harness.close();
    }

    /** JSON values as the Flutter codec hands them over: maps, lists, strings, numbers, booleans. */
    private static Object plain(Object value) throws Exception {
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
        return value;
    }
}
