/*
 * Routes a click to a grid action chosen by the code given at construction: 0 shows the sort menu,
 * 1 shows the filter menu, and any other value empties the global filter text.
 */
package app.grid;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener
{
	public final int action;
	public final GridView2 target;

	public ActionClickListener(GridView2 target, int action)
	{
		this.action = action;
		this.target = target;
	}

	@Override
	public void onClick(View v)
	{
		switch (action)
		{
			case 0:
				target.sortMenu.show();
				break;
			case 1:
				target.filterMenu.show();
				break;
			default:
				target.globalFilter.setText("");
				break;
		}
	}
}
