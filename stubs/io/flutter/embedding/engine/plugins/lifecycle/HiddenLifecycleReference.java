package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.f_2;

/** Stand-in for the Flutter engine's lifecycle holder; no job here calls it. Called members only. */
public class HiddenLifecycleReference {
    public HiddenLifecycleReference(f_2 lifecycle) {
    }
}
