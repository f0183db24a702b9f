/*
 * Holds display and text settings in public mutable fields. All four scale methods share one
 * rounding rule, so they return equal values for the same input.
 */
package app.model;

/**
 * Display metrics and text appearance shared by all controls of a screen. ClientLayout fills it
 * from the display and the theme; values the theme does not give keep the defaults below. The
 * scale methods turn density-independent sizes from the server into pixels.
 */
public final class DensityScale {
    public float density = 1.0F;
    /**
     * Has no default, so it stays 0 (fully transparent) until ClientLayout sets it.
     */
    public int borderColor;
    public int screenWidth;
    public int screenHeight;
    // Text sizes in sp, as passed to TextView.setTextSize
    public int defaultFontSize = 14;
    public int titleSize = 20;
    public int detailSize = 14;
    // Colors as ARGB values
    public int textColor = 0xFF000000;
    public int titleColor = 0xFF000000;
    public int focusTextColor = 0xFF1565C0;
    public int rowTextColor = 0xFF424242;
    public int detailColor = 0xFF616161;
    public int disabledTextColor = 0xFF9E9E9E;

    /**
     * Rounds to the nearest pixel, so scale(12) at density 1.5 gives 18.
     */
    public int scale(int dp) {
        // Math.round rounds halves up. At density 1.5, scale(3) is 4.5, which becomes 5.
        return Math.round(dp * this.density);
    }

    public int scaleSize(int dp) {
        return scale(dp);
    }

    public int toPixels(int dp) {
        return scale(dp);
    }

    public int scaleExp(int dp) {
        return scale(dp);
    }
}
