/*
 * Handles the outcome of the client's network writes and document reads. A finished write sends
 * the initial request. A failed write or read either restarts the connection through
 * beginReconnect, posts message 2 to leave the session, or posts message 4 with the error. A
 * document whose root is "disconnected" disconnects with a user message; any other document
 * updates the client's form and reconnect flags, may be delayed for latency testing, and is posted
 * as message 5. The error and read paths do nothing once client.disconnected is set.
 */
package app.client.handlers;

import e.client.view.ClientLayout;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

import https.ConnectionClosedException;
import https.ResultListener;

import app.layout.XmlUtils;

import app.log.FileLog;

import app.model.AuthFailure;

public final class DocumentReadListener implements ResultListener {

		public final ClientLayout client;

		public DocumentReadListener(ClientLayout client) {
			this.client = client;
		}

		@Override
		public final void onSuccess() {
			client.sendInitialRequest();
		}

		@Override
		public final void onError(Exception err) {
			if (client.disconnected) {
				// Ignore exceptions if client was already disconnected.
				return;
			}
			if ((err instanceof IOException) || (err instanceof SocketException) || (err instanceof SessionException)) {
				// Session errors return to the login screen, other connection errors reconnect
				FileLog.debug("ClientLayout", "beginReconnect requested from beginWrite");
				if (err instanceof SessionException) {
					client.postMessage(2, ((SessionException) err).reason);
					return;
				}

				client.beginReconnect(err);
			} else {
				client.postMessage(4, err);
			}
		}

		public final void onDocumentRead(Document document, Exception err) {
			if (client.disconnected) {
				return;
			}
			if (err != null) {
				if ((err instanceof IOException) || (err instanceof SAXParseException) || (err instanceof SocketException) || (err instanceof ConnectionClosedException)) {
					// SocketTimeoutException is an IOException, so it passes the outer test;
					// clearing backEnabledOnReconnect makes the next document skip the form replay
					// check below, and that check sets the flag back to true.
					if (err instanceof SocketTimeoutException) {
						FileLog.debug("ClientLayout", "Connection timeout occurred.");
						client.backEnabledOnReconnect = false;
					} else if (err instanceof ConnectionClosedException) {
						FileLog.debug("ClientLayout", "Server timeout made client to disconnect. Show login screen.");
						client.disconnect();
						// Unlike the other read errors this one does not reconnect: it disconnects
						// and posts message 2 with a new AuthFailure.
						AuthFailure failure = new AuthFailure();
						client.showMessage(1, "Client was disconnected by the X2 Server.");
						client.postMessage(2, failure);
						return;
					} else {
						FileLog.debug("ClientLayout", "beginReconnect requested by beginReadDocument");
					}
					client.beginReconnect(err);
				} else {
					FileLog.errorWithException("ClientLayout", "Error while reading data", err);
					client.postMessage(4, err);
				}

			} else {

				if (document.getDocumentElement().getNodeName().equalsIgnoreCase("disconnected")) {
					FileLog.debug("ClientLayout", "Disconnected by the X2 Application Server");
					String message = "Disconnected";
					AuthFailure failure = null;
					try {
						// With no first child, no attributes or no msg attribute, the exception is
						// caught below, message stays "Disconnected" and failure stays null.
						Node attr = document.getFirstChild().getAttributes().getNamedItem("msg");
						message = attr.getNodeValue();
						// Only these two server texts are shortened and given an AuthFailure; any
						// other msg is shown as it is, with a null failure.
						if (message.contains("No connection could be made because the target machine actively refused it")) {
							message = "Could not connect to server";
							failure = new AuthFailure();
						} else if (message.equals("Invalid UserName/Password [The username or password is incorrect.]")) {
							message = "Invalid username or password";
							failure = new AuthFailure();
						}
					} catch (Exception ig) {
						FileLog.debug("ClientLayout", "Cannot get message from disconnected XML");
					}
					try {
						client.disconnect();
					} catch (Exception ig2) {
						// ignore
					}

					// A null or empty msg shows nothing, but message 2 is still posted.
					if (message != null && !message.isEmpty()) {
						client.showMessage(1, message);
					}
					client.postMessage(2, failure);
				} else {

					Element root;

					root = XmlUtils.findFirstElement(document, "G2FORM");
					// A missing n attribute defaults to "", so formPostPending is true only when
					// the first G2FORM is the EnterUserPasswordState form.
					client.formPostPending = root != null && XmlUtils.getAttrOrDefault(root, "n", "").equalsIgnoreCase("EnterUserPasswordState");

					// On the first document after a connect, a match with the last posted form's
					// node posts that form again instead of the document. While
					// backEnabledOnReconnect is false, connectStarted stays set and the check
					// waits for a later document.
					if (client.connectStarted && client.backEnabledOnReconnect) {
						client.connectStarted = false;
						if (client.lastFormPost != null && XmlUtils.nodesEqual(client.lastFormPost.node, document.getDocumentElement())) {
							client.canPost = true;
							client.onFormPost(client.lastFormPost);
							return;
						}
					}
					client.backEnabledOnReconnect = true;
					if (client.latencyTesting) {
						// Delay the response to the configured latency and log the measured time
						try {
							String latencyMsg;
							String testType;
							long timeDiff;
							// Default mode sleeps the full latencyTimeMs and logs the elapsed time
							// including the sleep. The other mode only pads up to latencyTimeMs:
							// with a 500 ms target and 120 ms elapsed it sleeps 380 ms and logs
							// 500, while 700 ms elapsed sleeps nothing and logs 700. The sleep
							// blocks the thread that delivered the document.
							if (client.latencyModeIsDefault) {
								testType = "Additional";
								try {
									Thread.sleep(client.latencyTimeMs);
								} catch (InterruptedException ig) {
									ig.printStackTrace();
								}
								latencyMsg = client.latencyFormat
								.format(Calendar.getInstance().getTimeInMillis() - client.formPostTime.getTime());

							} else {
								testType = "Total";
								timeDiff = Calendar.getInstance().getTimeInMillis() - client.formPostTime.getTime();
								latencyMsg = client.latencyFormat.format(timeDiff);
								timeDiff = client.latencyTimeMs - timeDiff;
								if (timeDiff > 0) {
									try {
										Thread.sleep(timeDiff);
									} catch (InterruptedException ig) {
										ig.printStackTrace();
									}
									latencyMsg = client.latencyFormat.format((long) client.latencyTimeMs);
								}
							}
							client.logLatency(latencyMsg, client.latencyDisplayResponse, testType, client.latencyTimeMs);
						} catch (Exception ig) {
							ig.printStackTrace();
						}
					}
					client.postMessage(5, document);

				}
			}

		}

	}
