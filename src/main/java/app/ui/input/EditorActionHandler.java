/*
 * Handles the keyboard Done action or an Enter key-down for one of five owner types, chosen by the
 * mode fixed at construction. The parent is cast to the type that matches the mode, so a
 * mismatched pair throws ClassCastException on the first editor action. Mode 0 notifies a
 * NameValueTagView's enter listener. Modes 1 and 3 clear the grid selection and tap the first row.
 * Mode 2 and the default case mark their edit dialog as changed and dismiss it. The returned flag
 * tells the framework whether the event was consumed.
 */
package app.ui.input;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.grid.GridView2;
import app.grid.GridWidget;
import app.grid.RowData;
import app.grid.RowEditDialog;
import app.grid.RowEditDialogB;
import app.grid.GridRow;

public final class EditorActionHandler implements TextView.OnEditorActionListener {

    public EditorActionHandler(Object parent, int mode) {
        super();
        this.mode = mode;
        this.parent = parent;
    }


    // Each mode handles "done" or the Enter key for a different owner view
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        switch (mode) {
            case 0:
                NameValueTagView tagView = (NameValueTagView) parent;
                // The event is null for IME actions, so it is null-checked before use. Only
                // key-down counts, so the key-up of the same press returns false and does not fire
                // again.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (tagView.enterListener != null)
                        tagView.enterListener.onEnterPressed();
                    // The event is consumed even when no listener is set, so the framework's
                    // default Done handling never runs for this field.
                    handled = true;
                }
                break;
            case 1:
                GridView2 gridView = (GridView2) parent;
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Every row is deselected before the first row is passed on. An empty grid
                    // passes null.
                    for (RowData row : gridView.dataView.getRows())
                        row.selected = false;
                    gridView.onRowTapped((gridView.dataView.getRows().size() > 0) ? gridView.dataView.getRows().get(0) : null);
                    handled = true;
                }
                break;
            case 2:
                RowEditDialog rowEditDialog = (RowEditDialog) parent;
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The flag is set before dismissing, so it is already true by the time the
                    // dialog closes.
                    rowEditDialog.changed = true;
                    rowEditDialog.getDialog().dismiss();
                    handled = true;
                }
                break;
            case 3:
                GridWidget gridWidget = (GridWidget) parent;
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    gridWidget.clearSelection();
                    // An empty adapter passes null; otherwise its first item is cast to GridRow.
                    gridWidget.onRowTapped((gridWidget.adapter.getCount() > 0) ? (GridRow) gridWidget.adapter.getItem(0) : null);
                    handled = true;
                }
                break;
            default:
                RowEditDialogB rowEditDialogB = (RowEditDialogB) parent;
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    rowEditDialogB.changed = true;
                    rowEditDialogB.getDialog().dismiss();
                    handled = true;
                }
                break;
        }
        // A false result leaves unmatched events, such as key-up or other IME actions, to the
        // default handling.
        return handled;
    }

    public final int mode;

    public final Object parent;

}
