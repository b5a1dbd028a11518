/*
 * One class serves two callback roles depending on what target holds. As a message handler it
 * forwards each call and its result to MainActivity.dispatchMethodCall; as a reply handler its
 * target is another bridge, whose own target is told whether the key event was handled.
 */
package app.monitor;

import android.util.Log;

import calls.IncomingMessage;
import channels.PlatformMessenger;
import com.prilenia.prilenia_lite.MainActivity;
import keyevents.KeyEventReply;
import messaging.MessageHandler;
import messaging.ReplyHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyEventBridge implements MessageHandler, ReplyHandler {
    public final Object target;

    public KeyEventBridge(Object target) {
        this.target = target;
    }

    @Override
    public void handleMessage(IncomingMessage call, PlatformMessenger result) {
        ((MainActivity) target).dispatchMethodCall(call, result);
    }

    @Override
    public void handleReply(Object reply) {
        KeyEventBridge bridge = (KeyEventBridge) target;
        boolean handled = false;
        // A null reply, or one whose handled field is missing or not a boolean, counts as not
        // handled; the JSON error is only logged.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException exception) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + exception);
            }
        }

        ((KeyEventReply) bridge.target).onHandled(handled);
    }

}
