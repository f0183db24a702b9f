/*
 * Fills its whole area with the one view supplied by a SizedView, measuring it at exactly the
 * parent size and placing it at the origin. setMainview must run before the first measure or
 * layout, because both dereference mainView.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.base3.SizedView;

public final class MainViewLayout extends ViewGroup {

    public SizedView mainView;

    public MainViewLayout(Context context) {
        super(context);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final View mv = this.mainView.getView();
        mv.layout(0, 0, right - left, bottom - top);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        this.mainView.getView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        this.setMeasuredDimension(width, height);
    }

    public void setMainview(SizedView v) {
        this.mainView = v;
        this.addView(v.getView());
    }
}
