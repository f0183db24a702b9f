/*
 * Tests how a logged-in session stays connected: the heartbeat the server may offer, recovery when
 * the server drops the connection, and a configuration change that recreates the session activity.
 * Each test logs in through Sessions against a fresh TerminalServer. It then checks the documents
 * the server received and the screen the client shows. The after-method destroys the session
 * activities before closing the server, so none of them reconnect during later tests.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Document;

import server.TerminalServer;

/** Keeping a session up: heartbeat, reconnect after a dropped connection, orientation changes. */
@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest {
	TerminalServer server;

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
	}

	@After
	public void stop() throws Exception {
		Sessions.end();
		server.close();
	}

	/**
	 * Types into the screen's txtInput view and fires the Done editor action, the way a user
	 * submits the field. The screen that follows names the event as enter txtInput plus the text.
	 */
	static void enter(EClientActivity client, String text) {
		EditText input = (EditText) Sessions.control(client, "txtInput").getView();
		input.setText(text);
		input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void heartbeatPingsTheServerWhenOfferedAndGetsNoReply() throws Exception {
		server.heartbeat = true;
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");
		// The heartbeat state is created off the main thread after login, so the test waits for it
		// before changing its clock.
		Sessions.waitFor("heartbeat timer", () -> client.clientLayout.scannerSession != null);
		int sent = server.sent.size();

		// One minute (the default interval) passes on the heartbeat's stopwatch.
		client.clientLayout.scannerSession.startNanos -= TimeUnit.SECONDS.toNanos(61);
		Sessions.received(server, "ping");

		// The server's sent count is unchanged, so the ping got no reply. The session still
		// handles input afterwards, which shows the client does not block waiting for an answer.
		assertEquals(sent, server.sent.size());
		enter(client, "after ping");
		Sessions.waitForScreen(client, "enter txtInput after ping");
	}

	@Test
	public void noHeartbeatWhenTheServerDoesNotOfferIt() throws Exception {
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		// The heartbeat thread is never started unless the server offers a heartbeat.
		assertNull(client.clientLayout.heartbeatThread);
	}

	@Test
	public void droppedConnectionReconnectsAndRepostsTheLastEvent() throws Exception {
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");
		// Waiting for ok drains the documents received so far, so the next received call only sees
		// what comes after the drop.
		Sessions.received(server, "ok");

		server.dropConnections();
		// The post of this event fails on the dropped connection. The client then reconnects with
		// a terminalinformation document carrying reconnectionId R1 and posts the lost event
		// again.
		enter(client, "lost once");

		Document again = Sessions.received(server, "terminalinformation");
		assertEquals("R1", again.getElementsByTagName("reconnectionId").item(0).getTextContent());
		Sessions.waitForScreen(client, "enter txtInput lost once");
		assertEquals("You entered: lost once", Sessions.text(client, "lblEcho"));
		// A single server session shows that the connection was resumed rather than opened as a
		// new login.
		assertEquals(1, server.sessions.size());
	}

	@Test
	public void eventTheServerAlreadyTookIsNotPostedAgainAfterReconnect() throws Exception {
		// Dropping the connection inside reply means the server has recorded the event but the
		// client never receives the answer.
		server.screens = new TerminalServer.EchoScreens() {
			@Override
			public String reply(TerminalServer.Session session, TerminalServer.Post post) {
				// The connection fails after the server took the event, before its reply.
				server.dropConnections();
				return super.reply(session, post);
			}
		};
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		enter(client, "taken");

		// received removes every document it looks at. The first call takes the login's
		// terminalinformation, and the second skips past the event and takes the reconnect's.
		Sessions.received(server, "terminalinformation");
		Sessions.received(server, "terminalinformation");
		Sessions.waitForScreen(client, "enter txtInput taken");
		assertEquals(1, server.sessions.size());
		// Everything up to the reconnect was drained above, so no event document here means the
		// client did not post the taken event a second time.
		assertTrue(server.received.stream().noneMatch(text -> text.contains("<event")));
	}

	@Test
	public void rotationPostsTheOrientationAndResumesTheSession() throws Exception {
		ActivityController<EClientActivity> controller = Sessions.session(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(controller.get(), "Welcome anna");
		EClientActivity first = controller.get();

		Configuration landscape = new Configuration(first.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change recreates the activity. The client posts an infoPost with the
		// new orientation, and the new instance then resumes the same session with reconnectionId
		// R1.
		controller.configurationChange(landscape);

		Document info = Sessions.received(server, "infoPost");
		assertEquals("landscape", info.getElementsByTagName("orientation").item(0).getTextContent());
		Document resumed = Sessions.received(server, "terminalinformation");
		assertEquals("R1", resumed.getElementsByTagName("reconnectionId").item(0).getTextContent());
		// Any one of these three conditions shows that the first instance has been replaced.
		assertTrue(first.isFinishing() || first.isDestroyed() || controller.get() != first);
		Sessions.waitForScreen(controller.get(), "Welcome anna");
	}
}
