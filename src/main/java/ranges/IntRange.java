/*
 * Defines int ranges whose equality and hash depend only on first and last. All empty ranges are
 * equal to each other and share one hash.
 */
package ranges;

public final class IntRange extends IntProgression {
    static {
        new IntRange(1, 0, 1);
    }

    public IntRange(int start, int end, int step) {
        super(start, end, step);
    }

    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            if (isEmpty() && ((IntRange) other).isEmpty()) {
                return true;
            }
            if (first != ((IntRange) other).first) {
                return false;
            }
            if (last != ((IntRange) other).last) {
                return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // A non-empty range hashes from its two ends; for example, 1..3 gives 31 + 3 = 34.
        return (first * 31) + last;
    }

    public boolean isEmpty() {
        // Only first > last is checked, and the step is not consulted, so 1..0 is empty.
        return first > last;
    }

    public String toString() {
        return first + ".." + last;
    }
}
