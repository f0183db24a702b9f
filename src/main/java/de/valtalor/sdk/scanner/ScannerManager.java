package de.valtalor.sdk.scanner;

import android.content.Context;

import de.valtalor.sdk.IServiceOutput;
import de.valtalor.sdk.PgManager;

import java.util.logging.Logger;

import app.layout.XmlUtils;

/**
 * Default scanner manager
 *
 * <b>Sample usage:</b>
 *
 * <pre>
 * scannerManager.subscribeToScans(this);
 * scannerManager.connect(context, false)
 * </pre>
 */
public final class ScannerManager implements IScannerManager {

    /**
     * Every public method delegates to this PgManager. The class keeps no other state.
     */
    private final PgManager pgManager;

    /**
     * Creates a ScannerManager backed by a new PgManager using the given logger.
     *
     * @param logger Logger implementation for debugging purposes, may be null.
     */
    public ScannerManager(Logger logger) {
        // remaining PgManager arguments use their defaults
        this(new PgManager(logger));
    }

    /**
     * Creates a ScannerManager using the provided PgManager.
     * @param pgManager fully specified PgManager to be used.
     */
    public ScannerManager(PgManager pgManager) {
        // The PgManager is checked once here, so later calls use it without further checks.
        XmlUtils.requireNonNullParam(pgManager, "pgManager");
        this.pgManager = pgManager;
    }

    /**
     * Ensure that connection between library and companion app is established.
     * Re-establish if needed.
     *
     * @param context Context
     * @return The value is true if a connection has been established, and false otherwise.
     */
    @Override
    public boolean ensureConnectionToService(Context context) {
        // The context is checked before reaching PgManager so that a missing context fails at this
        // entry point.
        XmlUtils.requireNonNullParam(context, "context");
        return pgManager.ensureConnectionToService(context);
    }

    /**Returns true if the service is connected; false otherwise.*/
    @Override
    public boolean isConnectedToService() {
        return pgManager.isConnectedToService();
    }

    /**
     * Starts the pairing mechanism which is handled by companion app.
     *
     * @return result of the pairing request
     */
    @Override
    public boolean startPairing() {
        return pgManager.startPairing();
    }

    /**
     * This method is used for pairing from pinned activity.
     * It takes a [Context] object that is used for launching CompanionApp features
     *
     * @param context is required to start Companion app from pinned activity
     * @return result of the pairing request
     */
    @Override
    public boolean startPairingFromPinnedActivity(Context context) {
        // A context is needed here to launch companion app features from a pinned activity, unlike
        // startPairing, which takes none.
        XmlUtils.requireNonNullParam(context, "context");
        return pgManager.startPairingFromPinnedActivity(context);
    }

    /**
     * This goes through the same pgManager.ensureConnectionToService path as
     * ensureConnectionToService above, so both report the connection result the same way.
     */
    @Override
    public boolean connect(Context context, boolean ignoreWarning) {
        XmlUtils.requireNonNullParam(context, "context");
        return pgManager.ensureConnectionToService(context);
    }

    /**
     * This calls the scanner-specific disconnect on PgManager. Service connection state is queried
     * separately through isConnectedToService.
     */
    @Override
    public boolean disconnect() {
        return pgManager.disconnectScanner();
    }

    /**
     * Returns true if Scanner is connected to CompanionApp; false otherwise.
     *
     * @return Returns true if Scanner is connected to CompanionApp; false otherwise.
     */
    @Override
    public boolean isConnectedToScanner() {
        return pgManager.isConnectedToScanner();
    }

    /**
     * Subscribe to barcode scan events
     *
     * @param callback Callback
     */
    @Override
    public void subscribeToScans(IScannerOutput callback) {
        // The class sample subscribes before calling connect. The callback is checked before it is
        // handed to PgManager.
        XmlUtils.requireNonNullParam(callback, "callback");
        pgManager.subscribeToScans(callback);
    }

    /**
     * Remove subscription to barcode scan events
     *
     * @param callback Callback
     */
    @Override
    public void unsubscribeFromScans(IScannerOutput callback) {
        XmlUtils.requireNonNullParam(callback, "callback");
        pgManager.unsubscribeFromScans(callback);
    }

    /**
     * Subscribe to be notified about the connection status to the Companion App.
     *
     * @param callback Callback
     */
    @Override
    public void subscribeToServiceEvents(IServiceOutput callback) {
        XmlUtils.requireNonNullParam(callback, "callback");
        pgManager.subscribeToServiceEvents(callback);
    }

    /**
     * Unsubscribe from the connection status to the Companion App.
     *
     * @param callback Callback
     */
    @Override
    public void unsubscribeFromServiceEvents(IServiceOutput callback) {
        XmlUtils.requireNonNullParam(callback, "callback");
        pgManager.unsubscribeFromServiceEvents(callback);
    }


}
