/*
 * Runs one client step chosen by action. Action 0 shows a buffer-full toast, and 1 disconnects and
 * posts message 2. Any other value posts message 6, then connects, and posts 1 on success or 2
 * when connect returns false. Connect failures are logged; a SessionException also shows its text
 * and posts 2 with its reason.
 */
package app.client.handlers;

import android.widget.Toast;

import com.consafelogistics.x2client.R;

import app.log.FileLog;

import e.client.view.ClientLayout;

import java.security.cert.CertificateException;

public final class ClientLayoutTask implements Runnable {

		public final int action;

		public final ClientLayout client;

		public ClientLayoutTask(ClientLayout client, int action) {
			this.action = action;
			this.client = client;
		}

		@Override
		public final void run() {

			switch (action) {
			case 0:
				Toast.makeText(client.context, R.string.BarcodeBufferFull, Toast.LENGTH_LONG).show();
				break;

			case 1: {
				client.disconnect();
				client.postEmptyMessage(2);
				break;
			}

			default:

				client.postEmptyMessage(6);

				String message = "Invalid server version!";
				Throwable error;

				try {
				if (client.connect()) {
					client.postEmptyMessage(1);
				} else {
					client.postEmptyMessage(2);
				}
				// Returning here skips the shared log call below, which only the version and
				// certificate failures reach.
				return;

				} catch (ServerVersionException err) {
				error = err;

				} catch (CertificateException err) {
				error = err;
				message = err.getMessage();

				} catch (SessionException err) {
				FileLog.errorWithException("ClientLayout", err.getMessage(), err);
				client.showMessage(1, err.getMessage());
				client.postMessage(2, err.reason);
				return;
				}

				FileLog.errorWithException("ClientLayout", message, error);
				break;
			}

		}
	}
