/*
 * Handles taps in a grid's popup menus. With index 0 the chosen item sends a columnclick event
 * naming its column. Any other index picks a filter field, adds it to the filter bar unless a view
 * with the same tag is already there, and then focuses its value.
 */
package app.grid;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.layout.LayoutManager;
import app.ui.input.NameValueTagView;

/**
 *	Sort and filter popup menu item click
 */

public final class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener
{
	public final int index;
	public final GridWidget screen;

	public PopupItemClickListener(GridWidget screen, int index)
	{
		this.index = index;
		this.screen = screen;
	}



	@Override
	public final boolean onMenuItemClick(MenuItem item)
	{

        if (index == 0)
        {
			// Menu item ids start at 1, so id 3 selects columns.get(2); the same offset applies to
			// filterFields below.
			int n = item.getItemId() - 1;

            GridColumn col = (GridColumn) screen.columns.get(n);

            String name = screen.style.name;
			((LayoutManager)screen.host).dispatchEvent(name,"columnclick", col.name);

            return true;
        }
		else
        {
            NameValueTagView view = (NameValueTagView) screen.filterFields.get(item.getItemId() - 1);

            NameValueTagView existing = (NameValueTagView) screen.filterContainer.findViewWithTag(view.getTag());
			if (existing == null)
            {
				screen.filterContainer.addView(view);
            }
            else
            {
				view = existing;
            }
            view.focusValue();
            return true;
        }
	}
}
