/*
 * Checked SAX-family exception that readDocument throws when the server closes the connection
 * mid-document.
 */
package https;

import org.xml.sax.SAXException;

public final class ConnectionClosedException extends SAXException {

	/**
	 * Creates the exception with the given message.
	 * @param message  Error Message.
	 */
	public ConnectionClosedException(String message) {
		super(message);
	}
}
