/*
 * The callback carries no value, so a listener must read the new value from its source.
 */
package app.ui.input;

/**
 * Told each time the value of a NameValueTagView changes.
 */
public interface ValueChangedListener {

    void onValueChanged();
}
