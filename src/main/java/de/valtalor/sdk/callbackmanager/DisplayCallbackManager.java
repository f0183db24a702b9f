/*
 * Relays display events to registered IDisplayOutput listeners through the shared executor:
 * connect, disconnect, and a state change carrying a ConnectionStatus.
 */
package de.valtalor.sdk.callbackmanager;

import de.valtalor.sdk.ConnectionStatus;
import de.valtalor.sdk.display.IDisplayOutput;

import kotlin.Unit;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class DisplayCallbackManager extends GenericCallbackManager<IDisplayOutput> {
    public DisplayCallbackManager(Logger logger, ExecutorService threadPoolExecutor) {
        super(logger, threadPoolExecutor);
    }

    public final void notifyOnDisplayConnected() {
        log("onScannerConnected");
        // The log line is written on the caller's thread, while the listener calls are handed to
        // the executor, so their timing depends on it.
        notifyCallbacks((IDisplayOutput it) -> {
            it.onDisplayConnected();
            return Unit.INSTANCE;
        });
    }

    public final void notifyOnDisplayDisconnected() {
        log("onScannerDisconnected");
        notifyCallbacks((IDisplayOutput it) -> {
            it.onDisplayDisconnected();
            return Unit.INSTANCE;
        });
    }

    /**
     * Unlike connect and disconnect, this notification writes no log line; the same
     * ConnectionStatus object is passed to every listener.
     */
    public final void notifyOnDisplayStateChanged(ConnectionStatus state) {
        notifyCallbacks((IDisplayOutput it) -> {
            it.onDisplayStateChanged(state);
            return Unit.INSTANCE;
        });
    }
}
