/*
 * Tests of the rules under the OpenID login. config() builds an OpenIdConfig from the first system
 * the settings adapter loads, so each writeSystem call shows on the next config() or login screen.
 * Between logins the tests read and clear the provider's request log to see when discovery and
 * registration run again. They also check when the session's refresh check renews tokens, waits,
 * or ends the session.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.consafelogistics.x2client.R;

import app.drawable.FormUtils;
import app.settings2.SystemSettingsAdapter;
import app.ui.BaseEClientActivity;
import app.util.OpenIdConfig;
import server.OpenIdProvider;
import server.TerminalServer;

/** The rules under the OpenID login: the configuration from the system's settings, its change, the refresh time. */
@RunWith(RobolectricTestRunner.class)
public class OpenIdRulesTest {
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

	private static OpenIdConfig config() {
		Context context = RuntimeEnvironment.getApplication();
		// get(0) relies on Depot being the only system written.
		return FormUtils.createOpenIdConfig(context, new SystemSettingsAdapter(context, false).loadAllSettings().get(0));
	}

	/**
	 * Returns the paths logged so far and empties the log, so each login's requests are compared
	 * on their own.
	 */
	private List<String> pathsAndClear() {
		List<String> paths = Arrays.asList(provider.requests.stream().map(r -> r.replaceAll("\\?.*", "")).toArray(String[]::new));
		provider.requests.clear();
		return paths;
	}

	@Test
	public void configTemplateIsFilledFromTheSystemsOpenIdSettings() throws Exception {
		OpenId.writeSystem(provider, server, "terminal-app");
		OpenIdConfig config = config();
		assertNull(config.errorMessage);
		assertEquals("terminal-app", config.staticClientId);
		assertEquals("openid email offline_access", config.scope);
		assertEquals(OpenId.REDIRECT, config.redirectUri.toString());
		assertEquals(OpenId.SIGNED_OUT, config.postLogoutRedirectUri.toString());
		assertEquals(provider.discoveryUri(), config.discoveryUri.toString());
		// the template does not require https: http is allowed and https goes through PlatformTrustManager
		assertFalse(config.useDefaultConnectionBuilder);

		OpenId.writeSystem(provider, server, "");
		// A blank client id gives null, the case that leads to dynamic registration.
		assertNull(config().staticClientId);

		// without a discovery URI the login screen shows the error and asks no provider
		OpenId.writeSystem("", "", "openid", server.port());
		assertEquals("OpenID configuration: discovery_uri is required but not specified", config().errorMessage);
		LoginOpenIdActivity screen = OpenId.openLogin();
		((android.widget.EditText) screen.findViewById(R.id.editTextTextLogin)).setText("jdoe@example.com");
		screen.findViewById(R.id.imageButtonLogon).performClick();
		assertEquals("OpenID configuration: discovery_uri is required but not specified", Ui.lastToast());
		// The error stops the login before any request reaches the provider.
		assertTrue(provider.requests.isEmpty());
	}

	@Test
	public void changedSettingsDiscardTheStoredConfigurationAndRegistration() throws Exception {
		OpenId.writeSystem(provider, server, "");
		OpenId.logIn(OpenId.openLogin(), "jdoe@example.com");
		assertEquals(Arrays.asList("GET /.well-known/openid-configuration", "POST /register", "GET /authorize", "POST /token"), pathsAndClear());

		// unchanged: the stored provider configuration and client registration are used again
		OpenId.logIn(OpenId.openLogin(), "jdoe@example.com");
		// Neither discovery nor registration is repeated.
		assertEquals(Arrays.asList("GET /authorize", "POST /token"), pathsAndClear());

		// Only the scope changes, yet the settings differ, so the stored configuration and
		// registration are dropped and both steps run again.
		OpenId.writeSystem("", provider.discoveryUri(), "openid email", server.port());
		OpenId.logIn(OpenId.openLogin(), "jdoe@example.com");
		assertEquals(Arrays.asList("GET /.well-known/openid-configuration", "POST /register", "GET /authorize", "POST /token"), pathsAndClear());
	}

	@Test
	public void refreshWaitsUntilThirtyMinutesBeforeTheEarlierExpiry() throws Exception {
		// the earlier of the ID token's and the access token's expiry; an unreadable ID token (-1) leaves the other
		assertEquals(Long.valueOf(3000), FormUtils.minPositive(5000L, 3000L));
		assertEquals(Long.valueOf(3000), FormUtils.minPositive(3000L, 5000L));
		assertEquals(Long.valueOf(5000), FormUtils.minPositive(5000L, null));
		assertEquals(Long.valueOf(3000), FormUtils.minPositive(-1L, 3000L));
		assertNull(FormUtils.minPositive(-1L, null));

		OpenId.writeSystem(provider, server, "");
		EClientActivity client = OpenId.startSession(OpenId.logIn(OpenId.openLogin(), "jdoe@example.com"));
		// Login traffic is cleared, so any refresh request would show up alone.
		provider.requests.clear();
		// an hour left: nothing to do yet
		BaseEClientActivity.refreshSessionIfNeeded(client);
		// The pause and idle give a refresh started off the main thread time to reach the provider
		// before the empty log is asserted.
		Thread.sleep(500);
		Ui.idle();
		assertTrue(provider.requests.isEmpty());
		assertFalse(client.isFinishing());
	}

	@Test
	public void withoutRefreshTokenTheSessionEndsInsideTheMargin() throws Exception {
		// 20 minutes of lifetime puts the session inside the 30-minute margin at once.
		provider.lifetimeSeconds = 20 * 60;
		// without offline_access the provider gives no refresh token
		OpenId.writeSystem("", provider.discoveryUri(), "openid email", server.port());
		EClientActivity client = OpenId.startSession(OpenId.logIn(OpenId.openLogin(), "jdoe@example.com"));
		assertFalse(client.hasRefreshToken());

		// With no refresh token the check cannot renew, so the session finishes with RESULT_OK
		// instead.
		BaseEClientActivity.refreshSessionIfNeeded(client);

		assertTrue(client.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
	}
}
