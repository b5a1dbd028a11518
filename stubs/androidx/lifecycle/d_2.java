package androidx.lifecycle;

/** Stand-in for the lifecycle events the Flutter engine dispatches; no job here uses them. */
public enum d_2 {
    ON_PAUSE,
    ON_STOP
}
