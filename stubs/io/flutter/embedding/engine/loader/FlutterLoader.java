package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

/** Stand-in for the Flutter engine's library loader; no job here calls it. Called members only. */
public class FlutterLoader {
    public FlutterJNI flutterJNI;
}
