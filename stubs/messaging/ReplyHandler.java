package messaging;

/** Stand-in for the Flutter engine's reply callback of a message sent to the Flutter side. */
public interface ReplyHandler {
    void handleReply(Object reply);
}
