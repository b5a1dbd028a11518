package app.monitor;

/** Tells the service to play the response for the current attempt. */
public final class StartPlaybackEvent implements PlaybackEvent {
    public static final StartPlaybackEvent INSTANCE = new StartPlaybackEvent();

    private StartPlaybackEvent() {
    }
}
