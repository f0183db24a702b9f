package app.range;

import java.util.Comparator;

/**
 * Compares elements by their natural ordering.
 */
public enum NaturalComparator implements Comparator {
   INSTANCE;

   public final int compare(final Object lhs, final Object rhs) {
      // Throws ClassCastException unless lhs is Comparable; a null lhs throws
      // NullPointerException.
      return ((Comparable) lhs).compareTo(rhs);
   }
}
