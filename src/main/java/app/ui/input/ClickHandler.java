/*
 * Sends taps on a NameValueTagView either to focusing its value field or to its ClearListener,
 * chosen by the mode fixed at construction. When no listener is set, a clear tap does nothing.
 */
package app.ui.input;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {

    public ClickHandler(NameValueTagView view, int mode) {
        super();
        this.mode = mode;
        tagView = view;
    }


    // mode 0: caption tapped, otherwise: clear button tapped
    @Override
    public void onClick(View v) {
        if (mode == 0)
            tagView.focusValue();
        else if (tagView.clearListener != null)
            tagView.clearListener.onClear(tagView);
    }


    public final int mode;

    public final NameValueTagView tagView;
}
