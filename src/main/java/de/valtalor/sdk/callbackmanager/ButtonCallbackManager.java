/*
 * Sends a received button press id to every registered IButtonOutput, wrapped in a ButtonPress,
 * after logging it on the caller's thread.
 */
package de.valtalor.sdk.callbackmanager;

import de.valtalor.sdk.button.ButtonPress;
import de.valtalor.sdk.button.IButtonOutput;

import kotlin.Unit;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class ButtonCallbackManager extends GenericCallbackManager<IButtonOutput> {
    public ButtonCallbackManager(Logger logger, ExecutorService threadPoolExecutor) {
        super(logger, threadPoolExecutor);
    }

    public final void notifyOnReceivedButtonPress(int buttonPressId) {
        log("received buttonPress: " + buttonPressId);
        // Each listener gets its own ButtonPress, built inside the action when the executor runs
        // it; the id is captured unchanged.
        notifyCallbacks((IButtonOutput it) -> {
            it.onButtonPressed(new ButtonPress(buttonPressId));
            return Unit.INSTANCE;
        });
    }
}
