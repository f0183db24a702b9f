/*
 * Holds listeners of type T and delivers events asynchronously: notifyCallbacks queues an action
 * on the executor, which then applies it to a copy of the listener set. Logging goes to the
 * Logger, or to standard output when it is null.
 */
package de.valtalor.sdk.callbackmanager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GenericCallbackManager<T> {
    private final Logger logger;
    private final ExecutorService threadPoolExecutor;
    private final Set<T> callbackCollection;

    private static final <T> void notifyAllCallbacks(GenericCallbackManager<T> manager, Function1<? super T, Unit> action) {
        // iterate over a snapshot so that concurrent add/remove calls cannot break the iteration
        for (T element : new ArrayList<>(manager.callbackCollection)) {
            // A listener that throws ends this loop, so the listeners after it miss that event.
            action.invoke(element);
        }
    }

    public final void notifyCallbacks(Function1<? super T, Unit> action) {
        // The copy is made when the task runs, so a listener added after this call but before
        // execution still receives the event.
        this.threadPoolExecutor.execute(() -> notifyAllCallbacks(this, action));
    }

    public GenericCallbackManager(Logger logger, ExecutorService threadPoolExecutor) {
        this.logger = logger;
        this.threadPoolExecutor = threadPoolExecutor;
        // Keeps registration order; the synchronized wrapper serializes add, remove and the copy.
        this.callbackCollection = Collections.synchronizedSet(new LinkedHashSet<T>());
    }

    public final void add(T cb) {
        log("" + cb + (callbackCollection.add(cb) ? " registered" : " is already registered. Please call unsubscribeFromScans first."));
    }

    public final Logger getLogger() {
        return this.logger;
    }

    public final ExecutorService getThreadPoolExecutor() {
        return this.threadPoolExecutor;
    }

    public final void log(String message) {
        if (logger != null) {
            logger.log(Level.INFO, message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Removing a listener that is not registered changes nothing but still writes the log line.
     */
    public final void remove(T cb) {
        this.callbackCollection.remove(cb);
        this.log(cb + " removed from the list of subscribers.");
    }
}
