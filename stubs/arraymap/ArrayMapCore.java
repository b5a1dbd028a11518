package arraymap;

/** Stand-in for the Flutter engine's array-backed map; no job here calls it. Called members only. */
public class ArrayMapCore {
    public Object[] keysAndValues = new Object[0];
    public int size;

    public void removeAt(int index) {
    }
}
