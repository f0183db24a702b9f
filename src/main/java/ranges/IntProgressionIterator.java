/*
 * Walks an int progression one step at a time and reports hasNext until the value equal to
 * finalElement has been returned.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public final int finalElement;
    public boolean hasNext;
    public final int step;
    public int next;

    @Override
    public Object next() {
        return nextInt();
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public void remove() {
        throwReadOnly();
    }

    public Object nextInt() {
        int value = next;
        // Reaching finalElement clears hasNext instead of adding the step, so no further addition
        // happens; with 1, 3, 5 and a last of 5, iteration stops after returning 5.
        if (value == finalElement) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            next = step + value;
        }
        return value;
    }

    public void throwReadOnly() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        if (step > 0) {
            hasNext = first <= last;
        } else {
            hasNext = first >= last;
        }
        // An empty progression, such as first 3, last 1 and step 1, starts at last with hasNext
        // false, so calling nextInt throws NoSuchElementException.
        next = hasNext ? first : last;
    }
}
