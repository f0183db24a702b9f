/*
 * Relays scanner events to registered IScannerOutput listeners through the shared executor:
 * scanned barcodes, connect and disconnect, and connection state changes.
 */
package de.valtalor.sdk.callbackmanager;

import de.valtalor.sdk.ConnectionStatus;
import de.valtalor.sdk.scanner.BarcodeScanResults;
import de.valtalor.sdk.scanner.IScannerOutput;

import kotlin.Unit;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class ScannerCallbackManager extends GenericCallbackManager<IScannerOutput> {
    public ScannerCallbackManager(Logger logger, ExecutorService threadPoolExecutor) {
        super(logger, threadPoolExecutor);
    }

    /**
     * Nothing is logged here, and the same BarcodeScanResults reference is handed to every
     * listener.
     */
    public final void notifyOnBarcodeReceived(BarcodeScanResults scannedValue) {
        notifyCallbacks((IScannerOutput it) -> {
            it.onBarcodeScanned(scannedValue);
            return Unit.INSTANCE;
        });
    }

    public final void notifyOnScannerConnected() {
        log("onScannerConnected");
        // Logged on the caller's thread before queuing, so the log line can appear before any
        // listener reacts.
        notifyCallbacks((IScannerOutput it) -> {
            it.onScannerConnected();
            return Unit.INSTANCE;
        });
    }

    public final void notifyOnScannerDisconnected() {
        log("onScannerDisconnected");
        notifyCallbacks((IScannerOutput it) -> {
            it.onScannerDisconnected();
            return Unit.INSTANCE;
        });
    }

    /**
     * Not logged, like barcode delivery; the state is passed through unchanged.
     */
    public final void notifyOnScannerStateChanged(ConnectionStatus state) {
        notifyCallbacks((IScannerOutput it) -> {
            it.onScannerStateChanged(state);
            return Unit.INSTANCE;
        });
    }
}
