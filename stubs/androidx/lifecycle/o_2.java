package androidx.lifecycle;

/** Stand-in for the Flutter engine's process lifecycle owner; no job here uses it. Called members only. */
public class o_2 {
    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public j_2 f;
}
