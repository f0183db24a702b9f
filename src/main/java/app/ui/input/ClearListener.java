/*
 * Callback that is told which NameValueTagView had its clear button tapped.
 */
package app.ui.input;

public interface ClearListener {

    void onClear(NameValueTagView view);
}
