/*
 * Forwards the outcome of a scanner configuration change to each registered
 * IPgScannerConfigurationChangeOutput, asynchronously through the shared executor.
 */
package de.valtalor.sdk.callbackmanager;

import de.valtalor.sdk.configuration.IPgScannerConfigurationChangeOutput;
import de.valtalor.sdk.configuration.PgScannerConfigurationChangeResult;

import kotlin.Unit;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class ScannerConfigurationCallbackManager extends GenericCallbackManager<IPgScannerConfigurationChangeOutput> {
    public ScannerConfigurationCallbackManager(Logger logger, ExecutorService threadPoolExecutor) {
        super(logger, threadPoolExecutor);
    }

    /**
     * Named like the listener method it triggers, but it only logs and queues; one result object
     * is shared by every listener and delivered when the executor runs the action.
     */
    public final void onScannerConfigurationChange(PgScannerConfigurationChangeResult scannerConfigurationChangeResult) {
        log("received onScannerConfigurationChange");
        notifyCallbacks((IPgScannerConfigurationChangeOutput it) -> {
            it.onScannerConfigurationChange(scannerConfigurationChangeResult);
            return Unit.INSTANCE;
        });
    }
}
