package app.grid;

import android.view.View;

import e.client.g2.views.ClassicGridHeaderView;

import app.ui.input.ClearListener;
import app.ui.input.EnterListener;
import app.ui.input.NameValueTagView;
import app.ui.input.ValueChangedListener;
import app.ui2.GridHeaderBinder;

import java.util.ArrayList;

/**
 * Connects input callbacks (clear, enter, row select) and header binding to the grid it wraps;
 * holds no state besides the grid and the kind of callback it was made for.
 */
public final class GridScrollController implements ClearListener, ValueChangedListener, EnterListener, GridHeaderBinder {

    public int kind;

    public final GridView2 grid;

    public GridScrollController(GridView2 grid) {
        // Default kind is 6.
        this(grid, 6);
    }

    public GridScrollController(GridView2 grid, int kind) {
        this.kind = kind;
        this.grid = grid;
    }

    @Override
    public void onValueChanged() {
        grid.applyFilters();
    }

    public int getHorizontalOffset() {
        // Scroll position relative to the padded content, e.g. scrollX 40 with left padding 8
        // gives 32.
        return grid.scrollViewHorizontal.getScrollX() - grid.scrollViewHorizontal.getPaddingLeft();
    }

    public int syncVerticalOffset() {
        // Stores the offset on the data view and returns the same value.
        grid.dataView.verticalOffset = grid.scrollViewVertical.getScrollY() - grid.scrollViewVertical.getPaddingTop();
        return grid.scrollViewVertical.getScrollY() - grid.scrollViewVertical.getPaddingTop();
    }

    @Override
    public void onEnterPressed() {
        // Enter acts like tapping the first visible row, or passes null when no rows are shown.
        grid.onRowTapped(grid.dataView.getRows().size() > 0 ? (RowData) grid.dataView.getRows().get(0) : null);
    }

    @Override
    public void onClear(NameValueTagView view) {
        grid.filterContainer.removeView(view);
        view.setValue("");
    }

    public void setHeaderData(RowData data, ArrayList<Integer> columnWidths) {
        grid.headerDataView.setVisibility(View.VISIBLE);
        grid.headerDataView.setGridView(grid.dataView);
        ClassicGridHeaderView header = grid.headerDataView;
        header.gridData = data;
        header.columnWidths = columnWidths;
        // total width includes the padding on both sides of every column
        int totalWidth = 0;
        // Widths 100 and 50 with cellPadding 4 give 100 + 8 + 50 + 8 = 166.
        for (Integer width : columnWidths)
            totalWidth = width.intValue() + (header.padding * 2 + totalWidth);
        header.measuredWidth = totalWidth;
        header.invalidate();
    }

}
