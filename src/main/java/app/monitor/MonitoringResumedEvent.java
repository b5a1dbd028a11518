package app.monitor;

/** Tells the service that detection resumes, so audio buffered meanwhile is dropped. */
public final class MonitoringResumedEvent implements PlaybackEvent {
    public static final MonitoringResumedEvent INSTANCE = new MonitoringResumedEvent();

    private MonitoringResumedEvent() {
    }
}
