package androidx.lifecycle;

/** Stand-in for the process lifecycle owner; no job here uses it. Called members only. */
public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public LifecycleRegistry registry;
}
