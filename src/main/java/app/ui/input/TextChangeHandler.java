/*
 * Text watcher shared by NameValueTagView (mode 0), GridView2 (mode 1) and GridWidget (any other
 * mode). Mode 0 notifies the tag view's value listener after each change. The grid modes show
 * their clear button only while the global filter text is non-empty, and they reapply filtering
 * during each change.
 */
package app.ui.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.grid.GridView2;
import app.grid.GridWidget;

public final class TextChangeHandler implements TextWatcher {

    public TextChangeHandler(Object parent, int mode) {
        super();
        this.mode = mode;
        this.parent = parent;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            case 0:
                NameValueTagView tagView = (NameValueTagView) parent;
                if (tagView.valueChangedListener != null) {
                    tagView.getValue();
                    // onValueChanged takes no arguments, so a listener must call getValue itself
                    // to see the new text.
                    tagView.valueChangedListener.onValueChanged();
                }
                break;
            default:
                break;
        }
    }


    // Shows the clear button while a filter text is entered and reapplies the filter
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0:
                break;
            case 1:
                GridView2 gridView = (GridView2) parent;
                if (gridView.globalFilter.getText().length() > 0)
                    gridView.clearButton.setVisibility(View.VISIBLE);
                else
                    gridView.clearButton.setVisibility(View.GONE);
                // Filtering runs again on every change, including a deletion down to empty text,
                // which hides the clear button.
                gridView.applyFilters();
                break;
            default:
                GridWidget gridWidget = (GridWidget) parent;
                if (gridWidget.globalFilter.getText().length() > 0)
                    gridWidget.clearButton.setVisibility(View.VISIBLE);
                else
                    gridWidget.clearButton.setVisibility(View.GONE);
                gridWidget.applyFilter(null);
                break;
        }
    }

    public final int mode;

    public final Object parent;

}
