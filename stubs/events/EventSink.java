package events;

/** Stand-in for the Flutter engine's event sink: what is sent reaches the event channel's listener. */
public interface EventSink {
    void send(Object event);
}
