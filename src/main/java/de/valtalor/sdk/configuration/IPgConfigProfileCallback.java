/*
 * On success the callback receives a PgConfigProfile; a failed change is reported through the
 * inherited onError instead.
 */
package de.valtalor.sdk.configuration;

import de.valtalor.sdk.IPgErrorCallback;

/**
 * This extends IPgErrorCallback, so implementers supply its error methods alongside this success
 * method.
 */
public interface IPgConfigProfileCallback extends IPgErrorCallback {

    void onConfigProfileChanged(PgConfigProfile pgConfigProfile);
}
