/*
 * Compound input row that inflates a layout with a caption, an editable value field and a clear
 * button, then wires the shared helper handlers to them. A caption tap focuses the value field,
 * Done or Enter notifies enterListener, each text change notifies valueChangedListener, gaining
 * focus selects all the text, and the clear button notifies clearListener. The handlers read the
 * listeners straight from public fields, so each listener is null until its setter is called.
 */
package app.ui.input;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

public final class NameValueTagView extends LinearLayout {

    public NameValueTagView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching into this layout, with the third argument true, lets the findViewById calls
        // below find the child views.
        inflater.inflate(R.layout.name_value_tag_view, this, true);
        captionView = findViewById(R.id.nvtName);
        captionView.setOnClickListener(new ClickHandler(this, 0));
        valueView = findViewById(R.id.nvtValue);
        valueView.setOnEditorActionListener(new EditorActionHandler(this, 0));
        valueView.addTextChangedListener(new TextChangeHandler(this, 0));
        valueView.setOnFocusChangeListener(new FocusSelectListener(this));
        ((ImageButton) findViewById(R.id.nvtClearButton)).setOnClickListener(new ClickHandler(this, 1));
        // The default texts are set after the handlers are attached, so setValue fires the text
        // watcher, which does nothing because no listener is set yet.
        setCaption("Namn");
        setValue("V\u00e4rde");
    }


    // Focuses the value field and shows the soft keyboard when no hardware keys exist
    public void focusValue() {
        valueView.requestFocus();
        if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS)
            return;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so calling this while the soft keyboard is
        // already shown can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }


    public String getCaption() {
        return captionView.getText().toString();
    }


    /**
     * Returns the stored name, which is separate from the caption text on screen.
     */
    public String getName() {
        return name;
    }


    public String getValue() {
        return valueView.getText().toString();
    }


    public void setCaption(String value) {
        captionView.setText(value);
    }


    public void setName(String value) {
        name = value;
    }


    public void setOnClearListener(ClearListener listener) {
        clearListener = listener;
    }


    public void setOnEnterPressedListener(EnterListener listener) {
        enterListener = listener;
    }


    public void setOnValueChangedListener(ValueChangedListener listener) {
        valueChangedListener = listener;
    }


    public void setValue(String value) {
        valueView.setText(value);
    }


    public final TextView captionView;

    public EnterListener enterListener;

    public ValueChangedListener valueChangedListener;

    public String name;

    public final EditText valueView;

    public ClearListener clearListener;
}
