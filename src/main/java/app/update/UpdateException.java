/*
 * Checked exception for update failures, carrying a message and optionally a cause.
 */
package app.update;

public final class UpdateException extends Exception {

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
