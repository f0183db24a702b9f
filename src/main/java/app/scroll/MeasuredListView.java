package app.scroll;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import app.filter.FilterResetListener;
import app.grid.FormPanelCallbacks;
import app.grid.GridWidget;

public final class MeasuredListView extends android.widget.ListView {
    public FilterResetListener listener;

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (listener == null) return;
        GridWidget ctrl = ((FormPanelCallbacks)listener).screen;
        if (!ctrl.loaded) return;
        int offset = ctrl.scrollY;
        if (offset == 0) return;
        // Cleared before restoring, so the saved offset is applied on one measure pass only, not
        // on every later one.
        ctrl.loaded = false;
        // Find the row containing the pending offset and restore the position once
        MeasuredListView grid = ctrl.listView;
        // Each row gets the list's exact width and an unbounded height, so it reports its natural
        // height.
        int widthSpec = MeasureSpec.makeMeasureSpec(grid.getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        int row = 0;
        for (int i = 0; i < ctrl.adapter.getCount(); i++) {
            View child = ctrl.adapter.getView(i, null, grid);
            child.measure(widthSpec, heightSpec);
            height += child.getMeasuredHeight();
            if (height >= offset) {
                row = i;
                // back to the top of the row holding the offset
                height -= child.getMeasuredHeight();
                break;
            }
        }
        // With 100 px rows and scrollY 220, the loop stops at row 2 with its top at 200, giving
        // setSelectionFromTop(2, -20).
        grid.setSelectionFromTop(row, height - offset);
    }

    public void setOnMeasuredListener(FilterResetListener h) {
        listener = h;
    }

    public MeasuredListView(Context context) {
        super(context);
    }
}
