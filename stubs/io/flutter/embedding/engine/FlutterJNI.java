package io.flutter.embedding.engine;

/** Stand-in for the Flutter engine's native bridge; no job here calls it. Called members only. */
public class FlutterJNI {
    public static void a(String message) {
    }

    /**
     * Empty here; in Flutter it calls into the native engine.
     */
    public void prefetchDefaultFontManager() {
    }
}
