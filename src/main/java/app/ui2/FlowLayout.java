/*
 * Lays out SizedView controls as a grid with columnCount columns, filled row by row in the order
 * they were added. buildGrid turns the controls into column lines and row lines, each holding the
 * largest minimum and preferred size of its controls, and adds totals for margins and padding.
 * onMeasure starts every line at its preferred size, shrinks lines toward their minimum until the
 * content fits, and measures each child exactly at its column and row size. onLayout positions the
 * children from those sizes, with margins, padding and alignment offsets. The dirty flag lets
 * ensureLayout rebuild the grid only after the controls or the column count change.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.base3.SizedView;
import app.base3.ViewStyle;
import app.log.FileLog;
import app.model.Alignment;
import app.model.Element2;
import app.model.VerticalAlignment;

public class FlowLayout extends ViewGroup
{
    public final ArrayList<FlowLine> columnLines = new ArrayList<FlowLine>();
    public final ArrayList<FlowLine> rowLines = new ArrayList<FlowLine>();
    public int columnCount = 0;
    public int rowCount = 0;

    public int hMargin = 0;
    public int vMargin = 0;

    public int hPad = 0;
    public int vPad = 0;

    public int totalWidth = 0;
    public int totalHeight = 0;

    public int contentWidth = 0;
    public int rowsWidth = 0;
    public int contentHeight = 0;
    public int rowsHeight = 0;

    /**
     * Content width and height after shrinking in onMeasure. onLayout uses them for centering and
     * alignment offsets.
     */
    public int adjustedWidth = 0, adjustedHeight = 0;

    public boolean center = false;
    public Alignment horizontalAlignment = Alignment.None;
    public VerticalAlignment verticalAlignment = VerticalAlignment.None;

    /**
     * Set by addControl and setColumns. The margin, padding and alignment setters leave it alone,
     * so the totals built from margins and padding are refreshed only on the next rebuild.
     */
    public boolean dirty = true;

    /**
     * Controls are kept in the same order as the child views, since buildGrid reads control i for
     * child i.
     */
    public final ArrayList<Element2> controls = new ArrayList<Element2>();

    public FlowLayout(Context context) {
        super(context);
        this.columnCount = 2;
    }

    public void addControl(SizedView control) {
        controls.add(control);
        super.addView(control.getView());
        dirty = true;
    }

    public int getLayoutWidth() {
        ensureLayout();
        // Sum of the row lines' minimum sizes plus the vertical margin and padding total,
        // rebuilding first if dirty.
        return rowsHeight + totalHeight;
    }

    public int getLayoutHeight() {
        ensureLayout();
        // Sum of the row lines' preferred sizes plus the vertical margin and padding total.
        // AlignedLayout uses this as the cell height.
        return rowsWidth + totalHeight;
    }

    public void relayout() {
        buildGrid(getChildCount());
    }

    public final void buildGrid(int childCount) {
        FileLog.debug("FlowLayout", "Updating layout grid");
        dirty = false;

        ArrayList<FlowLine> cl = columnLines;
        cl.clear();

        ArrayList<FlowLine> rl = rowLines;
        rl.clear();

        // Rows are rounded up, so the last row may be partial: 5 children in 2 columns give 3
        // rows. columnCount must be positive.
        rowCount = (int) Math.ceil((double) childCount / (double) columnCount);

        for (int i = 0; i < columnCount; i++) {
            cl.add(new FlowLine());
        }

        for (int r = 0; r < rowCount; r ++) {
            FlowLine fl = new FlowLine();

            int j = 0;
            // j is the position in the row and selects the column line. The i < childCount bound
            // stops at the last child in a partial row.
            for (int i = r * columnCount; i < r * columnCount + columnCount && i < childCount; i ++) {
                SizedView control = (SizedView)(controls.get(i));
                FlowLine lineColumn = cl.get(j);
                int minHeight = control.getMinHeight();

                int prefHeight;
                // When the style value is Integer.MAX_VALUE, the control's max height is used;
                // otherwise the larger of min height and the style value is used. Example: min 40
                // and style 60 give 60.
                if (control.style.minSize == Integer.MAX_VALUE)
                    prefHeight = control.getMaxHeight();
                else
                    prefHeight = Math.max(control.getMinHeight(), control.style.minSize);

                // The column line collects each control's height values, and the row line below
                // collects its width values.
                lineColumn.addControl(control, minHeight, prefHeight);
                int minWidth = control.getMinWidth();

                int prefWidth;
                if (control.style.maxSize == Integer.MAX_VALUE)
                    prefWidth = control.getMaxWidth();
                else
                    prefWidth = Math.max(control.getMinWidth(), control.style.maxSize);

                fl.addControl(control, minWidth, prefWidth);
                j ++;
            }
            rl.add(fl);
        }

        // Margins on both sides plus one pad between adjacent lines: hMargin 8, hPad 4 and 3
        // columns give 24. With no children the row list is empty and totalHeight becomes 2 *
        // vMargin - vPad.
        totalWidth = hMargin * 2 + hPad * (cl.size() - 1);
        totalHeight = vMargin * 2 + vPad * (rl.size() - 1);

        rowsWidth = 0; rowsHeight = 0;

        // Row lines give rowsWidth and rowsHeight, and column lines give contentWidth and
        // contentHeight, each summing preferred and minimum sizes.
        for (FlowLine line : rl) {
            rowsWidth += line.preferredSize;
            rowsHeight += line.minSize;
        }

        contentWidth = 0;
        contentHeight = 0;

        for (FlowLine line : cl) {
            contentWidth += line.preferredSize;
            contentHeight += line.minSize;
        }
    }

    public final void ensureLayout() {
        if (dirty)
            relayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int width = w;
        int height = h;

        ensureLayout();

        // wd and hd are the space left after margins and padding. df is how far the preferred
        // columns overrun wd, and is negative when they fit.
        int wd = width - totalWidth;
        int hd = height - totalHeight;
        int df = contentWidth - wd;

        ArrayList<FlowLine> minColumns = new ArrayList<FlowLine>();

        ArrayList<FlowLine> cl = this.columnLines;
        // Every column starts at its preferred size; only columns whose preferred size exceeds
        // their minimum can shrink.
        for (FlowLine line : cl) {
            line.setSize(line.preferredSize);
            if (line.preferredSize <= line.minSize)
                continue;
            minColumns.add(line);
        }

        int cw = contentWidth;

        // shrink the columns towards their minimum until the content fits
        while (cw > wd && minColumns.size() > 0) {
            int mc = minColumns.size();
            for (int i = 0; i < mc; i++) {
                FlowLine line = minColumns.get(i);
                // Each step spreads the remaining overrun over the columns still to visit, so
                // later columns absorb rounding. Example: an overrun of 30 over 3 columns asks 10
                // of the first; if it can give only 4, it is dropped and the next is asked for 26
                // / 2 = 13.
                int dv = df / (mc - i);
                int rm = line.size - line.minSize;
                if (dv > rm)
                    dv = rm;

                df -= dv;
                line.setSize(line.size - dv);
                cw -= dv;
                // A column shrunk to its minimum leaves the list, and i-- keeps the loop on the
                // column that moved into its slot. cw and df drop together, so the loop ends when
                // the content fits or no column can shrink.
                if (dv == rm) {
                    minColumns.remove(line);
                    mc--;
                    i--;
                }
            }
        }

        adjustedWidth = cw;
        int ch = rowsWidth;
        int dh = ch - hd;

        ArrayList<FlowLine> minRows = new ArrayList<FlowLine>();
        ArrayList<FlowLine> rl = rowLines;

        // All rows start in the list. Rows with no room above their minimum are removed when the
        // loop reaches them rather than up front.
        for (FlowLine line : rl) {
            line.setSize(line.preferredSize);
            minRows.add(line);
        }

        // shrink the rows the same way
        while (ch > hd && minRows.size() > 0) {
            int mr = minRows.size();
            for (int i = 0; i < mr; i++) {
                FlowLine line = minRows.get(i);
                int dv = dh / (mr - i);
                int rm = line.size - line.minSize;
                if (rm <= 0) {
                    minRows.remove(line);
                    mr--;
                    i--;
                }
                else {
                    if (dv > rm)
                        dv = rm;

                    dh -= dv;
                    line.setSize(line.size - dv);
                    ch -= dv;
                }
            }
        }

        adjustedHeight = ch;

        for (FlowLine line : rl) {
            for (int i = 0; i < line.controls.size(); i++) {
                // Child i of a row is measured exactly at column i's size and the row's size,
                // taken from the specs that setSize stored.
                int cwSpec = cl.get(i).sizeSpec;
                int chSpec = line.sizeSpec;
                SizedView control = (SizedView) line.controls.get(i);
                View v = control.getView();
                // A ScrollPanel is told the height left after margins and padding before it is
                // measured.
                if (v instanceof ScrollPanel) {
                    ((ScrollPanel)v).setAvailableScreenHeight(hd);
                }
                v.measure(cwSpec, chSpec);
            }
        }

        // The spec sizes are reported unchanged, whatever the content needs.
        this.setMeasuredDimension(w, h);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureLayout();
        FileLog.debug("FlowLayout", "Updating layout");
        int wd = r - l - totalWidth;
        int hd = b - t - totalHeight;

        int t1 = vMargin, l1 = hMargin;

        // center centers the content on both axes; otherwise each axis uses its own alignment.
        // Example: wd 300 and an adjusted width of 200 shift left by 50 for Center and by 100 for
        // Right.
        if (center) {
            t1 += (hd-adjustedHeight) / 2;
            l1 += (wd-adjustedWidth) / 2;
        }
        else {
            if (horizontalAlignment == Alignment.Center) {
                l1 += (wd - adjustedWidth) / 2;
            } else if (horizontalAlignment == Alignment.Right) {
                l1 += wd - adjustedWidth;
            }

            if (verticalAlignment == VerticalAlignment.Middle) {
                t1 += (hd - adjustedHeight) / 2;
            } else if (verticalAlignment == VerticalAlignment.Bottom) {
                t1 += hd - adjustedHeight;
            }
        }

        ArrayList<FlowLine> cl = this.columnLines;
        ArrayList<FlowLine> rl = this.rowLines;
        int t2 = t1, l2 = l1;
        int w, h, top, left;

        for (FlowLine line : rl) {
            l2 = l1;
            for (int i = 0; i < line.controls.size(); i ++) {
                w = cl.get(i).size;
                h = line.size;
                left = l2;
                SizedView control = (SizedView) line.controls.get(i);
                View v = control.getView();
                // When centering, the width is capped at the control's preferred height value, and
                // the view is shifted right by half the column space it leaves.
                if (center) {
                    int prefHeight;
                    ViewStyle vs = control.style;
                    if (vs.minSize == Integer.MAX_VALUE)
                        prefHeight = control.getMaxHeight();
                    else
                        prefHeight = Math.max(control.getMinHeight(), vs.minSize);

                    prefHeight = Math.max(prefHeight, control.getMinHeight());
                    w = Math.min(prefHeight, w);
                    int d = (cl.get(i).size - prefHeight) / 2;
                    if (d > 0)
                        left += d;
                }

                int prefWidth;
                ViewStyle vs = control.style;
                if (vs.maxSize == Integer.MAX_VALUE)
                    prefWidth = control.getMaxWidth();
                else
                    prefWidth = Math.max(control.getMinWidth(), vs.maxSize);

                prefWidth = Math.max(prefWidth, control.getMinWidth());
                // The height is always capped at the control's preferred width value, and the view
                // is shifted down by half the rest of the row. Example: a row of 100 and a value
                // of 60 give height 60, moved 20 down.
                h = Math.min(prefWidth, h);

                int d = (line.size - prefWidth) / 2;
                top = t2;
                if (d > 0)
                    top += d;

                v.layout(left, top, left + w, top + h);
                // The next cell starts after the full column size plus hPad, whatever width the
                // view was given; t2 moves the same way for each row.
                l2 += cl.get(i).size + hPad;
            }
            t2 += line.size + vPad;
        }
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

    public void setColumns(int columns) {
        this.columnCount = columns;
        dirty = true;
    }

    public void setHmargin(int hMargin) {
        this.hMargin = hMargin;
    }

    public void setVmargin(int vMargin) {
        this.vMargin = vMargin;
    }

    public void setHpad(int hpad) {
        this.hPad = hpad;
    }

    public void setVpad(int vpad) {
        this.vPad = vpad;
    }

    @Override
    public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children default to filling the parent.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setHorizontalAlignment(Alignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public Alignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    @Override
    public final boolean isLayoutRequested() {
        return super.isLayoutRequested();
    }

    public ArrayList<Element2> getControls() {
        return controls;
    }

    public int getAdjustedHeight() {
        return adjustedHeight;
    }

    public int getAdjustedWidth() {
        return adjustedWidth;
    }
}
