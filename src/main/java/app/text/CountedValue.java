package app.text;

import app.layout.XmlUtils;

/**
 * A value with a repeat count; its string form is the value's text
 * repeated <code>count</code> times.
 */
public final class CountedValue {
   public final Object value;
   public int count;

   public CountedValue(final Object v) {
      value = v;
      // Starts at 1, so toString gives the value's text once.
      count = 1;
   }

   /**
    * Checks whether <code>values</code> array contains an entry whose value
    * is the very same instance as the <code>s</code> string.
    * @param values array of <code>CountedValue</code>s to search
    * @param s string instance to look for
    * @return <code>true</code>, if such <code>CountedValue</code> exists in
    * <code>values</code>
    */
   public static boolean containsValue(
      final CountedValue[] values, final String s
   ) {
      for (CountedValue expr : values) {
         // Identity comparison: an equal but distinct string does not match.
         if (expr.value == s) {
            return true;
         }
      }
      return false;
   }

   /**
    * Checks whether this node and <code>that</code> node are exactly the same.
    * @param that any object, should be <code>CountedValue</code> instance
    * @return <code>true</code> if both objects are instances of
    * <code>CountedValue</code>, their values have the same class and both
    * <code>count</code>s are equal; then builders compare by content,
    * numbers by <code>equals()</code>, and other values by <code>==</code>
    */
   public final boolean equals(Object that) {
      if (that instanceof CountedValue) {
         final Object v = this.value;
         final CountedValue e = (CountedValue) that;
         if (v.getClass() != e.value.getClass()) {
            return false;
         }
         if (this.count != e.count) {
            return false;
         }
         if (v instanceof StringBuilder) {
            // compare the builders' contents
            return v.toString().equals(e.value.toString());
         } else if (v instanceof Number) {
            // numbers compare by value
            return v.equals(e.value);
         } else {
            // any other value compares by identity
            return v == e.value;
         }
      }
      return false;
   }

   /**
    * Computes hash code from value; a builder hashes its contents, as equals compares them.
    * @return <code>hashCode()</code> of {@link #value} instance, or of its text for a builder
    */
   public final int hashCode() {
      return value instanceof StringBuilder ? value.toString().hashCode() : value.hashCode();
   }

   public final String toString() {
      final String n = value.toString();
      final int m = count;
      if (n == null) {
         return null;
      } else if (m <= 0) {
         return "";
      } else {
         final int l = n.length();
         // One repeat or empty text returns the text itself, without copying.
         if (m == 1 || l == 0) {
            return n;
         } else if (l == 1 && m <= 8192) {
            return app.drawable.FormUtils.repeatChar(n.charAt(0), m);
         } else {
            final String s;
            final int k = l * m;
            switch (l) {
               case 1:
                  s = app.drawable.FormUtils.repeatChar(n.charAt(0), m);
                  break;
               case 2:
                  final char[] a2 = new char[k];
                  char c21 = n.charAt(0), c22 = n.charAt(1);
                  // Fills pairs back to front; e.g. "ab" with m = 3 writes at i = 4, 2, 0, giving
                  // "ababab".
                  for (int i = (m << 1) - 2; i >= 0; i -= 2) {
                     a2[i] = c21;
                     a2[i + 1] = c22;
                  }
                  s = new String(a2);
                  break;
               default:
                  // Capacity is the exact final length, so the builder never grows.
                  final StringBuilder sb = new StringBuilder(k);
                  for (int i = 0; i < m; i++) {
                     sb.append(n);
                  }
                  s = sb.toString();
            }
            return s;
         }
      }
   }
}
