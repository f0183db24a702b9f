package app.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView which supports a right-gravity child, switching the child to LEFT
 * gravity while it is too wide to fit and restoring RIGHT gravity once it fits again.
 */
public abstract class RightAlignedHorizontalScrollView extends HorizontalScrollView {
    public boolean rightAligned = false;
    public boolean suppressScroll = false;

    public RightAlignedHorizontalScrollView(Context context, AttributeSet attrs) {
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
            // With a 900 px child in a 700 px view without padding the range is 200; a narrower
            // child gives 0.
            scrollRange = Math.max(0, childSize - parentSpace);
        }
        return scrollRange;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each layout pass lifts the hold set by the previous one.
        suppressScroll = false;
        // Widths around the first layout pass give how much the child grew.
        int wBefore = getChildView().getWidth();
        super.onLayout(changed, l, t, r, b);
        int wAfter = getChildView().getWidth();
        int wDiff = wAfter - wBefore;
        /*
        Switch a right-gravity child to LEFT gravity while it overflows; once the scroll range is
        zero again, the child's gravity is set back to RIGHT.
         */
        View child = getChildView();
        FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getLayoutParams();
        int vGravity = childParams.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if ((childParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            if (getScrollRange() > 0) {
                rightAligned = true;
                int hGravity = Gravity.LEFT;
                childParams.gravity = hGravity | vGravity;
                child.setLayoutParams(childParams);
                // Laid out again so the new gravity takes effect in this same pass.
                super.onLayout(changed, l, t, r, b);
            }
        } else if (rightAligned && getScrollRange() == 0) {
            rightAligned = false;
            // Restore RIGHT gravity
            int hGravity = Gravity.RIGHT;
            childParams.gravity = hGravity | vGravity;
            child.setLayoutParams(childParams);
            super.onLayout(changed, l, t, r, b);
        }
        // Keep the right edge in place when the child grows, then hold scrolling until the next layout
        if (rightAligned && wDiff > 0) {
            // Growing from 800 to 900 px scrolls by 100, keeping the right edge in place.
            scrollBy(wDiff, 0);
            // Set after scrollBy, which goes through scrollTo and would otherwise be blocked.
            suppressScroll = true;
        }
    }

    @Override
    public final void computeScroll() {
        // While held, pending fling or smooth-scroll steps are dropped.
        if (suppressScroll) return;
        super.computeScroll();
    }

    @Override
    public final void scrollTo(int x, int y) {
        if (suppressScroll) return;
        super.scrollTo(x, y);
    }
}
