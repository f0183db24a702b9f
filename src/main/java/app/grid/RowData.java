/*
 * Holds one grid row: its cell strings in the same order as its column definitions, plus index,
 * style and selection flags.
 */
package app.grid;

import java.util.ArrayList;
import java.util.Iterator;

public final class RowData {
   public ArrayList<String> values;
   public int rowIndex;
   public ArrayList<ColumnDef> columns;
   public RowStyle style;
   public String styleName;
   public boolean selected;
   public boolean fixed;
   public boolean pressed;

   @Override
   public final String toString() {
      // Each value is followed by one space, so values a and b give "a b " with a trailing space.
      StringBuilder b = new StringBuilder();
      Iterator itr = this.values.iterator();

      while(itr.hasNext()) {
         String value = (String)itr.next();
         b.append(value);
         b.append(" ");
      }

      return b.toString();
   }
}
