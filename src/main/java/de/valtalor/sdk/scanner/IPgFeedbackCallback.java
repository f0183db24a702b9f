/*
 * Callback for a command that signals plain success, with failures reported through the inherited
 * error methods.
 */
package de.valtalor.sdk.scanner;

import de.valtalor.sdk.IPgErrorCallback;

/**
 * This extends IPgErrorCallback, so implementers supply its error methods alongside this success
 * method.
 */
public interface IPgFeedbackCallback extends IPgErrorCallback {

    void onSuccess();
}
