package app.base3;

/**
 * Font size and style record; a style of -1 means underline.
 *
 * @see ViewStyle
 */
public final class FontInfo {
   public int size;
   /**
    * Typeface style constant, or -1 for underline; Integer.MAX_VALUE is skipped by applyStyle.
    */
   public int style;
}
