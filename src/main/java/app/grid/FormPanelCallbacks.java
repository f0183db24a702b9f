/*
 * Adapts the input and filter callbacks of a GridWidget's filter fields to grid actions: Enter
 * taps the first row, a value change reapplies the filter, and a clear removes the field from the
 * filter bar and empties it.
 */
package app.grid;

import android.widget.ArrayAdapter;

import app.filter.FilterResetListener;
import app.ui.input.ClearListener;
import app.ui.input.EnterListener;
import app.ui.input.NameValueTagView;
import app.ui.input.ValueChangedListener;

/**
 *	Implementation for callbacks on ClearListener, ValueChangedListener and EnterListener
 */

public final class FormPanelCallbacks implements ClearListener, ValueChangedListener, EnterListener, FilterResetListener
{
	public final GridWidget screen;

	public FormPanelCallbacks(GridWidget screen)
	{
		this.screen = screen;
	}

	@Override
	public final void onEnterPressed()
	{
		ArrayAdapter adapter = screen.adapter;
		// With an empty adapter the tap is passed null.
		screen.onRowTapped(adapter.getCount() > 0 ? (GridRow) adapter.getItem(0) : null);
	}

	@Override
	public final void onValueChanged()
	{
		screen.applyFilter(null);
	}

	@Override
	public final void onClear(NameValueTagView emptyView)
	{
		screen.filterContainer.removeView(emptyView);
		emptyView.setValue("");
	}
}
