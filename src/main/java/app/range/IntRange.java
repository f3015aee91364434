/*
 * Progression with value equality. Every empty range equals every other empty range and hashes to
 * -1. Non-empty ranges compare and hash by first and last only, not by step. EMPTY is 1..0.
 */
package app.range;

public final class IntRange extends IntProgression {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            // Bounds are compared unless both ranges are empty. So 5..2 equals 1..0, but 1..0 does
            // not equal 0..0.
            if (!isEmpty() || !((IntRange) obj).isEmpty()) {
                IntRange intRange = (IntRange) obj;
                int thisFirst = this.first;
                int otherFirst = intRange.first;
                if (thisFirst != otherFirst) {
                    return false;
                }
                int thisLast = this.last;
                int otherLast = intRange.last;
                if (thisLast != otherLast) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // Example: 2..5 hashes to 2*31 + 5 = 67.
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        if (this.first > this.last) {
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        // Prints the bounds only, so an empty range appears as, for example, 1..0.
        return this.first + ".." + this.last;
    }

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }
}
