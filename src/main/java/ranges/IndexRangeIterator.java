package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks an IndexRange; on the final value it marks itself exhausted instead of stepping past it. */
public final class IndexRangeIterator implements Iterator<Integer> {
    public final int step;
    public final int finalValue;
    public boolean hasMore;
    public int nextValue;

    public IndexRangeIterator(int first, int last, int step) {
        this.step = step;
        this.finalValue = last;
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.nextValue = hasMore ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        int value = nextValue;
        if (value == finalValue) {
            if (!hasMore) {
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            nextValue += step;
        }
        return value;
    }
}
