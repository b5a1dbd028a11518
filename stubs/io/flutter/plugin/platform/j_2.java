package io.flutter.plugin.platform;

/** Stand-in for a Flutter engine platform-view helper; no job here calls it. Called members only. */
public class j_2 {
    public void c(boolean value) {
    }
}
