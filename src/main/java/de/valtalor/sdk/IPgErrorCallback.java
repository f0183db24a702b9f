package de.valtalor.sdk;

/**
 * Base of every command callback; receives the failure of the command.
 */
public interface IPgErrorCallback {

    /**
     * Invoked when the command failed
     *
     * @param pgError the error
     */
    void onError(PgError pgError);
}
