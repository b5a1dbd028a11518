package refs;

/** A mutable slot, so a runnable can be handed a reference to itself. */
public final class ValueHolder {
    public Object value;
}
