/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package https;

/**
 * The server answered with a document other than the one the protocol expects at this point.
 */
public final class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }
}
