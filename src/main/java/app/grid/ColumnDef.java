/*
 * Plain mutable holder for one grid column's settings, read and written directly through its
 * public fields.
 */
package app.grid;

import app.numberformat.NumberParser;

public final class ColumnDef {
   public String key;
   public boolean editable;
   public String typeName;
   public int decimals;
   public int width;
   public int height;
   public boolean isFiller;
   public boolean isImage;
   public boolean isCheckBox;
   public NumberParser format;
   public String caption;

   public ColumnDef() {
      this.caption = "";
   }

   /**
    * The argument is ignored and caption stays null.
    */
   public ColumnDef(int unused) {
   }
}
