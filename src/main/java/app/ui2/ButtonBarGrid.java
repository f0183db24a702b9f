/*
 * Arranges equally sized button views in a grid, inside space that the caller describes through
 * the public width, height, bar and spacing fields. onMeasure sizes every cell to the largest
 * child. On its first run with children it also subtracts the bar and spacing from that space,
 * picks columns and rows, and adds padding to the cell size. onLayout then spreads the leftover
 * width and height as even gaps between cells. The measured flag keeps the subtraction and the
 * padding from being applied twice.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.GridLayout;

import app.model.ClientHelper;
import app.settings2.DeviceAppearanceSettings;

public final class ButtonBarGrid extends GridLayout {
    public boolean measured;

    /**
     * The caller sets width and height. The first measure reduces them once, and both later passes
     * use the reduced values.
     */
    public int bottomBarHeight = 0;
    public int height = 0;
    public int width = 0;
    public int bottomSpace = 0;
    public int sideSpace = 0;

    public int cellWidth;
    public int cellHeight;
    public int rows = 0;
    public int columns = 0;

    public int margin = 0;
    public int padding = 0;

    public int measuredHeight = 0;

    public ClientHelper host;
    public int screenOrientation = 0;
    public Context context;

    /**
     * Reads the force-to-bottom preference, which defaults to false. It uses the context field,
     * which the constructor does not set, so the caller must assign it before the first measure
     * with children.
     */
    private boolean getButtonForcedToBottomSetting() {
        DeviceAppearanceSettings appearanceSettings = new DeviceAppearanceSettings(context);
        if (appearanceSettings.getBoolean("preferences_appearance_use_force_button_bar_to_the_bottom" , false)) {
            return true;
        }
        return false;
    }

    public ButtonBarGrid(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            // Each child is measured at its own size first, so the sizes read below are its own.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // cellWidth and cellHeight are never reset in this class, so they only grow to the
            // largest child seen.
            if (cellHeight < child.getMeasuredHeight()) {
                cellHeight = child.getMeasuredHeight();
            }
            if (cellWidth < child.getMeasuredWidth()) {
                cellWidth = child.getMeasuredWidth();
            }
        }
        if (!measured) {
            int controlCount = this.getChildCount();
            boolean forcedAtBottom;
            forcedAtBottom = getButtonForcedToBottomSetting();

            // Bar at the bottom (portrait, or forced by the setting): height loses the bar and
            // the bottom space. Bar at the side (landscape): height loses the bar and width loses
            // the side space.
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT || forcedAtBottom) {
                height = height - bottomBarHeight - bottomSpace;
            }
            else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE && !forcedAtBottom) { //side
                height -= bottomBarHeight;
                width -= sideSpace;
            }

            // Space per button, with padding and margin on both sides. Example: width 700, cell
            // 100, padding 10 and margin 5 give 130 per button and 5 columns.
            int cSum = cellWidth + padding * 2 + margin * 2;
            double controlsPerRow = Math.floor((double) width / (double) cSum);
            // At least one column, even when a single cell is wider than the space.
            columns  = Math.max(1, (int) Math.ceil(controlsPerRow));
                int rows = (int)Math.ceil((double) controlCount / columns);
                if (rows < 1) {
                    rows = 1;
                }
                if (columns > controlCount)
                    columns = controlCount;

                // a single row of four or more buttons is split into two rows
                if (controlCount >= 4) {
                    if (rows == 1) {
                        // Example: 5 buttons that fit on one row give 2 columns, and this.rows
                        // below becomes 3.
                        columns = controlCount / 2;
                    }
                }
            measured = true;
            // this.rows is recomputed from the final column count; the local rows above only
            // decides whether to split.
            this.rows = (int) Math.ceil((double) this.getChildCount() / columns);
            if (this.rows == 0) this.rows = 1;

            // Padding is added after the column count is chosen, so the columns were computed from
            // the unpadded width.
            cellWidth += padding * 2;

            cellHeight += padding * 2;
        }

        int widthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            child.measure(widthSpec, heightSpec);
        }

        // The cell heights are summed with one pixel between rows, then the margin is added at top
        // and bottom.
        int cellsHeight = (cellHeight * rows) + (rows - 1);
        measuredHeight = cellsHeight + margin * 2;
        // The grid takes the larger of the remaining height and the height its rows need.
        if (height - bottomSpace > measuredHeight) {
            setMeasuredDimension(width, height - bottomSpace);
        }
        else {
            setMeasuredDimension(width, measuredHeight);
        }
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        if (this.getChildCount() == 0)
            return;
        // spaceLeft is the height not covered by cells. It is split into rows + 1 equal gaps: one
        // above each row and one below the last.
        int spaceLeft = height - bottomSpace > measuredHeight
                ? height - bottomSpace - (rows * cellHeight)
                : measuredHeight - (rows * cellHeight);
        int verticalSpace = spaceLeft / (rows + 1);
        // Horizontal slack becomes one gap per column, with half a gap before the first. Example:
        // width 600, cell 130 and 4 columns leave 80, giving gaps of 20 and a first x of 10.
        spaceLeft = width - (cellWidth * columns);
        int horizontalSpace = spaceLeft / columns;
        int startHorizontalSpace = horizontalSpace / 2;
        int startVerticalSpace = verticalSpace;
        int col = 1;
        int x = startHorizontalSpace, y = startVerticalSpace;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Padding is set on every child before it is placed in its cell.
            child.setPadding(padding, padding, padding, padding);
            child.layout(x, y, x + cellWidth, y + cellHeight);
            x += cellWidth + horizontalSpace;
            col++;
            if (col > columns) {
                x = startHorizontalSpace;
                y += cellHeight + verticalSpace;
                col = 1;
            }
        }
    }

}
