package app.grid;

import android.widget.Filter;

/**
 *	Sets the filtered adapter on the list once filtering completes
 */

public final class FilterCompleteListener implements Filter.FilterListener
{
	public final GridWidget screen;

	public FilterCompleteListener(GridWidget screen)
	{
		this.screen = screen;
	}

	@Override
	public final void onFilterComplete(int count)
	{
		// The adapter is attached only after filtering completes, and loaded is set only then.
		screen.listView.setAdapter(screen.adapter);
		screen.loaded = true;
	}
}
