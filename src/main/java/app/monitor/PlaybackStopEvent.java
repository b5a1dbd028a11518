package app.monitor;

/** Tells the service to stop the response that is playing. */
public final class PlaybackStopEvent implements PlaybackEvent {
    public static final PlaybackStopEvent INSTANCE = new PlaybackStopEvent();

    private PlaybackStopEvent() {
    }
}
