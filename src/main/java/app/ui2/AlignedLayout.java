/*
 * Lays out FlowLayout children in a grid with a set number of columns, and gives extra room to
 * cells that are centered, right-aligned, middle-aligned or bottom-aligned. onMeasure reads each
 * FlowLayout child's own size and alignments into cells, measures the child exactly at that size,
 * and sums the tallest cell of each row into the height. onLayout then works from cells alone: it
 * sizes the columns and rows, shares the leftover width and height among the columns and rows that
 * hold aligned cells, and places each child inside its cell. columns must be positive before the
 * first pass, and onLayout relies on the cells filled by the latest onMeasure.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.model.Alignment;
import app.model.VerticalAlignment;

public final class AlignedLayout extends ViewGroup {
    /**
     * Column count of the grid. onMeasure and onLayout lower it to the child count when it is
     * larger, and it must be positive because onLayout takes remainders by it.
     */
    public int columns;
    /**
     * One CellInfo per FlowLayout child, in child order, rebuilt on every measure and read by
     * onLayout. A cell's index matches its child's index only while every child is a FlowLayout.
     */
    public ArrayList cells = new ArrayList();

    public AlignedLayout(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Cleared first so that a second measure pass does not append a second set of cells.
        cells.clear();
        // This lowers the field itself, so the smaller count stays for later passes even after
        // more children are added.
        if (columns > childCount)
            columns = childCount;
        int height = 0;
        int rowHeight = 0;
        int columnNum = 1;
        int cellHeight = 0;
        int cellWidth = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof FlowLayout) {
                FlowLayout flowLayout = (FlowLayout) child;
                flowLayout.ensureLayout();
                // The cell width is the FlowLayout's summed preferred column sizes plus its
                // margins and padding, and the height comes from getLayoutHeight. The ensureLayout
                // call above first rebuilds the child's grid if it is dirty, so these totals are
                // current.
                cellWidth = flowLayout.contentWidth + flowLayout.totalWidth;
                cellHeight = flowLayout.getLayoutHeight();
                VerticalAlignment vA = flowLayout.getVerticalAlignment();
                Alignment hA = flowLayout.getHorizontalAlignment();
                CellInfo cellInfo = new CellInfo();
                cellInfo.width = cellWidth;
                cellInfo.height = cellHeight;
                cellInfo.verticalAlignment = vA;
                cellInfo.horizontalAlignment = hA;
                cells.add(cellInfo);
                // rowHeight tracks the tallest cell of the row in progress. Example with 2 columns
                // and cell heights 30, 50, 40: the first row adds 50, the partial second row adds
                // 40 after the loop, giving 90.
                if (cellHeight > rowHeight)
                    rowHeight = cellHeight;
                columnNum ++;
                // Height grows when a row is completed, by that row's tallest cell.
                if (columnNum > columns) {
                    height += rowHeight;
                    columnNum = 1;
                    rowHeight = 0;
                }
            }
            // Each child is measured exactly at the most recently recorded cell size, so a
            // FlowLayout gets the extent it reported.
            int widthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        }
        // A last row left partial is still to be added.
        height += rowHeight;
        // Width is the spec size as given, whatever its mode; only the height is derived from the
        // cells.
        setMeasuredDimension(width, height);
    }


    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0)
            return;

        int boxWidth = r - l;
        int boxHeight = b - t;
        boxWidth -= 12;

        if (columns > count)
            columns = count;

        // First pass: collect, once each, the indices of columns that hold a Center or Right cell.
        // column cycles from 0 to columns - 1 over the cells in order.
        ArrayList<Integer> columnsToAlign = new ArrayList<>();

        // These per-column and per-row tables hold 500 entries, so the grid must stay under 500
        // columns and under 500 rows.
        int[] columnWidth = new int[500];
        int[] rowHeight = new int[500];
        int column = 0;

        for (int i = 0; i < cells.size(); i++)
        {
            if ((((CellInfo)cells.get(i)).horizontalAlignment == Alignment.Center)
                    || ((CellInfo)cells.get(i)).horizontalAlignment == Alignment.Right) {
                if (!columnsToAlign.contains(column)) {
                    columnsToAlign.add(column);
                }
            }
            column++;
            if (column % columns == 0)
                column = 0;
        }

        // This is never zero where it divides below, because that division only runs for an
        // aligned cell, and that cell's column is then in the list.
        int countColsToAlign = columnsToAlign.size();
        column = 0;
        int colCount = columns;

        // width taken by cells that are not centered or right aligned
        for (int i = 0; i < cells.size(); i++)
        {
            if ((((CellInfo)cells.get(i)).horizontalAlignment == Alignment.Center)
                    || ((CellInfo)cells.get(i)).horizontalAlignment == Alignment.Right) {
            }
            else {
                columnWidth[column] = Math.max(columnWidth[column], ((CellInfo)cells.get(i)).width);
            }
            column++;
            if (column % colCount == 0)
                column = 0;
        }

        column = 0;
        int[] columnsSize = new int[500];

        // columnWidth[j] is the widest of column j's plain cells over all rows. Aligned columns
        // split what the other columns leave equally. Example: box 600, others 200, 2 aligned
        // columns gives 200 each.
        for (int i = 0; i < cells.size(); i++)
        {
            int cellSizeToArrange = ((CellInfo)cells.get(i)).width;

            if ((((CellInfo)cells.get(i)).horizontalAlignment == Alignment.Center)
                || ((CellInfo)cells.get(i)).horizontalAlignment == Alignment.Right) {
                int otherColumnsWidth = 0;
                for (int j = 0; j < colCount; j++) {
                    if (j!= column)
                        otherColumnsWidth += columnWidth[j];
                }
                int alignedWidth = (boxWidth - otherColumnsWidth) / countColsToAlign;
                    if (alignedWidth > cellSizeToArrange)
                        cellSizeToArrange = (boxWidth - otherColumnsWidth) / countColsToAlign;

            }

            // An aligned cell counts with the larger of its own width and the equal share.
            // columnsSize keeps the largest result per column, so a column with only plain cells
            // ends at its widest cell.
            if (cellSizeToArrange > columnsSize[column]){
                columnsSize[column] = cellSizeToArrange;}
            column++;
            if (column % colCount == 0)
                column = 0;
        }

        // Rows needed for count children, rounded up: 7 children in 3 columns gives 2, then 3.
        int rowCount = count / columns;
        if (count % columns != 0) {
            rowCount += 1;
        }

        // The row passes mirror the column passes. They find rows holding a Middle or Bottom cell,
        // then the tallest plain cell per row, then an equal share of the leftover box height for
        // each aligned row.
        ArrayList<Integer> rowsToAlign = new ArrayList<>();

        column = 0;

        // In the row passes the index is the cell's row: the cell index divided by columns.
        for (int i = 0; i < cells.size(); i++)
        {
            if ((((CellInfo)cells.get(i)).verticalAlignment == VerticalAlignment.Middle)
                    || ((CellInfo)cells.get(i)).verticalAlignment == VerticalAlignment.Bottom) {
                if (!rowsToAlign.contains(column)) {
                    rowsToAlign.add(column);
                }
            }
            column = (i + 1) / columns;
        }

        // This is never zero where it divides, for the same reason as countColsToAlign.
        int countRowsToAlign = rowsToAlign.size();
        column = 0;

        // height taken by cells that are not middle or bottom aligned
        for (int i = 0; i < cells.size(); i++)
        {
            if ((((CellInfo)cells.get(i)).verticalAlignment == VerticalAlignment.Middle)
                    || ((CellInfo)cells.get(i)).verticalAlignment == VerticalAlignment.Bottom) {
            }
            else {
                rowHeight[column] = Math.max(rowHeight[column], ((CellInfo)cells.get(i)).height);
            }
            column = (i + 1) / columns;
        }

        column = 0;
        int[] rowsSize = new int[500];

        for (int i = 0; i < cells.size(); i++)
        {
            int cellSizeToArrange = ((CellInfo)cells.get(i)).height;
            if ((((CellInfo)cells.get(i)).verticalAlignment == VerticalAlignment.Middle)
                    || ((CellInfo)cells.get(i)).verticalAlignment == VerticalAlignment.Bottom) {
                int otherRowsHeight = 0;
                for (int j = 0; j < rowCount; j++) {
                    if (j!= column)
                        otherRowsHeight += rowHeight[j];
                }
                int alignedHeight = (boxHeight - otherRowsHeight) / countRowsToAlign;
                if (alignedHeight > cellSizeToArrange)
                    cellSizeToArrange = (boxHeight - otherRowsHeight) / countRowsToAlign;

            }

            if (cellSizeToArrange > rowsSize[column]){
                rowsSize[column] = cellSizeToArrange;}
            column = (i + 1) / columns;
        }

        // x and y are the top-left corner of the current cell. columnNum and rowNum count from 1,
        // so the size tables are read at columnNum - 1 and rowNum - 1.
        int x = 0;
        int y = 0;
        int columnNum = 1;
        int rowNum = 1;

        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            int cellWidth = 0;
            int moveRightBy = 0;
            int left = x;
            int top = y;

            if (child instanceof FlowLayout) {
                FlowLayout layout = (FlowLayout) child;
                if (layout.getHorizontalAlignment() == Alignment.Center) {
                    // Centered: the offset is half the column size minus half the cell width.
                    // Example: a column of 200 and a cell of 80 give 100 - 40 = 60.
                    moveRightBy = columnsSize[columnNum - 1]/2 - ((CellInfo)cells.get(index)).width/2;
                    cellWidth = columnsSize[columnNum - 1];
                        left += moveRightBy;
                }
                else if (layout.getHorizontalAlignment() == Alignment.Right) {
                    cellWidth = columnsSize[columnNum - 1];
                        // Right: the offset is the column size less the cell width, e.g. 200 - 80
                        // = 120.
                        moveRightBy = cellWidth - ((CellInfo)cells.get(index)).width;
                        left += moveRightBy;
                }
                if (layout.getVerticalAlignment() == VerticalAlignment.Middle) {
                    // Middle and Bottom work the same way against the row size in rowsSize.
                    int moveDownBy = rowsSize[rowNum - 1] / 2 - ((CellInfo)cells.get(index)).height/2;
                    top += moveDownBy;
                }
                else if (layout.getVerticalAlignment() == VerticalAlignment.Bottom) {
                    int moveDownBy = rowsSize[rowNum - 1] - ((CellInfo)cells.get(index)).height;
                    top += moveDownBy;
                }
            }

            // The child keeps the width and height recorded in its cell; only its position depends
            // on the column and row sizes.
            child.layout(left, top, left +  ((CellInfo)cells.get(index)).width, top +  ((CellInfo)cells.get(index)).height);
            // Both branches move x by this column's size from columnsSize, so the next cell starts
            // at the column edge whatever the child's own width.
            if (cellWidth > 0)
                x += cellWidth;
            else
                x += columnsSize[columnNum - 1];

            // y is the row's top. At the end of a row it moves down by the finished row's size.
            columnNum++;
            if (columnNum > columns) {
                y += rowsSize[rowNum - 1];
                rowNum ++;
                x = 0;
                columnNum = 1;
            }
        }
    }



    /**
     * Takes effect on the next measure, and is not clamped here.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    @Override
    public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
