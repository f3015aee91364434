/*
 * Iterator over an IntProgression that relies on last being exactly reachable. It starts at first
 * when the progression is non-empty and adds step after each value. hasNext is cleared when the
 * final element is returned. An empty progression starts with hasNext false.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public boolean hasNext;
    public final int step;
    public int next;
    public final int finalElement;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        boolean hasNext = false;
        if (step > 0) {
            if (first <= last) {
                hasNext = true;
            }
        } else if (first >= last) {
            hasNext = true;
        }
        this.hasNext = hasNext;
        // When empty, next is set to last, so a call to nextInt takes the final-element branch and
        // throws NoSuchElementException.
        this.next = !hasNext ? last : first;
    }

    public final int nextInt() {
        int value = this.next;
        // Iteration ends on equality, not on comparison. This relies on IntProgression having
        // moved last onto the step grid.
        if (value == this.finalElement) {
            if (this.hasNext) {
                this.hasNext = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final Object next() {
        // Boxes the value from nextInt for the raw Iterator interface.
        return Integer.valueOf(nextInt());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
