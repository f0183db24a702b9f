/*
 * On a long press, builds a RowEditDialogB for the pressed GridRow, makes that row the only
 * selection and shows the dialog through the host activity's fragment manager. A
 * FormPanelCallbacks for the same grid is set as the dialog's owner. Layout parameters shared by
 * all dialogs are static and computed only on the first long press.
 */
package app.grid;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.layout.LayoutManager;
import app.model.ClientHelper;

/**
 *	User long hold click on grid element. Will bring up an 'edit' window
 */

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener
{

	public final GridWidget screen;

	public ItemLongClickListener(GridWidget screen)
	{
		this.screen = screen;
	}

	@Override
	public final boolean onItemLongClick(AdapterView adapterview,
			View view, int i, long l) {
		GridRow gridrow = (GridRow) this.screen.listView.getItemAtPosition(i);

		RowEditDialogB dialog = new RowEditDialogB();
		dialog.editors = new ArrayList();
		Context context = dialog.context = this.screen.context;
		dialog.rowData = gridrow;
		ClientHelper host = dialog.host = this.screen.host;

		// Shared layout metrics are computed once
		if (!RowEditDialogB.layoutParamsReady) {
			Resources resources = context.getResources();
			// The label is at least 60dp wide and the margins are 5dp.
			RowEditDialogB.labelMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, resources.getDisplayMetrics());
			// At display density 2.0 these give 120 px and 10 px; the int cast drops any fraction.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, resources.getDisplayMetrics());
			(RowEditDialogB.textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)).setMargins(margin, margin, margin, margin);
			(RowEditDialogB.labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)).setMargins(margin, margin, margin, margin);
			RowEditDialogB.rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			RowEditDialogB.layoutParamsReady = true;
		}

		this.screen.clearSelection();
		// A null row still opens the dialog; only the marking is skipped.
		if(gridrow != null)
			gridrow.selected = true;

		dialog.owner = new FormPanelCallbacks(this.screen);
		dialog.show((((LayoutManager)host).screenLayout.activity).getFragmentManager(), "dialog");

		// Returning true consumes the long press, so no regular item click follows.
		return true;

	}
}
