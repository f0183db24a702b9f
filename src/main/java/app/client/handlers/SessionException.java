/*
 * Checked exception carrying an AuthFailure, which the handlers pass on when they post message 2.
 */
package app.client.handlers;

import app.model.AuthFailure;

public final class SessionException extends Exception {

		public final AuthFailure reason;

		public SessionException(String details, AuthFailure reason) {
			super(details);
			this.reason = reason;
		}
	}
