/*
 * Logs a trigger-unblocked signal and forwards it to each registered IPgTriggersUnblockedOutput
 * through the shared executor; the signal carries no data.
 */
package de.valtalor.sdk.callbackmanager;

import de.valtalor.sdk.button.IPgTriggersUnblockedOutput;

import kotlin.Unit;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class PgTriggersUnblockedCallbackManager extends GenericCallbackManager<IPgTriggersUnblockedOutput> {
    public PgTriggersUnblockedCallbackManager(Logger logger, ExecutorService threadPoolExecutor) {
        super(logger, threadPoolExecutor);
    }

    public final void notifyOnPgTriggersUnblocked() {
        log("received pgTriggerUnblocked");
        // Listeners are called in registration order once the executor runs this action.
        notifyCallbacks((IPgTriggersUnblockedOutput it) -> {
            it.onPgTriggersUnblocked();
            return Unit.INSTANCE;
        });
    }
}
