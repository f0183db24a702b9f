/*
 * Callback for setting activity goals: one success call, with failures reported through the
 * inherited error methods.
 */
package de.valtalor.sdk.utils;

import de.valtalor.sdk.IPgErrorCallback;

/**
 * This extends IPgErrorCallback, so implementers supply its error methods alongside this success
 * method.
 */
public interface IPgSetActivityGoalsCallback extends IPgErrorCallback {

    void onSuccess();
}
