/*
 * Its one callback takes no arguments, so it does not name the unblocked triggers.
 */
package de.valtalor.sdk.button;

/**
 * Interface for object that wants to be notified when blocked triggers are unblocked again
 */
public interface IPgTriggersUnblockedOutput {

    void onPgTriggersUnblocked();
}
