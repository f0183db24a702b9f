package app.ui2;

import android.view.View;

import java.util.ArrayList;

import app.base3.SizedView;

/**
 * One row or column of a FlowLayout grid. minWidth and width hold the smallest and preferred
 * extent along the line's axis, and height holds the current extent.
 */
public final class FlowLine {
    public final ArrayList controls = new ArrayList();
    public int width;
    public int minWidth;
    public int height;
    public int heightSpec = 0;

    public final void addControl(SizedView control, int mw, int mh) {
        if (minWidth < mw) {
            minWidth = mw;
        }
        // width ends as the largest of any control's two values.
        if (width < mh) {
            width = mh;
        }
        if (width < mw) {
            width = mw;
        }
        setLineHeight(mh);
        controls.add(control);
    }

    /**
     * The spec is rebuilt only when the size changes.
     */
    public final void setLineHeight(int h) {
        if (height != h) {
            height = h;
            heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }
    }
}
