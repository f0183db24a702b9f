/*
 * Forwards a tap on a grid list row to the ColumnAdapter attached to the tapped CellView, which
 * selects that row; a view without a listener is ignored.
 */
package app.grid;

import android.view.View;
import android.widget.AdapterView;

import app.ui2.CellView;

public final class ItemClickListener implements AdapterView.OnItemClickListener
{

	public final GridWidget screen;

	public ItemClickListener(GridWidget screen)
	{
		this.screen = screen;
	}

	@Override
	public final void onItemClick(AdapterView adapterview, View view, int position, long id)
	{


		CellView cv = (CellView) view;

		if (cv.listener != null)
			((ColumnAdapter)cv.listener).selectRow(cv);

	}
}
