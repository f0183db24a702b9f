package app.client.handlers;

import e.client.view.ClientLayout;

import java.io.IOException;
import java.net.SocketException;

import https.ResultListener;

import app.log.FileLog;

public final class ReconnectListener implements ResultListener {

		public final ClientLayout client;

		public final boolean reconnect;

		public ReconnectListener(ClientLayout client, boolean reconnect) {
			this.client = client;
			this.reconnect = reconnect;
		}

		@Override
		public final void onSuccess() {
			// The initial request is sent only when this listener was made for a reconnect.
			// Otherwise no reply is read, so posting reopens once the post is written.
			if (reconnect) {
				client.sendInitialRequest();
			} else {
				client.canPost = true;
			}
		}

		@Override
		public final void onError(Exception err) {
			if (client.disconnected) {
				return;
			}
			// SessionException gets no special case here; it goes to message 4 like other non-IO
			// errors.
			if ((err instanceof IOException) || (err instanceof SocketException)) {
				// Reconnect if connection was resetted
				FileLog.debug("ClientLayout", "beginReconnect requested from beginWrite");
				client.beginReconnect(err);
			} else {
				client.postMessage(4, err);
			}

		}
	}
