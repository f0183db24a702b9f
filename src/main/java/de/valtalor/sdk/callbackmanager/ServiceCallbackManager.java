/*
 * Notifies registered IServiceOutput listeners that the service connected or disconnected, queuing
 * each notification on the shared executor.
 */
package de.valtalor.sdk.callbackmanager;

import de.valtalor.sdk.IServiceOutput;

import kotlin.Unit;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class ServiceCallbackManager extends GenericCallbackManager<IServiceOutput> {
    public ServiceCallbackManager(Logger logger, ExecutorService threadPoolExecutor) {
        super(logger, threadPoolExecutor);
    }

    public final void notifyOnServiceConnected() {
       // Unlike the scanner and display connect events, neither notification here is logged;
       // listeners run in registration order when the executor takes the task.
       notifyCallbacks((IServiceOutput it) -> {
           it.onServiceConnected();
           return Unit.INSTANCE;
       });
    }

    public final void notifyOnServiceDisconnected() {
        notifyCallbacks((IServiceOutput it) -> {
            it.onServiceDisconnected();
            return Unit.INSTANCE;
        });
    }
}
