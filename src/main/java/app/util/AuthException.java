/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package app.util;

public final class AuthException extends Exception {
	public AuthException(String message) {
		super(message);
	}

	public AuthException(String message, Throwable err) {
		super(message,err);
	}
}
