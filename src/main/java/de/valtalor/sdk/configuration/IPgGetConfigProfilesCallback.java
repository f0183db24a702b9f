/*
 * Success delivers all profiles at once as a Java array; failure arrives through the inherited
 * onError(PgError) instead.
 */
package de.valtalor.sdk.configuration;

import de.valtalor.sdk.IPgErrorCallback;

/**
 * This extends IPgErrorCallback, so implementers supply its error methods alongside this success
 * method.
 */
public interface IPgGetConfigProfilesCallback extends IPgErrorCallback {

    void onConfigProfilesReceived(PgConfigProfile[] pgConfigProfiles);
}
