/*
 * Immutable serializable pair built from a Class and an Integer, with value equality. equals
 * matches both members through XmlUtils.equalsNullSafe, hashCode combines their hashes, and
 * toString prints (first, second).
 */
package common.tuple;

import java.io.Serializable;

import app.layout.XmlUtils;

public final class Pair2 implements Serializable {
    public final Object first;
    public final Object second;

    public Pair2(Class first, Integer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result;
        // The identity check answers true at once; any object that is not a Pair2, including null,
        // is unequal.
        if (this == other) {
            result = true;
        } else {
            if (!(other instanceof Pair2)) {
                result = false;
            } else {
                Pair2 that = (Pair2) other;
                if (!XmlUtils.equalsNullSafe(this.first, that.first)) {
                    result = false;
                } else {
                    if (!XmlUtils.equalsNullSafe(this.second, that.second)) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        int firstHash;
        Object firstValue = this.first;
        if (firstValue == null) {
            firstHash = 0;
        } else {
            firstHash = firstValue.hashCode();
        }
        Object secondValue = this.second;
        // Null counts as 0 and the first hash is weighted by 31. For example, a null first and
        // Integer 5 give 0*31+5 = 5.
        return firstHash * 31 + (secondValue == null ? 0 : secondValue.hashCode());
    }

    @Override
    public final String toString() {
        return ("(" + this.first + ", " + this.second + ')');
    }
}
