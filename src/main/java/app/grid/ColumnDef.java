package app.grid;

import app.numberformat.NumberParser;

public final class ColumnDef {
   public String key;
   public boolean editable;
   public String typeName;
   public int decimals;
   public int width;
   public int alignment;
   public boolean bold;
   public boolean visible;
   public boolean required;
   public NumberParser format;
   public String caption;

   public ColumnDef() {
      this.caption = "";
   }

   /**
    * Unlike the no-argument constructor, this one leaves caption null.
    */
   public ColumnDef(int unused) {
   }
}
