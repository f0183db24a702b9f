/*
 * Extends ScrollView so that every layout pass ends with a scroll request toward the bottom. It
 * also declares scrollTo and computeScroll final as plain pass-throughs, so subclasses cannot
 * override them.
 */
package app.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView which scrolls to the bottom after every layout.
 */
public abstract class BottomAnchoredScrollView extends ScrollView {

    public BottomAnchoredScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getChildView() {
        return getChildAt(0);
    }

    private int getScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int childSize = child.getWidth();
            int parentSpace = getWidth() - getPaddingLeft() - getPaddingRight();
            scrollRange = Math.max(0, childSize - parentSpace);
        }
        return scrollRange;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // getBottom() is this view's bottom edge in its parent, not a content height.
        // ScrollView.scrollTo clamps y to the child's scrollable range, so any value at least that
        // range lands at the bottom.
        scrollTo(0, getBottom());
    }


    @Override
    public final void computeScroll() {
        super.computeScroll();
    }

    @Override
    public final void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }
}
