/*
 * Plain mutable holder for one row style; all fields are public and stay null or zero until set.
 */
package app.grid;

import android.graphics.drawable.BitmapDrawable;

/**
 * A row style read from a "style" element: its name, background and text colours, image and icon width.
 */
public final class RowStyle {
   public String name;
   public int backgroundColor;
   public int textColor;
   public BitmapDrawable image;
   public String imageKey;
   public int iconWidth;
}
