/*
 * Runs the client's HTTPS transport against a TerminalServer that listens for HTTP posts on a free
 * port, which start opens fresh for every test. Some tests log in through the activity with the
 * Sessions helpers and watch the screens the server's echo sends back. Others open a ServerStream
 * directly and check the HttpsStream's sessionId, response and postConnection fields after each
 * write. stop opens the release latch before it ends the sessions and closes the server, so a
 * server thread held in a reply is not left waiting.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.client.handlers.SessionException;
import app.model.Protocol;
import https.HttpsStream;
import https.RequestParams;
import https.ServerStream;
import server.TerminalServer;

/** A session with an Https system: one POST per message to the stand-in server's HTTP listener. */
@RunWith(RobolectricTestRunner.class)
public class HttpsSessionTest {
	TerminalServer server;
	String url;
	/**
	 * One-count latch that a held reply waits on; only stop counts it down.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
		// Port 0 again picks any free port; the returned url becomes the Https system's host.
		url = server.listenHttp(0);
	}

	@After
	public void stop() throws Exception {
		// Counts down first so a reply thread blocked on release can return before the sessions
		// end and the server closes.
		release.countDown();
		Sessions.end();
		server.close();
	}

	/**
	 * Typing alone sends nothing: firing IME_ACTION_DONE on txtInput sends the field, and the echo
	 * answers with a screen titled "enter txtInput " plus the text.
	 */
	static void enter(EClientActivity client, String text) {
		EditText input = (EditText) Sessions.control(client, "txtInput").getView();
		input.setText(text);
		input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void logInPostAnEventAndSeeTheReply() throws Exception {
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(Sessions.httpsSystem(url)), "anna", "secret");

		Document login = Sessions.received(server, "httpsLogin");
		assertEquals("1", login.getDocumentElement().getAttribute("version"));
		// loginData joins user and password with ";", so its first part is the user name.
		assertEquals("anna", SessionLoginTest.text(login, "loginData").split(";")[0]);
		// A first login carries an empty reconnectionId; the reconnect test expects R1 there
		// instead.
		assertEquals("", SessionLoginTest.text(login, "reconnectionId"));
		Sessions.waitForScreen(client, "Welcome anna");
		assertEquals("Main", client.getActionBar().getTitle().toString());

		enter(client, "over http");
		Sessions.waitForScreen(client, "enter txtInput over http");
		assertEquals("You entered: over http", Sessions.text(client, "lblEcho"));

		// A reply of many reads, with characters of two and three bytes
		String text = "Grüße aus Köln, 5 €. ".repeat(20);
		// Twenty copies give about 420 characters, where ü, ß and ö take two bytes in UTF-8 and €
		// takes three.
		enter(client, text);
		Sessions.waitForScreen(client, "enter txtInput " + text);
	}

