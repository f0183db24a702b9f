package de.valtalor.sdk.scanner;

import de.valtalor.sdk.ConnectionStatus;

import app.layout.XmlUtils;

/**
 * Interface for object that wants to receive barcode scans or
 * changes of the connection status of the scanner
 */
public interface IScannerOutput {

    /**
     * Invoked on barcode scan
     *
     * @param barcodeScanResults Results scanned
     */
    void onBarcodeScanned(BarcodeScanResults barcodeScanResults);

    /**
     * Invoked on scanner status change
     *
     * @param status Connection status for scanner
     */
    default void onScannerStateChanged(ConnectionStatus status) {
        // The default body only checks the argument. Override it to react to state changes. The
        // connected and disconnected callbacks have no default and must always be implemented.
        XmlUtils.requireNonNullParam(status, "status");
    }

    /**
     * Callback for when the scanner has successfully connected
     */
    void onScannerConnected();

    /**
     * Callback for when the scanner has disconnected or failed to connect
     */
    void onScannerDisconnected();
}
