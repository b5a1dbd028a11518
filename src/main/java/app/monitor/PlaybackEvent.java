package app.monitor;

/** An event that ResponseStateMachine hands to the service, which handles each kind. */
public interface PlaybackEvent {
}