	@Test
	public void failedKeepAliveGivesUpThePostAndReconnects() throws Exception {
		// values.put returns null only the first time "held" is set in a session, so only that
		// session's first reply is held and every later reply goes straight to the echo.
		server.screens = new TerminalServer.EchoScreens() {
			@Override
			public String reply(TerminalServer.Session session, TerminalServer.Post post) {
				if (session.values.put("held", "yes") == null) {
					// The first reply takes long, and meanwhile the server forgets the Https session.
					server.httpSessions.clear();
					try {
						// Only stop counts release down, so during the test this first post never
						// gets its answer.
						release.await();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				return super.reply(session, post);
			}
		};
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(Sessions.httpsSystem(url)), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");
		// Kept to check that the pings carry it and that the reconnect replaces it.
		String sessionId = stream(client).sessionId;

		enter(client, "slow");

		// After 10 s the keep-alive pings, is refused, pings once more and then gives up the post.
		List<Element> pings = new ArrayList<>();
		// Each pass drains server.received and keeps only ping documents, so non-ping messages
		// polled here are consumed; this relies on the reconnect login arriving after the second
		// ping. The 25000 ms limit leaves room for the keep-alive interval and its retry.
		Sessions.waitFor("two pings", 25000, () -> {
			for (String text = server.received.poll(); text != null; text = server.received.poll()) {
				Element root = TerminalServer.parse(text).getDocumentElement();
				if (root.getNodeName().equals("ping")) {
					pings.add(root);
				}
			}
			return pings.size() == 2;
		});
		assertEquals(sessionId, pings.get(0).getAttribute("sessionId"));
		// The first ping may fail without ending the session; the retry sets disconnectOnFail to
		// true.
		assertEquals("false", pings.get(0).getAttribute("disconnectOnFail"));
		assertEquals("true", pings.get(1).getAttribute("disconnectOnFail"));
		Document again = Sessions.received(server, "httpsLogin");
		assertEquals("R1", SessionLoginTest.text(again, "reconnectionId"));
		Sessions.waitForScreen(client, "enter txtInput slow");
		// The reconnect login made a new Https session with its own id.
		assertNotEquals(sessionId, stream(client).sessionId);
	}

	/**
	 * Reaches the live HttpsStream through the activity's clientLayout.connection.connection
	 * fields.
	 */
	static HttpsStream stream(EClientActivity client) {
		return (HttpsStream) client.clientLayout.connection.connection;
	}

	/** A stream to the server as ClientLayout.connect opens it for an Https system. */
	ServerStream open() throws Exception {
		RequestParams params = new RequestParams();
		params.protocol = Protocol.Https;
		params.host = url;
		return new ServerStream(RuntimeEnvironment.getApplication(), params);
	}

	/**
	 * A minimal httpsLogin for user "anna" with an empty reconnectionId, which the stream tests
	 * write without a login screen.
	 */
	static String login() {
		return "<httpsLogin version=\"1\"><loginInformation><version>1</version><loginMode>UserPassword</loginMode>"
				+ "<loginData>anna;x</loginData></loginInformation><terminalinformation><reconnectionId/></terminalinformation></httpsLogin>";
	}

	@Test
	public void repliesAreUnwrappedToTheirInnerDocument() throws Exception {
		// unwrapMessage returns the element inside the X2HttpsMsg envelope; a reply without the
		// envelope, such as <ok/>, comes back with the same root.
		String reply = HttpsStream.unwrapMessage("<X2HttpsMsg><serverInformation><version>19.1.0.0</version></serverInformation></X2HttpsMsg>");
		assertEquals("19.1.0.0", SessionLoginTest.text(TerminalServer.parse(reply), "version"));
		assertEquals("serverInformation", TerminalServer.parse(reply).getDocumentElement().getNodeName());
		assertEquals("ok", TerminalServer.parse(HttpsStream.unwrapMessage("<ok/>")).getDocumentElement().getNodeName());
	}

	@Test
	public void sessionIdIsLearnedFromServerInformationOnly() throws Exception {
		// No session id exists until a login reply has been read.
		ServerStream stream = open();
		HttpsStream https = (HttpsStream) stream.connection;
		assertNull(https.sessionId);

		// Before any login the server answers with a "disconnected" document, and the id stays
		// null.
		stream.writeDocument("<ok />");
		assertEquals("disconnected", https.readDocument().getDocumentElement().getNodeName());
		assertNull(https.sessionId);

		// After the login the id equals the only key in server.httpSessions.
		stream.writeDocument(login());
		assertEquals(server.httpSessions.keySet().iterator().next(), https.sessionId);
		String learned = https.sessionId;
		stream.writeDocument("<ok />");
		// A later reply, here the G2FORM screen, leaves the learned id unchanged.
		assertEquals("G2FORM", https.readDocument().getDocumentElement().getNodeName());
		assertEquals(learned, https.sessionId);
	}

	@Test
	public void infoPostReplyIsNotReadButThePostArrives() throws Exception {
		ServerStream stream = open();
		stream.writeDocument(login());
		stream.writeDocument("<ok />");
		// response holds the body of the last reply read; it is saved to show that the infoPost
		// leaves it unchanged.
		String form = ((HttpsStream) stream.connection).response;

		stream.writeDocument("<infoPost resendform=\"false\"><openidinformation><updatetoken>T</updatetoken></openidinformation></infoPost>");

		Sessions.received(server, "infoPost");
		assertEquals(form, ((HttpsStream) stream.connection).response);
	}

	@Test
	public void keepAlivePingIsRetriedOnceThenEndsThePost() throws Exception {
		ServerStream stream = open();
		HttpsStream https = (HttpsStream) stream.connection;
		stream.writeDocument(login());
		// A connection opened by hand gives ping a post to keep or to give up.
		https.postConnection = (HttpURLConnection) https.url.openConnection();

		// While the server knows the session, one ping with disconnectOnFail false is enough and
		// the post is kept.
		https.ping(false);
		assertEquals("false", ping().getAttribute("disconnectOnFail"));
		assertTrue(https.postConnection != null);

		// Clearing the sessions makes the ping and its retry both fail; ping then throws
		// SessionException and sets postConnection to null.
		server.httpSessions.clear();
		try {
			https.ping(false);
			fail("a refused ping and retry end the session");
		} catch (SessionException e) {
			assertEquals("Error: The connection timed out, check connection and login again.", e.getMessage());
		}
		assertEquals("false", ping().getAttribute("disconnectOnFail"));
		assertEquals("true", ping().getAttribute("disconnectOnFail"));
		assertNull(https.postConnection);
	}

	/**
	 * The next ping document the server received, as its root element.
	 */
	Element ping() {
		return Sessions.received(server, "ping").getDocumentElement();
	}
}
