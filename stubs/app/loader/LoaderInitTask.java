package app.loader;

import io.flutter.embedding.engine.loader.FlutterLoader;

/** Stand-in for the Flutter engine's loader start-up task; no job here calls it. Called members only. */
public class LoaderInitTask {
    public FlutterLoader loader;
}
