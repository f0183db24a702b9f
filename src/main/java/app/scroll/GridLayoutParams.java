/*
 * Layout parameters that add public grid placement, span, gravity and weight fields to the base
 * width and height. Every constructor only delegates to the base, so the added fields start at
 * zero or false.
 */
package app.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class GridLayoutParams extends ViewGroup.LayoutParams {
    public int row, rowSpan, column, columnSpan;
    public boolean fillsRow;
    public int gravity;
    public float weight;

    public GridLayoutParams(ViewGroup.LayoutParams p) {
        super(p);
    }

    public GridLayoutParams(Context c, AttributeSet a) {
        super(c, a);
    }

    public GridLayoutParams(int width, int height) {
        super(width, height);
    }

}
