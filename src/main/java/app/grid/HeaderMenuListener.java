/*
 * Handles a tap on a grid header popup menu item, according to the action fixed at construction.
 * Menu item ids are 1-based positions into the grid's filters or columns lists. Action 0 shows and
 * focuses that column's filter field. Every other action sends a "columnclick" event with the
 * column key through the grid's layout manager.
 */
package app.grid;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.layout.LayoutManager;
import app.ui.input.NameValueTagView;

public final class HeaderMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final int action;

    public final GridView2 grid;

    public HeaderMenuListener(GridView2 grid, int action) {
        this.action = action;
        this.grid = grid;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (action) {
            case 0:
                // Item id 3 maps to filters index 2. The field is looked up by its tag so it is
                // not added to the container a second time.
                NameValueTagView tv = (NameValueTagView) grid.filters.get(menuItem.getItemId() - 1);
                tv = (NameValueTagView) grid.filterContainer.findViewWithTag(tv.getTag());
                if (tv == null) {
                    tv = (NameValueTagView) grid.filters.get(menuItem.getItemId() - 1);
                    grid.filterContainer.addView(tv);
                }
                tv.focusValue();
                break;
            default:
                // The grid's host2 must be a LayoutManager, or the cast throws.
                ColumnDef header = (ColumnDef) grid.columns.get(menuItem.getItemId() - 1);
                ((LayoutManager) grid.host2).dispatchEvent(grid.style.name, "columnclick", header.key);
                break;
        }
        return true;
    }
}
