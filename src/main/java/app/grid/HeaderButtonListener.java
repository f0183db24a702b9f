/*
 * Click listener for the header buttons of a GridWidget; each instance is fixed to one button
 * index and acts on that widget's menus or filter field.
 */
package app.grid;

import android.view.View;

public final class HeaderButtonListener implements android.view.View.OnClickListener
{
	public final int index;
	public final GridWidget screen;

	public HeaderButtonListener(GridWidget screen, int index)
	{
		this.index = index;
		this.screen = screen;
	}

	@Override
	public final void onClick(View view) {
		// 0 opens the sort menu and 1 the filter menu. Any other index clears the global filter
		// text.
		if (this.index == 0) {
			this.screen.sortMenu.show();
		} else if (this.index == 1) {
			this.screen.filterMenu.show();
		} else {
			this.screen.globalFilter.setText("");
		}
	}
}
