/*
 * Forwards java.util.logging records to FileLog under tag "l". SEVERE goes to error, WARNING to
 * warn, and every other level to info. Only the raw message text is passed, without parameters or
 * the thrown exception.
 */
package app.scanner;

import app.log.FileLog;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A handler to forward Java log records into
 * the application {@link FileLog} logging
 * system.
 *
 */
public final class LogForwardingHandler extends Handler {
    
    @Override
    public final void publish(LogRecord record) {
        if (record.getLevel() == Level.SEVERE) {
            FileLog.error("l", record.getMessage());
        } else if (record.getLevel() == Level.WARNING) {
            FileLog.warn("l", record.getMessage());
        } else {
            FileLog.info("l", record.getMessage());
        }
    }
    
    @Override
    public final void flush() {}
    
    @Override
    public final void close() {}
}
