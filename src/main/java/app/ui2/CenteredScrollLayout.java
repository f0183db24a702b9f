/*
 * Holds a single-column ButtonBarGrid inside a ScrollView and centres it vertically when it is
 * shorter than the available height. The constructor measures the display's physical size to pick
 * padding and margin bands for the grid, scaled through the host's densityScale, and sets fixed
 * bottom-bar and spacing values. onMeasure gives both the grid and the scroll view the exact
 * parent size, and onLayout then uses the grid's measured height to place the scroll view.
 */
package app.ui2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.layout.LayoutManager;
import app.model.ClientHelper;

public final class CenteredScrollLayout extends ViewGroup {

    public final ScrollView scrollView;
    public final ButtonBarGrid content;

    public CenteredScrollLayout(Context context, ClientHelper host) {
        super(context);
        this.scrollView = new ScrollView(context);
        this.content = new ButtonBarGrid(context);
        this.content.columns = 1;

        this.content.measured = false;
        this.content.padding = 0;
        this.content.context = context;
        this.content.host = host;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }

        this.content.height = metrics.heightPixels;
        this.content.width = metrics.widthPixels;
        // Diagonal in inches, from pixels and per-axis dpi. Example: 1080x1920 at 480 dpi gives
        // 2.25 and 4 inches, a diagonal of about 4.59, which picks padding 7 and margin 4. Without
        // a window service the metrics stay zero, the division yields NaN, every comparison fails
        // and the last branch applies.
        double diagonal = Math.sqrt(Math.pow((double) this.content.width / metrics.xdpi, 2) + Math.pow((double) this.content.height / metrics.ydpi, 2));
        LayoutManager layoutManager = (LayoutManager)host;
        // Each band includes its upper bound. Values are scaled through the host's `densityScale`, so
        // `host` must be a `LayoutManager`.
        if (diagonal > 10) {
            this.content.padding = layoutManager.densityScale.scale(58);
            this.content.margin = layoutManager.densityScale.scale(14);
        } else if (diagonal > 9 && diagonal <= 10) {
            this.content.padding = layoutManager.densityScale.scale(50);
            this.content.margin = layoutManager.densityScale.scale(12);
        } else if (diagonal > 8 && diagonal <= 9) {
            this.content.padding = layoutManager.densityScale.scale(39);
            this.content.margin = layoutManager.densityScale.scale(10);
        } else if (diagonal > 7 && diagonal <= 8) {
            this.content.padding = layoutManager.densityScale.scale(30);
            this.content.margin = layoutManager.densityScale.scale(8);
        } else if (diagonal > 6 && diagonal <= 7) {
            this.content.padding = layoutManager.densityScale.scale(21);
            this.content.margin = layoutManager.densityScale.scale(6);
        } else if (diagonal > 5 && diagonal <= 6) {
            this.content.padding = layoutManager.densityScale.scale(7);
            this.content.margin = layoutManager.densityScale.scale(4);
        } else if (diagonal > 4 && diagonal <= 5) {
            this.content.padding = layoutManager.densityScale.scale(7);
            this.content.margin = layoutManager.densityScale.scale(4);
        } else {
            this.content.padding = layoutManager.densityScale.scale(2);
            this.content.margin = layoutManager.densityScale.scale(4);
        }

        // Stores the current configuration orientation constant as `screenOrientation`.
        this.content.screenOrientation = this.content.getResources().getConfiguration().orientation;
        // These fixed values are scaled like the padding but do not depend on the screen size.
        this.content.bottomBarHeight = layoutManager.densityScale.scale(48);
        this.content.bottomSpace = layoutManager.densityScale.scale(40);
        this.content.sideSpace = layoutManager.densityScale.scale(28);


        this.addView(this.scrollView);
        this.scrollView.setScrollbarFadingEnabled(false);
        this.scrollView.addView(this.content);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // When the frame is taller than the grid, the scroll view shrinks to the grid's height and
        // is offset by half the slack. Example: an 800 px frame and a 500 px grid give offset 150,
        // so the scroll view spans 150 to 650. Otherwise it fills the frame and scrolls.
        int renderHeight = bottom - top;
        int offset = 0;
        if (renderHeight > this.content.getMeasuredHeight()) {
            offset = (renderHeight - this.content.getMeasuredHeight()) / 2;
            renderHeight = this.content.getMeasuredHeight();
        }
        this.scrollView.layout(0, offset, right - left, renderHeight + offset);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Both children are measured at exactly this view's size, and onLayout compares against
        // the grid's resulting measured height.
        int mw = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int mh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        this.content.measure(mw, mh);
        this.scrollView.measure(mw, mh);
        this.setMeasuredDimension(width, height);
    }
}
