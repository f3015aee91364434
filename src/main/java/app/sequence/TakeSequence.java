/*
 * Sequence that takes at most four items from a wrapped sequence. Each call to iterator() creates
 * an independent TakeIterator.
 */
package app.sequence;

import app.checks.NullChecks;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/** Secuencia que entrega como máximo 4 elementos de otra. */
public final class TakeSequence implements Sequence {
    public final int count;
    public final Sequence sequence;

    public TakeSequence(Sequence sequenceSource) {
        NullChecks.checkNotNullParameter("sequence", sequenceSource);
        this.sequence = sequenceSource;
        this.count = 4;
    }

    public final Sequence limit() {
        // count is always 4, so limit returns this same instance.
        if (4 >= this.count) {
            return this;
        }
        return new TakeSequence(this.sequence);
    }

    @Override
    public final Iterator iterator() {
        return new TakeIterator(this);
    }
}
