/*
 * Scanner-side contract over the companion service. The calls run in steps: reach the service,
 * then pair and connect a scanner, then register callbacks that receive scans and service events,
 * and remove them again with the matching unsubscribe methods.
 */
package de.valtalor.sdk.scanner;

import android.content.Context;

import de.valtalor.sdk.IServiceOutput;

/**
 * Scanner-only API over the service: connection, pairing and scan subscriptions.
 */
public interface IScannerManager {

    boolean ensureConnectionToService(Context context);

    boolean isConnectedToService();

    boolean startPairing();

    boolean startPairingFromPinnedActivity(Context context);

    boolean connect(Context context, boolean ignoreWarning);

    boolean disconnect();

    boolean isConnectedToScanner();

    void subscribeToScans(IScannerOutput callback);

    void unsubscribeFromScans(IScannerOutput callback);

    void subscribeToServiceEvents(IServiceOutput callback);

    void unsubscribeFromServiceEvents(IServiceOutput callback);
}
