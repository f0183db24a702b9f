/*
 * Callback with no arguments, fired when Done or Enter is pressed in the value field.
 */
package app.ui.input;

public interface EnterListener {

    void onEnterPressed();

}
