/*
 * onSuccess takes no arguments; a failed screen update arrives through the inherited onError
 * instead.
 */
package de.valtalor.sdk.display;

import de.valtalor.sdk.IPgErrorCallback;

/**
 * This extends IPgErrorCallback, so implementers supply its error methods alongside this success
 * method.
 */
public interface IPgSetScreenCallback extends IPgErrorCallback {

    void onSuccess();
}
