/*
 * A FlowLayout whose controls go into an AlignedLayout content view inside a ScrollView, with the
 * visible height capped by two limits set from outside. scrollView and content are not created
 * here, so they must be assigned before columns are set, controls are added or the panel is
 * measured.
 */
package app.ui2;

import android.content.Context;
import android.widget.ScrollView;

import app.base3.SizedView;

public final class ScrollPanel extends FlowLayout {

    public ScrollView scrollView;
    public AlignedLayout content;
    public int scrollHeight;
    public int availableScreenHeight;

    public ScrollPanel(Context context) {
        super(context);
    }

    @Override
    public final int getLayoutWidth() {
        return this.scrollHeight;
    }

    @Override
    public final int getLayoutHeight() {
        // Reports the height set through setScrollHeight rather than a measured size.
        return this.scrollHeight;
    }

    public void setScrollHeight(int height) {
        this.scrollHeight = height;
    }

    public void setAvailableScreenHeight(int height) {
        this.availableScreenHeight = height;
    }

    @Override
    public void setColumns(int columns) {
        super.setColumns(columns);
        this.content.setColumns(columns);
    }

    @Override
    public final void addControl(SizedView control) {
        // Controls are added to content, not to this view; dirty marks the grid for rebuilding.
        this.controls.add(control);
        this.content.addView(control.getView());
        this.dirty = true;
    }

    @Override
    public final void relayout() {
        // The grid is rebuilt from the number of children in content.
        this.buildGrid(this.content.getChildCount());
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The visible height is the smallest of the bounds' height, availableScreenHeight and
        // scrollHeight. Example: bounds of 1000, available 800 and scroll height 600 give 600.
        // Both limits start at 0, which collapses the scroll view until they are set.
        int layoutHeight = bottom - top;
        int width = right - left;
        int drawHeight =  layoutHeight;
        if(layoutHeight > this.availableScreenHeight) {
            drawHeight = this.availableScreenHeight;
        }
        if(drawHeight > this.scrollHeight) {
            drawHeight = this.scrollHeight;
        }
        this.scrollView.layout(0,  0, width, drawHeight);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int mw = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int mh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        // Only the scroll view is measured here; content is measured through it.
        this.scrollView.measure(mw, mh);
        this.setMeasuredDimension(width, height);
    }
}
