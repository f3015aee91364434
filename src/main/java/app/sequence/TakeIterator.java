/*
 * Iterator that yields at most count items from a TakeSequence's source. It reads the limit and
 * opens a fresh source iterator when constructed.
 */
package app.sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class TakeIterator implements Iterator {
    public int remaining;
    public final Iterator source;

    public TakeIterator(TakeSequence takeSequence) {
        this.remaining = takeSequence.count;
        this.source = takeSequence.sequence.iterator();
    }

    @Override
    public final boolean hasNext() {
        // Stops when the budget is spent or the source runs dry, whichever comes first.
        if (this.remaining <= 0 || !this.source.hasNext()) {
            return false;
        }
        return true;
    }

    @Override
    public final Object next() {
        int remaining = this.remaining;
        // At remaining 0 it throws without touching the source. Otherwise the budget is spent
        // before fetching, so 4 becomes 3.
        if (remaining != 0) {
            this.remaining = remaining - 1;
            return this.source.next();
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
