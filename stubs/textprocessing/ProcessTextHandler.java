package textprocessing;

import java.util.HashMap;

/** Stand-in for the Flutter engine's text-processing plug-in; no job here calls it. Called members only. */
public class ProcessTextHandler {
    public final HashMap pendingResults = new HashMap();
}
