/*
 * Robolectric tests that log in from LoginUserPasswordActivity to a fresh TerminalServer in each
 * test and follow each outcome. They cover the first screen, the login and terminal documents the
 * server receives, refusals that end the session or show the error view, a logout sent by the
 * server, and an astro system whose file was deleted after loading. Results travel back to the
 * login screen as activity results, which the tests deliver by hand. A separate test checks
 * ServerVersion.compareVersion against 19.1 without a session.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import app.log.TextEncryption;
import app.settings2.AstroSettingsAdapter;
import app.settings2.DeviceConfig;
import app.settings2.SettingsStore;
import app.settings2.TerminalUsersSettings;
import https.ServerInfo;
import https.ServerVersion;
import server.TerminalServer;

/** Logging in to the stand-in terminal server from the login screen, and how a session ends. */
@RunWith(RobolectricTestRunner.class)
public class SessionLoginTest {
	TerminalServer server;

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
		// The refused-login test depends on its other name not being accepted.
		server.users.add("anna");
	}

	@After
	public void stop() throws Exception {
		// Runs after failing tests too, so no session outlives its test.
		Sessions.end();
		server.close();
	}

	@Test
	public void logInShowsTheFirstScreen() throws Exception {
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");

		// The welcome text names the user who logged in; the screen name Main also becomes the
		// action bar title.
		Sessions.waitForScreen(client, "Welcome anna");
		assertEquals("Main", client.clientLayout.screenView.screen.getName());
		assertEquals("Main", client.getActionBar().getTitle().toString());
		assertTrue(client.clientLayout.screenView.screen.getView().isShown());
	}

	@Test
	public void astroSystemWhoseFileIsGoneStillConnects() throws Exception {
		File file = new File(new File(SettingsStore.getCustomDir(RuntimeEnvironment.getApplication()), "system_settings"), "Hall.astro");
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file)) {
			// A one-system astro file pointing at this server's port, which loadAllSettings then
			// returns as its first and only entry.
			w.write("[CONNECTION]\r\nSystemName=Hall\r\nServerName=localhost\r\nPortNumber=" + server.port() + "\r\nLoginMode=UserPassword\r\n");
		}
		DeviceConfig hall = new AstroSettingsAdapter(RuntimeEnvironment.getApplication()).loadAllSettings().get(0);
		// deleted after it was chosen in the list
		assertTrue(file.delete());
		// The login uses the DeviceConfig that was already loaded, so it still connects without
		// the file.
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(hall), "anna", "secret");

		Sessions.waitForScreen(client, "Welcome anna");
	}

	@Test
	public void loginDocumentCarriesUserAndEncryptedPassword() throws Exception {
		Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");

		Document login = Sessions.received(server, "loginInformation");
		assertEquals("1", text(login, "version"));
		assertEquals("UserPassword", text(login, "loginMode"));
		// loginData is the user name and the encrypted password joined by ";", and the plain
		// password never appears in it.
		assertEquals("anna;" + TextEncryption.encrypt("secret", true), text(login, "loginData"));
		assertFalse(text(login, "loginData").contains("secret"));
		Document terminal = Sessions.received(server, "terminalinformation");
		// A fresh login sends an empty reconnection id.
		assertEquals("", text(terminal, "reconnectionId"));
		assertEquals("android", text(terminal, "platform"));
		Sessions.received(server, "ok");
	}

	@Test
	public void emptyUserNameIsNotSent() throws Exception {
		LoginUserPasswordActivity login = Sessions.loginScreen(server);
		login.passwordField.setText("secret");
		// With no user name the client shows a toast and starts no session activity.
		login.findViewById(R.id.imageButtonLogon).performClick();

		assertEquals("Enter username!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedLoginReturnsToTheClearedLoginScreen() throws Exception {
		LoginUserPasswordActivity login = Sessions.loginScreen(server);
		EClientActivity client = Sessions.logIn(login, "bob", "guess");

		Sessions.waitFor("session end", client::isFinishing);
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		// A refused login finishes the session with result code 10; handing that result to the
		// login screen clears both fields and keeps the screen open.
		assertEquals(10, shadowOf(client).getResultCode());
		shadowOf(login).receiveResult(client.getIntent(), 10, null);
		assertEquals("", login.usernameField.getText().toString());
		assertEquals("", login.passwordField.getText().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void serverDisconnectEndsTheSessionWithItsMessage() throws Exception {
		LoginUserPasswordActivity login = Sessions.loginScreen(server);
		EClientActivity client = Sessions.logIn(login, "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		// After options item 1 the session ends with the server's logout message and RESULT_OK,
		// and that result closes the login screen as well.
		client.onOptionsItemSelected(shadowOf(client).getOptionsMenu().findItem(1));

		Sessions.waitFor("session end", client::isFinishing);
		assertEquals("Logged out by the server", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
		shadowOf(login).receiveResult(client.getIntent(), Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void serverOlderThan19_1IsRefusedWithItsMessage() throws Exception {
		server.version = "19.0.9.9";
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");

		// Child 2 of clientLayout is the error view; its message names the required version and
		// the refused one, cut to three parts.
		Sessions.waitFor("error view", () -> client.clientLayout.getDisplayedChild() == 2);
		String shown = client.clientLayout.errorView.textView.getText().toString();
		assertTrue(shown, shown.contains("v19.1.0 or later is required"));
		assertTrue(shown, shown.contains("v19.0.9 is not supported"));
		assertEquals(View.VISIBLE, client.clientLayout.errorView.getVisibility());
	}

	@Test
	public void unreadableRecentUsersStopTheSessionWithAnErrorBeforeConnecting() throws Exception {
		new TerminalUsersSettings(RuntimeEnvironment.getApplication(), "terminal_recent_users.settings")
				.setString("terminal_recent_users", "anna;yesterday", true);
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");

		Sessions.waitFor("error view", () -> client.clientLayout.getDisplayedChild() == 2);
		assertEquals(client.getString(R.string.recentuser_parse_error), client.clientLayout.errorView.textView.getText().toString());
		assertTrue(server.received.isEmpty());
		// Two back presses are needed to end the session from the error view.
		client.onBackPressed();
		client.onBackPressed();
		Sessions.waitFor("session end", client::isFinishing);
	}

	@Test
	public void versionRule() {
		for (String accepted : new String[] {"19.1.0.0", "19.2.0.0", "20.0.0.0"}) {
			// compareVersion returns 0 or less for 19.1 and later; the two-part "19.1" is refused
			// like the older versions.
			assertTrue(accepted, serverVersion(accepted).compareVersion(19, 1) <= 0);
		}
		for (String refused : new String[] {"19.0.9.9", "18.9.0.0", "19.1"}) {
			assertTrue(refused, serverVersion(refused).compareVersion(19, 1) > 0);
		}
	}

	static ServerVersion serverVersion(String version) {
		String text = "<serverInformation><version>" + version + "</version><reconnectionId>R</reconnectionId></serverInformation>";
		// Wraps the version in a minimal serverInformation document and reads it as the client
		// reads a server's answer.
		return new ServerInfo(TerminalServer.parse(text).getDocumentElement()).serverVersion;
	}

	@Test
	public void screenArrivingBeforeTheConnectedMessageStaysShown() throws Exception {
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		client.clientLayout.postEmptyMessage(1);
		// idle runs the posted message on the main looper before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		// Child 1, the screen, stays shown, and the title keeps the screen's name.
		assertEquals(1, client.clientLayout.getDisplayedChild());
		assertEquals("Main", client.getActionBar().getTitle().toString());
	}

	static String text(Document document, String element) {
		// Text of the first element with that tag; throws a NullPointerException if the document
		// has none.
		return document.getElementsByTagName(element).item(0).getTextContent();
	}
}
