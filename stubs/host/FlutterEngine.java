package host;

import calls.IncomingMessage;
import channels.PlatformMessenger;
import events.EventSink;
import messaging.MessageHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine, which no registry here serves. It only carries method calls by
 * channel name to the handler registered for it, results back to the caller, and a listener's
 * sink to the stream handler of an event channel.
 */
public final class FlutterEngine {
    /** Stand-in for Flutter's EventChannel.StreamHandler. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final Map<String, MessageHandler> methodHandlers = new HashMap<>();
    private final Map<String, StreamHandler> streamHandlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MessageHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Delivers a call from the Flutter side; a channel without a handler answers not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, PlatformMessenger result) {
        MessageHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        // Runs the handler at once on the caller's thread; in Flutter a call arrives as an encoded
        // message through the binary messenger.
        handler.handleMessage(new IncomingMessage(method, arguments), result);
    }

    /** The Flutter side starts listening to an event channel. */
    public void listen(String channel, Object arguments, EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    /** The Flutter side stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
