package de.valtalor.sdk.scanner;

import de.valtalor.sdk.IPgErrorCallback;

/**
 * This extends IPgErrorCallback, so implementers supply its error methods alongside this success
 * method.
 */
public interface IPgScannerConfigCallback extends IPgErrorCallback {

    /**Interface method for sending back the PgScannerConfig from its argument*/
    void onScannerConfigSuccess(PgScannerConfig pgScannerConfig);
}
