package de.valtalor.sdk.button;

/**
 * Interface for object that wants to receive button presses
 */
public interface IButtonOutput {

    /**
     * Invoked on button press
     *
     * @param buttonPress the pressed button
     */
    void onButtonPressed(ButtonPress buttonPress);
}
