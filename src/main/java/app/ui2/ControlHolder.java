/*
 * Holds one SizedView and places its view inside the given bounds, inset by hmargin and vmargin on
 * each side.
 */
package app.ui2;

import android.content.Context;
import android.view.ViewGroup;

import app.base3.SizedView;

public final class ControlHolder extends ViewGroup {
    public SizedView control;

    public int hmargin;
    public int vmargin;

    public ControlHolder(Context context) {
        super(context);
    }

    public SizedView getControl() {
        return control;
    }

    public int getHmargin() {
        return hmargin;
    }

    public int getVmargin() {
        return vmargin;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no control set there is nothing to place.
        if (control == null)
            return;
        // The right and bottom edges subtract the margin again, so the view is inset on all four
        // sides. Example: width 300 and hmargin 10 span 10 to 290.
        final int width = r - l - hmargin;
        final int height = b - t - vmargin;

        control.getView().layout(hmargin, vmargin, width, height);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as they are, whatever their mode; the child is not measured here.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    public void setControl(SizedView control) {
        this.control = control;
        // Any previous view is removed, so the holder keeps only this control's view. control must
        // be non-null.
        this.removeAllViews();
        this.addView(this.control.getView());
    }

    public void setHmargin(int hmargin) {
        this.hmargin = hmargin;
    }

    public void setVmargin(int vmargin) {
        this.vmargin = vmargin;
    }
}
