/*
 * Arithmetic progression of ints that runs from first toward an end bound with a non-zero step.
 * The constructor rejects step 0 and Integer.MIN_VALUE. It then pulls the end back onto the last
 * value actually reachable from start, so iteration can stop on exact equality. iterator() passes
 * first, last and step to IntProgressionIterator.
 */
package app.range;

import java.util.Iterator;

public abstract class IntProgression implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int end, int step) {
        int adjustment;
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        } else if (step != Integer.MIN_VALUE) {
            this.first = start;
            int secondMod = 1;
            if (step > 0) {
                // Only a non-empty ascending range is adjusted. When start >= end, the end is kept
                // as given.
                if (start < end) {
                    int lastRem = end % step;
                    int lastMod = lastRem >= 0 ? lastRem : lastRem + step;
                    int firstRem = start % step;
                    if (firstRem >= 0) {
                        secondMod = firstRem;
                    } else {
                        secondMod = firstRem + step;
                    }
                    // The adjustment is (end mod step - start mod step) mod step, with each mod
                    // made non-negative. Example: start 0, end 10, step 3 gives 1 - 0 = 1, so last
                    // becomes 9 and the values are 0, 3, 6, 9.
                    int diffRem = (lastMod - secondMod) % step;
                    if (diffRem >= 0) {
                        adjustment = diffRem;
                    } else {
                        adjustment = diffRem + step;
                    }
                    end -= adjustment;
                }
            } else if (step < 0) {
                if (start > end) {
                    // The descending case mirrors this with the step's magnitude and adds the
                    // adjustment. Example: start 10, end 1, step -4 gives 10 mod 4 = 2 and 1 mod 4
                    // = 1, so the end becomes 2 and the values are 10, 6, 2.
                    int negStep = -step;
                    int firstRem = start % negStep;
                    int firstMod = firstRem >= 0 ? firstRem : firstRem + negStep;
                    int lastRem = end % negStep;
                    if (lastRem >= 0) {
                        secondMod = lastRem;
                    } else {
                        secondMod = lastRem + negStep;
                    }
                    int diffRem = (firstMod - secondMod) % negStep;
                    if (diffRem >= 0) {
                        adjustment = diffRem;
                    } else {
                        adjustment = diffRem + negStep;
                    }
                    end = adjustment + end;
                }
            } else {
                throw new IllegalArgumentException("Step is zero.");
            }
            this.last = end;
            this.step = step;
        } else {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
    }

    @Override
    public final Iterator iterator() {
        int step = this.step;
        int first = this.first;
        int last = this.last;
        return new IntProgressionIterator(first, last, step);
    }
}
