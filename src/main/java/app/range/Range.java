package app.range;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Range between two non-null elements, stored with the smaller element as
 * <var>lowerBound</var> and the larger as <var>upperBound</var>.
 */
public final class Range implements Serializable {
   public final Object lowerBound;
   public final Object upperBound;
   /**
    * Transient caches start empty after deserialization and are rebuilt on first use.
    */
   public transient String stringCache;
   public transient int hashCodeCache;
   public final Comparator comparator;

   public Range(final Integer element1, final Integer element2) {
      if (element1 == null || element2 == null)
         throw new IllegalArgumentException(
            "Elements in a range must not be null: element1=" + element1 +
            ", element2=" + element2
         );
      this.comparator = NaturalComparator.INSTANCE;
      // "< 1" means "<= 0", so equal elements keep element1 as lowerBound; e.g. Range(5, 2) stores
      // 2..5.
      if (comparator.compare(element1, element2) < 1) {
         this.lowerBound = element1;
         this.upperBound = element2;
      } else {
         this.lowerBound = element2;
         this.upperBound = element1;
      }
   }

   /**
    * Specification is same as for {@link Object#equals(Object)}.
    * Two ranges are equal if and only if they belong to same class
    * and both bounds are respectively equal.
    * @param that an arbitrary object {@linkplain Object} of any class.
    * @return equality of ranges.
    * @see Object#equals(Object)
    * @see Object#getClass()
    * @see #hashCode()
    */
   @Override
   public final boolean equals(final Object that) {
      if (that == this)
         return true;
      // Exact class match keeps equals symmetric.
      if (that == null || that.getClass() != Range.class)
         return false;
      final Range range = (Range) that;
      return lowerBound.equals(range.lowerBound) &&
         this.upperBound.equals(range.upperBound)
      ;
   }

   /**
    * Specification is same as for {@link Object#hashCode()}.
    * @return hashCode of this range, built from the class hash code and
    * both bounds' hash codes with multiplier 37; cached after first call.
    * @see Object#hashCode()
    * @see Object#equals(Object)
    */
   @Override
   public final int hashCode() {
      int hashCodeCache = this.hashCodeCache;
      // Zero marks "not computed", so a range whose hash really is 0 is recomputed on every call.
      if (hashCodeCache == 0) {
         hashCodeCache = (Range.class.hashCode() + 629);
         hashCodeCache = hashCodeCache * 37 + lowerBound.hashCode();
         hashCodeCache = hashCodeCache * 37 + upperBound.hashCode();
         // Concurrent first calls may each compute it, but they store the same value.
         return this.hashCodeCache = hashCodeCache;
      }
      return hashCodeCache;
   }

   /**
    * Specification is same as for {@link Object#toString()}.
    * @return string representation of this range:
    * <code>"[" + lowerBound + ".." + upperBound + "]"</code>.
    * @see Object#toString()
    */
   @Override
   public final String toString() {
      if (stringCache == null) {
         final StringBuilder sb = new StringBuilder();
         sb.append('[').append(lowerBound).append("..").append(upperBound);
         sb.append(']');
         this.stringCache = sb.toString();
      }
      return stringCache;
   }
}
