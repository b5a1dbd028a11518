/*
 * Tests MainActivity's method-channel dispatcher and its helpers. Covered: status, the persisted
 * pending-event buffer, the permission request lifecycle, settings and composer intents, argument
 * readers, TextSanitizer, and the mapping of exceptions to error codes. Most tests launch through
 * Harness. The argument-reader and sanitizer tests call static methods directly, with no activity
 * needed.
 */
package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.monitor.NativeEventLog;
import app.monitor.TextSanitizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, status and events, permissions, settings and composers, storage path (issue 2). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Harness harness = new Harness();

    @Test
    public void startAnswersTheStoppedStatusAndUnknownMethodsAreNotImplemented() {
        harness.launch();
        Harness.Reply status = harness.call("getStatus", null);
        assertEquals("stopped", status.map().get("state"));
        assertEquals(false, status.map().get("serviceActive"));
        // An unknown method is answered with notImplemented, not with an error.
        assertTrue(harness.call("noSuchMethod", null).notImplemented);
    }

    @Test
    public void eventsWaitPersistedUntilDrainedAndReachTheListener() {
        harness.launch();
        // With no listener, the stateChanged event from stopMonitoring goes into the pending
        // buffer.
        harness.call("stopMonitoring", null);
        // A new process reads the buffer back from its preferences.
        synchronized (NativeEventLog.lock) {
            NativeEventLog.appContext = null;
            NativeEventLog.pendingEvents.clear();
        }
        NativeEventLog.init(Harness.app());
        List<Map<String, Object>> pending = (List<Map<String, Object>>) harness.call("getPendingEvents", null).value;
        assertEquals("stateChanged", pending.get(pending.size() - 1).get("type"));
        // getPendingEvents drains the buffer, so a second call is empty.
        assertTrue(((List<?>) harness.call("getPendingEvents", null).value).isEmpty());

        // Once a listener exists, events go straight to it and the pending buffer stays empty.
        harness.listen();
        harness.call("stopMonitoring", null);
        assertEquals(Collections.singletonList("stateChanged"), harness.eventTypes());
        assertTrue(((List<?>) harness.call("getPendingEvents", null).value).isEmpty());
    }

    @Test
    public void eventBufferKeepsTheNewestHundredAcrossARestart() {
        harness.launch();
        // Records 105 events. Only the newest 100 survive the reload, so "event 0"–"event 4" are
        // gone, "event 5" comes first and "event 104" last.
        for (int i = 0; i < 105; i++) NativeEventLog.recordEvent("test", "event " + i, Collections.emptyMap());
        synchronized (NativeEventLog.lock) {
            NativeEventLog.appContext = null;
            NativeEventLog.pendingEvents.clear();
        }
        NativeEventLog.init(Harness.app());
        List<Map<String, Object>> pending = (List<Map<String, Object>>) harness.call("getPendingEvents", null).value;
        assertEquals(100, pending.size());
        assertEquals("event 5", pending.get(0).get("description"));
        assertEquals("event 104", pending.get(99).get("description"));
    }

    @Test
    public void permissionRequestIsAnsweredAfterTheSystemResult() {
        harness.launch();
        assertEquals(false, harness.call("getPermissions", null).map().get("microphoneGranted"));
        Harness.Reply request = harness.send("requestPermissions", null);
        // The request waits for the system result, so no answer has come yet.
        assertFalse(request.done);
        // A second request while one is pending is refused with NOT_READY.
        assertEquals("NOT_READY", harness.call("requestPermissions", null).code);
        Harness.grant("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS");
        // The result carries empty arrays, yet the answer reports both permissions granted, so it
        // reflects the granted state rather than the arrays.
        harness.activity.onRequestPermissionsResult(7412, new String[0], new int[0]);
        assertEquals(true, request.map().get("microphoneGranted"));
        assertEquals(true, request.map().get("notificationsGranted"));
        // With nothing missing, the answer comes at once.
        assertEquals(true, harness.call("requestPermissions", null).map().get("microphoneGranted"));
    }

    @Test
    public void permissionRequestFailsWhenTheScreenCloses() {
        harness.launch();
        Harness.Reply request = harness.send("requestPermissions", null);
        // Destroying the screen with a request pending fails that request with ACTIVITY_CLOSED.
        harness.controller.pause().stop().destroy();
        assertEquals("ACTIVITY_CLOSED", request.code);
    }

    @Test
    public void storagePathIsThePrivateNoBackupFolder() {
        harness.launch();
        String path = (String) harness.call("getStoragePath", null).value;
        assertTrue(path.endsWith("/prilenia_data"));
        assertTrue(path.startsWith(Harness.app().getNoBackupFilesDir().getAbsolutePath()));
    }

    @Test
    public void settingsScreensOpen() {
        harness.launch();
        harness.call("openAppSettings", null);
        // getNextStartedActivity removes each intent as it returns it, so successive calls see
        // successive launches.
        Intent app = shadowOf(harness.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app.getAction());
        assertEquals("package:com.prilenia.prilenia_lite", app.getDataString());
        harness.call("openNotificationSettings", null);
        Intent notifications = shadowOf(harness.activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        assertEquals("com.prilenia.prilenia_lite", notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // Without a battery-optimisation screen the app details open instead.
        harness.call("openBatteryOptimizationSettings", null);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
            shadowOf(harness.activity).getNextStartedActivity().getAction());
    }

    /**
     * Composers are launched wrapped in ACTION_CHOOSER. This returns the inner EXTRA_INTENT and
     * fails if the next launch is not a chooser.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(harness.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void composersCarryRecipientAndText() throws Exception {
        harness.launch();
        // With no app answering SENDTO, opening the SMS composer fails with NOT_READY.
        assertEquals("NOT_READY", harness.call("openSmsComposer", Harness.args("phoneNumber", "+1 555")).code);
        Harness.installComposer("smsto");
        Harness.installComposer("mailto");
        // The number is trimmed before encoding, and the NUL in the message is dropped, as the
        // following checks show.
        Harness.Reply sms = harness.call("openSmsComposer", Harness.args("phoneNumber", " +1 (555) 010-99 ", "message", "Check\0 the baby"));
        assertEquals(true, sms.map().get("recipientProvided"));
        Intent smsIntent = chosen();
        assertEquals("smsto:" + android.net.Uri.encode("+1 (555) 010-99"), smsIntent.getDataString());
        assertEquals("Check the baby", smsIntent.getStringExtra("sms_body"));

        Harness.Reply email = harness.call("openSupportEmail", Harness.args("email", "care@home.example", "subject", "Help", "body", "Hi there"));
        assertEquals("care@home.example", email.map().get("recipient"));
        // Uri encoding turns '@' into %40 and a space into %20.
        assertEquals("mailto:care%40home.example?subject=Help&body=Hi%20there", chosen().getDataString());
        // With no arguments, a default support address and subject are used.
        harness.call("openSupportEmail", null);
        assertEquals("mailto:support%40app.example?subject=NoCry%20support", chosen().getDataString());

        // Letters in a phone number, or an address without '@', are rejected as INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", harness.call("openSmsComposer", Harness.args("phoneNumber", "555-CALL")).code);
        assertEquals("INVALID_ARGUMENT", harness.call("openSupportEmail", Harness.args("email", "not an address")).code);
    }

    @Test
    public void argumentReadersRejectOrDropBadValues() {
        Map<String, Object> map = Harness.args("n", Double.NaN, "d", 2.5, "s", "  x ", "blank", " ",
            "list", Arrays.asList("a", " ", 3, " b "), "l", 3500.9);
        assertEquals(2.5, MainActivity.getRequiredDouble(map, "d"), 0.0);
        // NaN, a missing key and a string are all rejected, each with the same message.
        for (String key : new String[] {"n", "missing", "s"}) {
            try {
                MainActivity.getRequiredDouble(map, key);
                fail(key);
            } catch (IllegalArgumentException expected) {
                assertEquals(key + " is required and must be finite.", expected.getMessage());
            }
        }
        // Keeps trimmed non-blank strings and drops blanks and non-strings, so ["a", " ", 3, " b
        // "] gives ["a", "b"]; a non-list value gives an empty list.
        assertEquals(Arrays.asList("a", "b"), MainActivity.getStringList(map, "list"));
        assertTrue(MainActivity.getStringList(map, "s").isEmpty());
        assertEquals("x", MainActivity.getTrimmedString(map, "s"));
        assertNull(MainActivity.getTrimmedString(map, "blank"));
        // 3500.9 is truncated to 3500. A non-number falls back to the default.
        assertEquals(3500L, MainActivity.getLongOrDefault(map, "l", 1L));
        assertEquals(7L, MainActivity.getLongOrDefault(map, "s", 7L));
        // Arguments that are not a map read as an empty map.
        assertTrue(MainActivity.getArguments(new calls.IncomingMessage("m", "text")).isEmpty());
    }

    @Test
    public void textSanitizerDropsNulAndTruncates() {
        // The NUL is removed before cutting to 3 characters, so "a\0bcdef" gives "abc".
        assertEquals("abc", TextSanitizer.sanitize("a\0bcdef", 3));
        assertEquals("", TextSanitizer.sanitize(null, 3));
        assertTrue(TextSanitizer.PHONE_PATTERN.matcher("").matches());
        assertFalse(TextSanitizer.PHONE_PATTERN.matcher("12#").matches());
        assertFalse(TextSanitizer.EMAIL_PATTERN.matcher("a@b").matches());
        assertTrue(TextSanitizer.EMAIL_PATTERN.matcher("a@b.c").matches());
    }

    /** An answer that throws the given exception once, as a failing operation would. */
    private static final class Throwing extends Harness.Reply {
        private RuntimeException toThrow;

        Throwing(RuntimeException toThrow) {
            this.toThrow = toThrow;
        }

        @Override
        public void success(Object result) {
            // toThrow is cleared before throwing, so only one failure is raised.
            RuntimeException error = toThrow;
            toThrow = null;
            if (error != null) throw error;
            super.success(result);
        }
    }

    @Test
    public void dispatcherMapsEachFailureToItsCode() {
        harness.launch();
        // Each row holds the exception, the expected code and the expected message.
        // SecurityException and IllegalStateException get fixed messages; the other two pass their
        // own message through.
        Object[][] cases = {
            {new SecurityException(), "PERMISSION_DENIED", "Android denied the requested audio operation."},
            {new IllegalArgumentException("bad"), "INVALID_ARGUMENT", "bad"},
            {new IllegalStateException(), "NOT_READY", "The requested audio operation is not ready."},
            {new RuntimeException("boom"), "NATIVE_ERROR", "boom"},
        };
        for (Object[] c : cases) {
            Throwing reply = new Throwing((RuntimeException) c[0]);
            // Calls the dispatcher directly. getPermissions answers through success, which throws
            // the case's exception.
            harness.activity.dispatchMethodCall(new calls.IncomingMessage("getPermissions", null), reply);
            assertEquals(c[1], reply.code);
            assertEquals(c[2], reply.message);
        }
    }
}
