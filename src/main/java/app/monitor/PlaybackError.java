package app.monitor;

/** How a response playback ended: a null message means it finished normally. */
public final class PlaybackError {
    public final String message;

    public PlaybackError(String message) {
        this.message = message;
    }
}
