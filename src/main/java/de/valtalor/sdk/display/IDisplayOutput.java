package de.valtalor.sdk.display;

import de.valtalor.sdk.ConnectionStatus;

import app.layout.XmlUtils;

/**
 * Interface for handling display state changes
 */
public interface IDisplayOutput {

    /**
     * Invoked on display status change
     *
     * @param status Status for changed display
     */
    default void onDisplayStateChanged(ConnectionStatus status) {
        // The default body only checks the argument and reacts to nothing else. Implementations
        // that need display state changes must override it.
        XmlUtils.requireNonNullParam(status, "status");
    }

    /**
     * Callback for when the display has successfully connected
     */
    void onDisplayConnected();

    /**
     * Callback for when the display has disconnected or failed to connect
     */
    void onDisplayDisconnected();
}
