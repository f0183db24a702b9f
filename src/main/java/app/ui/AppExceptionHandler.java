/*
 * Logs any uncaught exception with its stack trace, then passes it to the application's saved
 * default handler so the usual crash handling still runs.
 */
package app.ui;

import app.log.FileLog;

import e.client.X2App;

public final class AppExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final X2App app;

    public AppExceptionHandler(X2App x2App) {
        this.app = x2App;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        FileLog.errorWithException("X2App", "Uncaught exception is: ", th);
        this.app.defaultExceptionHandler.uncaughtException(thread, th);
    }
}
