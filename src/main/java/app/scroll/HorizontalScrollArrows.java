/*
 * Adds two tappable arrow drawables, drawn over the left and right edges of the right-aligning
 * horizontal scroller, that page it to the next child of its single inner ViewGroup. In both
 * arrays index 0 is the left arrow and index 1 the right. Each layout and scroll change runs
 * updateArrows, which enables an arrow only while scrolling that way is possible and moves both
 * arrows to the visible edges. A DOWN on an enabled arrow starts tracking, after which the whole
 * gesture goes to onTouchEvent, which scrolls on UP over an arrow.
 */
package app.scroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link HorizontalScrollView} with {@link android.R.attr#drawableLeft}/
 * {@link android.R.attr#drawableRight} arrows, which scroll in increments of the width of the
 * adjacent view on that side, rather than a predetermined offset.
 */
public abstract class HorizontalScrollArrows extends RightAlignedHorizontalScrollView {

    /**
     * Array order fixes the TypedArray indices read in the constructor: 0 is the left arrow, 1 the
     * right.
     */
    public static final int[] EDGE_DRAWABLE_ATTRS = {
        android.R.attr.drawableLeft, android.R.attr.drawableRight
    };
    public static final int[] PRESSED_STATE = {android.R.attr.state_pressed};

    /**
     * arrowEnabled[i] is true only while arrows[i] is non-null, because setArrowDrawable and
     * updateArrows both set it false for a null slot; draw and pressArrowAt rely on this and skip
     * null checks.
     */
    public final Drawable[] arrows = new Drawable[2];
    public final boolean[] arrowEnabled = new boolean[2];

    /**
     * Scratch rectangles; arrowRect is also reused for the target child's rect, which is harmless
     * because setBounds copies the values into the drawable.
     */
    public final Rect viewRect = new Rect();
    public final Rect arrowRect = new Rect();
    /**
     * Set by a DOWN on an enabled arrow and cleared by the following UP or CANCEL.
     */
    public boolean tracking = false;

    public HorizontalScrollArrows(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A view that will not draw and has no background can have draw skipped, which would leave
        // the arrows unpainted.
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, EDGE_DRAWABLE_ATTRS);
        setArrowDrawable(a.getDrawable(0), 0);
        setArrowDrawable(a.getDrawable(1), 1);
        a.recycle();
    }

    @Override
    public final boolean canScrollHorizontally(int direction) {
        // The scroll range minus the extent is how far the content can move. With range 300 and
        // extent 100 the limit is 200: left needs an offset above 0, right an offset below 199.
        // Narrower content gives a negative limit, so both directions report false.
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    /**
     * Check whether the given point is on the given arrow, and update the arrow's pressed state.
     * @return Whether the given point was on top of the given arrow
     */
    public final boolean pressArrowAt(int i, int x, int y) {
        boolean enabled = arrowEnabled[i];
        if (enabled) {
            Drawable arrow = arrows[i];
            // x and y must be in scrolled content coordinates, to match the bounds that
            // updateArrows derives from getDrawingRect.
            boolean focus = arrow.getBounds().contains(x, y);
            if (arrow.setState(focus ? PRESSED_STATE : null)) {
                invalidate();
            }
            return focus;
        } else {
            // A disabled arrow never reports a hit, so touches at an end the content cannot scroll
            // toward fall through to normal scrolling.
            return false;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        // The arrows are painted after the content so they sit on top. The canvas is already
        // shifted by the scroll offset.
        super.draw(canvas);
        boolean[] e = arrowEnabled;
        if (e[0]) arrows[0].draw(canvas);
        if (e[1]) arrows[1].draw(canvas);
    }

    /**
     * Scroll left/right to bring the adjacent child in that direction on screen. This method
     * requires that the scrolled view have a single {@link ViewGroup} child.
     */
    public final void scrollToAdjacentChild(int i) {
        int direction;
        if (i == 0) {
            direction = View.FOCUS_LEFT;
        } else {
            direction = View.FOCUS_RIGHT;
        }

        // target is the visible left edge in child coordinates. With children starting at 0, 100,
        // 200 and 300 and scrollX 150, the backward scan picks the child at 100.
        int target = getScrollX() - getPaddingLeft();
        ViewGroup parent = (ViewGroup) getChildAt(0);
        int childCount = parent.getChildCount();
        View child = null;
        if (direction == View.FOCUS_LEFT) {
            for (int j = childCount - 1; j >= 0; j--) {
                View v = parent.getChildAt(j);
                if (v.getLeft() < target) {
                    child = v;
                    break;
                }
            }
        } else if (direction == View.FOCUS_RIGHT) {
            // With a width of 200 the edge becomes 350, so among right edges 100, 200, 300 and 400
            // the forward scan picks the child ending at 400.
            target += getWidth();
            for (int j = 0; j < childCount; j++) {
                View v = parent.getChildAt(j);
                if (v.getRight() > target) {
                    child = v;
                    break;
                }
            }
        }

        if (child != null) {
            Rect r = arrowRect;
            child.getDrawingRect(r);

            // Passing false lets the scroll animate rather than jump.
            requestChildRectangleOnScreen(child, r, false);
        }
        // The sound plays even when no adjacent child was found.
        playSoundEffect(i == 0 ? SoundEffectConstants.NAVIGATION_LEFT : SoundEffectConstants.NAVIGATION_RIGHT);
    }

    /**
     * Set a drawable to use as an arrow, which should support the
     * {@link android.R.attr#state_pressed} state and have intrinsic dimensions.
     */
    public final void setArrowDrawable(Drawable d, int i) {
        // Detaching the old drawable stops its invalidations from reaching this view.
        Drawable existing = arrows[i];
        if (existing != null) {
            existing.setCallback(null);
        }
        arrows[i] = d;
        // This is provisional; the next updateArrows narrows it to whether scrolling that way is
        // possible.
        arrowEnabled[i] = d != null;
        if (d != null) {
            d.setCallback(this);
            d.setState(null);
        }
    }

    public final void updateArrows() {
        Drawable[] arr = arrows;
        if (arr[0] != null) {
            arrowEnabled[0] = canScrollHorizontally(-1);
        } else {
            arrowEnabled[0] = false;
        }
        if (arr[1] != null) {
            arrowEnabled[1] = canScrollHorizontally(1);
        } else {
            arrowEnabled[1] = false;
        }

        Rect r = viewRect;
        // The drawing rect includes the scroll offset, so the bounds must be recomputed after each
        // scroll to stay at the visible edges.
        getDrawingRect(r);
        Rect d = arrowRect;
        if (arr[0] != null) {
            /*
             * Set bounds for the left arrow drawable, making it vertically centered and
             * horizontally aligned to the left.
             */
            Gravity.apply(Gravity.LEFT | Gravity.CENTER_VERTICAL,
                    arr[0].getIntrinsicWidth(), arr[0].getIntrinsicHeight(),
                    r, d);
            arr[0].setBounds(d);
        }
        if (arr[1] != null) {
            /*
             * Set bounds for the right arrow drawable, making it vertically centered and
             * horizontally aligned to the right.
             */
            Gravity.apply(Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                    arr[1].getIntrinsicWidth(), arr[1].getIntrinsicHeight(),
                    r, d);
            arr[1].setBounds(d);
        }
    }

    /*
     * Event handlers
     */

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting every later event of the gesture keeps children from receiving it.
        if (tracking) {
            return true;
        }
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            int viewX = (int) event.getX();
            int x = getScrollX() + viewX;
            int viewY = (int) event.getY();
            int y = getScrollY() + viewY;
            // Short-circuit evaluation: once the left arrow is hit, the right one is not tested.
            if (pressArrowAt(0, x, y) || pressArrowAt(1, x, y)) {
                tracking = true;
                return true;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateArrows();
    }

    @Override
    public final void onScrollChanged(int l, int t, int ol, int ot) {
        super.onScrollChanged(l, t, ol, ot);
        updateArrows();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!tracking) {
            return super.onTouchEvent(event);
        }
        final int action = event.getActionMasked();
        int viewX = (int) event.getX();
        int x = getScrollX() + viewX;
        int viewY = (int) event.getY();
        int y = getScrollY() + viewY;

        switch (action) {
            case MotionEvent.ACTION_UP:
                // Clicking outside of the arrows should not scroll to an adjacent view.
                if (pressArrowAt(0, x, y)) {
                    scrollToAdjacentChild(0);
                } else if (pressArrowAt(1, x, y)) {
                    scrollToAdjacentChild(1);
                }
                {
                    // Both arrows are cleared through the array rather than arrowEnabled, so an
                    // arrow disabled by the scroll still loses its pressed look.
                    Drawable d;
                    if ((d = arrows[0]) != null && d.setState(null)) {
                        invalidate();
                    }
                    if ((d = arrows[1]) != null && d.setState(null)) {
                        invalidate();
                    }
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Dragging off an arrow unpresses it and dragging back presses it again; this
                // decides whether UP scrolls.
                pressArrowAt(0, x, y);
                pressArrowAt(1, x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends tracking without scrolling, and clears the pressed states.
                for (Drawable d : arrows) {
                    if (d != null && d.setState(null)) {
                        invalidate();
                    }
                }
                tracking = false;
                break;
        }
        // Every event is consumed while tracking, including actions not handled above.
        return true;
    }

    @Override
    public final boolean verifyDrawable(Drawable who) {
        // Claiming the arrows lets their callbacks, registered in setArrowDrawable, redraw this
        // view.
        return who == arrows[0] || who == arrows[1] || super.verifyDrawable(who);
    }
}
