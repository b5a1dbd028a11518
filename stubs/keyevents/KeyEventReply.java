package keyevents;

/** Stand-in for the Flutter engine's answer to a key event sent to the Flutter side. */
public interface KeyEventReply {
    void onHandled(boolean handled);
}
