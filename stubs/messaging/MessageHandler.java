package messaging;

import calls.IncomingMessage;
import channels.PlatformMessenger;

/** Stand-in for the Flutter engine's method-call handler (Flutter's MethodCallHandler). */
public interface MessageHandler {
    void handleMessage(IncomingMessage call, PlatformMessenger result);
}
