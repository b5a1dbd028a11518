package androidx.lifecycle;

/** Stand-in for the lifecycle registry that the Flutter engine drives; no job here calls it. Called members only. */
public class LifecycleRegistry {
    /**
     * Does nothing here, unlike androidx, which updates the state and its observers.
     */
    public void handleLifecycleEvent(Lifecycle.Event event) {
    }
}
