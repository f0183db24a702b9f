package app.ui2;

import android.view.View;

import java.util.ArrayList;

import app.base3.SizedView;

/**
 * One row or column of a FlowLayout grid. minSize and preferredSize hold the smallest and
 * preferred extent along the line's axis, and size holds the current extent.
 */
public final class FlowLine {
    public final ArrayList controls = new ArrayList();
    public int preferredSize;
    public int minSize;
    public int size;
    public int sizeSpec = 0;

    public final void addControl(SizedView control, int min, int preferred) {
        if (minSize < min) {
            minSize = min;
        }
        // preferredSize ends as the largest of any control's two values.
        if (preferredSize < preferred) {
            preferredSize = preferred;
        }
        if (preferredSize < min) {
            preferredSize = min;
        }
        setSize(preferred);
        controls.add(control);
    }

    /**
     * The spec is rebuilt only when the size changes.
     */
    public final void setSize(int newSize) {
        if (size != newSize) {
            size = newSize;
            sizeSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
    }
}
