package app.grid;

import android.graphics.drawable.BitmapDrawable;

/**
 * Plain holder for a cell's text, image size, drawable and gravity.
 */
public final class CellImage {
   public String text;
   public int width;
   public int height;
   public BitmapDrawable image;
   public String imageKey;
   public int gravity;
}
