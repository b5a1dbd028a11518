package androidx.lifecycle;

/** Stand-in for the Flutter engine's lifecycle type; no job here uses it. */
public class f_2 {
}
