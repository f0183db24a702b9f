package de.valtalor.sdk;

/**
 * Interface for object that wants to be notified about the connection to the companion app
 */
public interface IServiceOutput {

    /**
     * Callback for when the service has connected
     */
    void onServiceConnected();

    /**
     * Callback for when the service has disconnected
     */
    void onServiceDisconnected();
}
