/*
 * Selects all text in a NameValueTagView's value field each time it gains focus, so typing
 * replaces the old value.
 */
package app.ui.input;

import android.view.View;

public final class FocusSelectListener implements View.OnFocusChangeListener {

    public FocusSelectListener(NameValueTagView view) {
        super();
        this.view = view;
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
            view.valueView.selectAll();
    }

    public final NameValueTagView view;
}
