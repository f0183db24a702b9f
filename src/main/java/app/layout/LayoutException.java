package app.layout;

/**
 * Failure while building a screen or one of its controls from the server document.
 */
public final class LayoutException extends Exception {

    public LayoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
