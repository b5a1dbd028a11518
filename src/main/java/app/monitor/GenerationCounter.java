package app.monitor;

/** Counts preview playbacks, so callbacks of a superseded player can be told apart. */
public final class GenerationCounter {
    public long value;
}
