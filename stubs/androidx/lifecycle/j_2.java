package androidx.lifecycle;

/** Stand-in for the Flutter engine's lifecycle registry; no job here calls it. Called members only. */
public class j_2 {
    public void a(d_2 event) {
    }
}
