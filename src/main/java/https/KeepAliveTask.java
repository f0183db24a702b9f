/*
 * Timer task that sends one keep-alive ping for its owner stream, retry allowed, and discards any
 * resulting SessionException.
 */
package https;

import java.util.TimerTask;

import app.client.handlers.SessionException;

public final class KeepAliveTask extends TimerTask {
	
	public final HttpsStream owner;
	
	public KeepAliveTask(HttpsStream owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			owner.ping(false);
		} catch (SessionException e) {
			// Do nothing.
		}
	}

}
