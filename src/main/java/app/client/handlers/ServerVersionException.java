/*
 * Checked exception that carries only a message about an unsupported server.
 */
package app.client.handlers;

/**
 * The server's version or protocol is not supported; the session is not retried.
 */
public final class ServerVersionException extends Exception {

    public ServerVersionException(String message) {
        super(message);
    }
}
