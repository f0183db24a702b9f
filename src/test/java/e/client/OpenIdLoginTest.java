/*
 * Robolectric tests of the OpenID login from the login screen through the terminal session. Each
 * test writes a Depot system for the shared provider and a new terminal server, signs in through
 * the browser steps in OpenId, and then checks three things: the provider's request log, the
 * AuthState the app stored, and what the terminal server received. startProvider runs first,
 * resetting the provider's log and the app's holders before the server and browser exist. Teardown
 * ends tracked sessions before closing the server and clearing the trust properties.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.consafelogistics.x2client.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.openid.appauth.AuthState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import app.drawable.FormUtils;
import app.login.LoginInfo;
import app.model.LoginMethod;
import app.settings2.TerminalUsersSettings;
import app.ui.BaseEClientActivity;
import app.util.AuthStateStore;
import server.OpenIdProvider;
import server.TerminalServer;

/** OpenID login, token refresh and sign-out through AppAuth against the provider and terminal server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OpenIdLoginTest {
	private OpenIdProvider provider;
	private TerminalServer server;

	@Before
	public void start() throws Exception {
		provider = OpenId.startProvider();
		server = new TerminalServer(0);
		OpenId.installBrowser();
	}

	@After
	public void stop() throws Exception {
		Sessions.end();
		server.close();
		OpenId.stopProvider();
	}

	/** The requests' methods and paths, without their queries. */
	private List<String> paths() {
		// The regex drops everything from the first '?', so "GET /authorize?client_id=x" becomes
		// "GET /authorize". Comparing whole lists checks both order and count.
		return Arrays.asList(provider.requests.stream().map(r -> r.replaceAll("\\?.*", "")).toArray(String[]::new));
	}

	private static AuthState stored() {
		// The AuthState the app persisted, compared against the token that reached the session
		// intent and the server.
		return AuthStateStore.getInstance(RuntimeEnvironment.getApplication(), true).getAuthState();
	}

	private static String text(Document document, String tag) {
		return document.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void logInRegistersSignsInAndSendsTheIdTokenToTheServer() throws Exception {
		OpenId.writeSystem(provider, server, "");
		LoginOpenIdActivity screen = OpenId.openLogin();
		((EditText) screen.findViewById(R.id.editTextTextLogin)).setText("jdoe");
		screen.findViewById(R.id.imageButtonLogon).performClick();
		// A login that is not an email address is refused on the screen, before any provider
		// request.
		assertTrue(Ui.isToast("Email is invalid"));
		assertTrue(provider.requests.isEmpty());

		Intent session = OpenId.logIn(screen, "jdoe@example.com");

		// An empty client id means dynamic registration: discovery, register, the browser's
		// authorize, then the code exchange at the token endpoint.
		assertEquals(Arrays.asList("GET /.well-known/openid-configuration", "POST /register", "GET /authorize", "POST /token"), paths());
		LoginInfo info = (LoginInfo) session.getSerializableExtra("LoginInfo");
		assertEquals("jdoe@example.com", info.userName);
		assertEquals("jdoe@example.com", FormUtils.getEmailFromToken(info.openIdToken));
		assertEquals(stored().getIdToken(), info.openIdToken);
		OpenId.startSession(session);
		Document login = Sessions.received(server, "loginInformation");
		assertEquals(LoginMethod.OpenId.toString(), text(login, "loginMode"));
		// The ID token itself is sent to the terminal server as the login data.
		assertEquals(info.openIdToken, text(login, "loginData"));
		// the next login screen offers the user
		Spinner recent = OpenId.openLogin().findViewById(R.id.spinnerRecentUsers);
		// The successful login was saved as a recent user and is preselected on the next login
		// screen.
		assertEquals("jdoe@example.com", recent.getSelectedItem());
	}

	@Test
	public void unreadableRecentUsersStillLetATypedLoginSignIn() throws Exception {
		// A recent-users value the screen cannot parse; it only raises the parse-error toast and
		// typing a login still works.
		new TerminalUsersSettings(RuntimeEnvironment.getApplication(), "terminal_recent_users.settings")
				.setString("terminal_recent_users", "anna;yesterday", true);
		OpenId.writeSystem(provider, server, "");
		LoginOpenIdActivity screen = OpenId.openLogin();
		assertEquals(screen.getString(R.string.recentuser_parse_error), Ui.lastToast());

		Intent session = OpenId.logIn(screen, "jdoe@example.com");
		assertEquals("jdoe@example.com", ((LoginInfo) session.getSerializableExtra("LoginInfo")).userName);
	}

	@Test
	public void staticClientIdSignsInWithoutRegistration() throws Exception {
		provider.addClient("terminal-app", OpenId.REDIRECT);
		OpenId.writeSystem(provider, server, "terminal-app");

		Intent session = OpenId.logIn(OpenId.openLogin(), "jdoe@example.com");

		assertEquals(Arrays.asList("GET /.well-known/openid-configuration", "GET /authorize", "POST /token"), paths());
		// Index 1 is the authorize request, whose query still carries the static client id.
		assertTrue(provider.requests.get(1).contains("client_id=terminal-app"));
		assertNotNull(((LoginInfo) session.getSerializableExtra("LoginInfo")).openIdToken);
	}

	@Test
	public void tokenRefreshedBeforeExpiryIsPostedToTheServer() throws Exception {
		// 20 minutes is inside the 30-minute margin, so the first refresh check renews the tokens.
		provider.lifetimeSeconds = 20 * 60;
		OpenId.writeSystem(provider, server, "");
		LoginOpenIdActivity screen = OpenId.openLogin();
		EClientActivity client = OpenId.startSession(OpenId.logIn(screen, "jdoe@example.com"));
		String loginToken = stored().getIdToken();
		// Waits until the session's refresh timer exists, so the manual check below runs with the
		// loop already set up.
		Sessions.waitFor("refresh loop", () -> client.refreshTimer != null);

		// the check the session's refresh loop makes every minute: 20 minutes left is inside the 30-minute margin
		BaseEClientActivity.refreshSessionIfNeeded(client);

		Document update = Sessions.received(server, "infoPost");
		// The newest request is the refresh grant's call to the token endpoint.
		assertEquals("POST /token", paths().get(paths().size() - 1));
		String newToken = text(update, "updatetoken");
		assertNotEquals(loginToken, newToken);
		assertEquals(stored().getIdToken(), newToken);
		assertEquals("jdoe@example.com", FormUtils.getEmailFromToken(newToken));

		// a refresh that gives up waiting for a form post's reply leaves posting closed
		CountDownLatch held = new CountDownLatch(1);
		// Form post replies block until the latch is released, holding back the answer to the next
		// button click.
		server.screens = new TerminalServer.EchoScreens() {
			@Override
			public String reply(TerminalServer.Session session, TerminalServer.Post post) {
				try {
					held.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return super.reply(session, post);
			}
		};
		Sessions.waitFor("posting open", () -> client.clientLayout.canPost);
		Sessions.control(client, "btnOk").getView().performClick();
		// The click's event has reached the server, whose reply is now held.
		Sessions.received(server, "event");
		BaseEClientActivity.refreshSessionIfNeeded(client);
		// The refresh cannot get through while the post waits for its reply; sessionExtendMode
		// shows it gave up.
		Sessions.waitFor("refresh given up", () -> client.sessionExtendMode);
		Sessions.control(client, "btnOk").getView().performClick();
		Ui.idle();
		// Released only after the second click, so the toast checked next comes from clicking
		// while posting was closed.
		held.countDown();
		assertTrue(Ui.isToast(client.getString(R.string.WorkingPleaseWait)));
	}

	@Test
	public void cancelledAuthorizationStaysOnTheLoginScreen() throws Exception {
		OpenId.writeSystem(provider, server, "");
		LoginOpenIdActivity screen = OpenId.openLogin();
		((EditText) screen.findViewById(R.id.editTextTextLogin)).setText("jdoe@example.com");
		screen.findViewById(R.id.imageButtonLogon).performClick();

		// cancel resumes AppAuth's activity without a redirect, as when the browser is closed.
		OpenId.browse(screen, OpenId.awaitAuthorization(screen, 100), true);

		assertEquals(screen.getString(R.string.authorization_cancelled), Ui.lastToast());
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// The code exchange was never reached.
		assertFalse(paths().contains("POST /token"));
	}

	@Test
	public void signOutEndsTheProviderSessionAndKeepsTheRegistration() throws Exception {
		OpenId.writeSystem(provider, server, "");
		LoginOpenIdActivity screen = OpenId.openLogin();
		EClientActivity client = OpenId.startSession(OpenId.logIn(screen, "jdoe@example.com"));

		OpenId.logOut(screen, client);
		// Request code 911 is the end-session request, which goes through the same browser steps
		// as the sign-in.
		OpenId.browse(screen, OpenId.awaitAuthorization(screen, 911), false);

		String logout = provider.requests.get(provider.requests.size() - 1);
		assertTrue(logout, logout.startsWith("GET /logout?"));
		assertTrue(logout.contains("post_logout_redirect_uri=com.consafelogistics.x2client%3A%2Fsignedout"));
		// The logout URL carries the encoded post-logout redirect but no ID token hint.
		assertFalse(logout.contains("id_token_hint"));
		assertTrue(screen.isFinishing());
		assertFalse(stored().isAuthorized());
		// The client registration survives sign-out, so the next login can skip registering.
		assertNotNull(stored().getLastRegistrationResponse());
	}

	@Test
	public void signOutWithoutEndSessionKeepsConfigurationAndRegistration() throws Exception {
		// With endSession off, logging out finishes the login screen without opening the browser,
		// as the empty started-for-result list below shows.
		provider.endSession = false;
		OpenId.writeSystem(provider, server, "");
		LoginOpenIdActivity screen = OpenId.openLogin();
		EClientActivity client = OpenId.startSession(OpenId.logIn(screen, "jdoe@example.com"));

		OpenId.logOut(screen, client);

		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertFalse(stored().isAuthorized());
		// Authorization and refresh token are dropped, but the discovery result and registration
		// are kept for the next login.
		assertNull(stored().getRefreshToken());
		assertNotNull(stored().getAuthorizationServiceConfiguration());
		assertNotNull(stored().getLastRegistrationResponse());
	}
}
