package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

/** Stand-in for the Flutter engine's lifecycle holder; no job here calls it. Called members only. */
public class HiddenLifecycleReference {
    /**
     * Ignores the lifecycle; Flutter's keeps it for getLifecycle.
     */
    public HiddenLifecycleReference(Lifecycle lifecycle) {
    }
}
