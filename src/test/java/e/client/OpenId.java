/*
 * Shared fixtures for the OpenID tests. startProvider keeps one provider for all tests, writes its
 * certificate into a PKCS12 trust file named by the JVM's trust store properties, and builds a
 * socket factory for the browser's own connection. stopProvider clears only those properties.
 * installBrowser registers a package that resolves web VIEW intents and offers a Custom Tabs
 * service, so AppAuth finds a browser. writeSystem writes the Depot system the list loads, and
 * openLogin, logIn, startSession and logOut drive the screens. browse plays the browser: it
 * fetches the provider's page, reads the redirect and routes it through AppAuth's receiver back
 * into the login screen's result.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.EditText;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.settings2.SettingsStore;
import app.util.AuthStateStore;
import app.util.OpenIdConfig;
import server.OpenIdProvider;
import server.TerminalServer;

/**
 * What the OpenID tests share: the provider stand-in trusted by the device, an OpenId system that
 * names it, a browser on the device, and the browser's part of a sign-in or sign-out.
 */
final class OpenId {
	/**
	 * The sign-in and sign-out redirect URIs written into the system settings. browse resolves the
	 * redirect it gets back and asserts that it reaches AppAuth's redirect receiver.
	 */
	static final String REDIRECT = "com.consafelogistics.x2client:/oauth2redirect";
	static final String SIGNED_OUT = "com.consafelogistics.x2client:/signedout";

	/** The browser's trust: the provider's certificate. */
	private static SSLSocketFactory browserTrust;

	private OpenId() {
	}

	/** One provider for all tests (its certificate takes long to make) and the device trust store file with it. */
	private static OpenIdProvider provider;
	private static File trustFile;

	/**
	 * The provider, as new (no requests, default settings), with its certificate in the device's
	 * trust store.
	 */
	static OpenIdProvider startProvider() throws Exception {
		// The certificate, trust file and socket factory are made once. Later calls only reset the
		// provider's state and the properties below.
		if (provider == null) {
			provider = OpenIdProvider.start(0);
			KeyStore store = KeyStore.getInstance("PKCS12");
			// Loading with a null stream creates an empty store that can take entries.
			store.load(null, null);
			store.setCertificateEntry("provider", provider.certificate());
			trustFile = File.createTempFile("device-trust", ".p12");
			trustFile.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(trustFile)) {
				// This password must equal the trustStorePassword property set below.
				store.store(out, "trust".toCharArray());
			}
			// The same store also backs the browser's connection in browse, which is given this
			// factory directly instead of reading the system properties.
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			browserTrust = context.getSocketFactory();
		}
		// Reset on every call: the request log starts empty so tests can assert the exact
		// sequence, token lifetime goes back to one hour (3600 seconds), and end session is on.
		provider.requests.clear();
		provider.lifetimeSeconds = 3600;
		provider.endSession = true;
		// Set on every call because stopProvider clears these after each test.
		System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", "trust");
		// the app's process-wide holders start empty, as in a new process
		OpenIdConfig.instance = new WeakReference<>(null);
		AuthStateStore.instance = new WeakReference<>(null);
		return provider;
	}

	/**
	 * The provider and its trust file stay as they are for the next test; only the properties go.
	 */
	static void stopProvider() {
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStoreType");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/** A browser with Custom Tabs, as Chrome is installed on a device. */
	static void installBrowser() {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo chrome = new PackageInfo();
		chrome.packageName = "com.android.chrome";
		chrome.versionName = "120.0.6099.230";
		chrome.signatures = new Signature[] { new Signature("0123456789abcdef") };
		shadowOf(context.getPackageManager()).installPackage(chrome);
		ComponentName activity = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
		// A VIEW filter with BROWSABLE and DEFAULT for http and https makes the package resolve as
		// a browser for web URLs.
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("http");
		view.addDataScheme("https");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, view);
		// The service filter advertises Custom Tabs support for the same package.
		ComponentName tabs = new ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
		shadowOf(context.getPackageManager()).addServiceIfNotPresent(tabs);
		shadowOf(context.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
		// Binding to that service action returns false in Robolectric, so no service connection is
		// made and only the browser's VIEW intent is started.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
	}

	/** An OpenId system named Depot for the terminal server whose settings point at the provider; clientId "" registers dynamically. */
	static void writeSystem(OpenIdProvider provider, TerminalServer server, String clientId) throws Exception {
		// The default scope includes offline_access; the rules tests leave it out to get a session
		// without a refresh token.
		writeSystem(clientId, provider.discoveryUri(), "openid email offline_access", server.port());
	}

	static void writeSystem(String clientId, String discoveryUri, String scope, int port) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(SettingsStore.getCustomDir(context), "system_settings");
		dir.mkdirs();
		// The file lands in system_settings under the app's custom dir as Depot.awc. Writing it
		// again replaces the system, which is how tests change settings between logins.
		try (FileWriter w = new FileWriter(new File(dir, "Depot.awc"))) {
			// CRLF-separated INI sections. An empty clientId leaves OpenIdClientId blank, which
			// the config reads as no static client, so the app registers itself with the provider.
			w.write("[CONNECTION]\r\nSystemName=Depot\r\nConnectionMode=TcpIp\r\nServerName=localhost\r\nPortNumber=" + port
					+ "\r\nLoginMode=OpenId\r\n[OPENID]\r\nOpenIdClientId=" + clientId + "\r\nOpenIdDiscoveryUri=" + discoveryUri
					+ "\r\nOpenIdRedirectUri=" + REDIRECT + "\r\nOpenIdEndSessionRedirectUri=" + SIGNED_OUT
					+ "\r\nOpenIdAuthorizationScope=" + scope + "\r\n");
		}
	}

	/** Picks Depot in the system list and starts the login screen it opens. */
	static LoginOpenIdActivity openLogin() {
		ChooseSystemsActivity list = Robolectric.buildActivity(ChooseSystemsActivity.class).setup().get();
		Ui.tapRow(list.findViewById(R.id.systems), "Depot");
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(LoginOpenIdActivity.class.getName(), next.getComponent().getClassName());
		LoginOpenIdActivity screen = Robolectric.buildActivity(LoginOpenIdActivity.class, next).setup().get();
		// Clears whatever the screen started while being set up, so awaitStarted later sees only
		// what Logon causes.
		shadowOf(screen).clearNextStartedActivities();
		return screen;
	}

	/** Types the login, taps Logon, answers the browser step and returns the session intent the screen starts. */
	static Intent logIn(LoginOpenIdActivity screen, String login) throws Exception {
		((EditText) screen.findViewById(R.id.editTextTextLogin)).setText(login);
		screen.findViewById(R.id.imageButtonLogon).performClick();
		// Request code 100 is the sign-in authorization. Once its result arrives, the screen
		// starts the session with request code 500.
		browse(screen, awaitAuthorization(screen, 100), false);
		IntentForResult session = awaitStarted(screen, 500);
		assertEquals(EClientActivity.class.getName(), session.intent.getComponent().getClassName());
		return session.intent;
	}

	/** Starts the session the login screen asks for and waits for the server's first screen. */
	static EClientActivity startSession(Intent session) {
		EClientActivity client = Sessions.track(Robolectric.buildActivity(EClientActivity.class, session).setup()).get();
		// Polls until the session shows a screen, which means the server answered the login.
		Sessions.waitFor("first screen", () -> client.clientLayout.screenView.screen != null);
		return client;
	}

	/** Logs out from the session's menu; the server ends the session and the login screen gets its result. */
	static void logOut(LoginOpenIdActivity screen, EClientActivity client) {
		// Item id 1 is chosen as the session menu's log-out entry; the handler is called directly
		// instead of through a menu click.
		client.onOptionsItemSelected(shadowOf(client).getOptionsMenu().findItem(1));
		Sessions.waitFor("session end", client::isFinishing);
		// Hands the finished session's result to the login screen as its activity result, which
		// triggers the screen's sign-out handling.
		shadowOf(screen).receiveResult(client.getIntent(), shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
	}

	/** Waits for the screen to open AppAuth's authorization activity (request 100 or 911). */
	static IntentForResult awaitAuthorization(LoginOpenIdActivity screen, int requestCode) throws Exception {
		IntentForResult started = awaitStarted(screen, requestCode);
		assertEquals(AuthorizationManagementActivity.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** Waits for the screen to start an activity for this result. */
	static IntentForResult awaitStarted(LoginOpenIdActivity screen, int requestCode) throws Exception {
		IntentForResult[] started = new IntentForResult[1];
		// The one-element array lets the lambda keep the polled entry. assertNotNull reports the
		// case where polling stopped with nothing started.
		Ui.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
		assertNotNull("nothing started", started[0]);
		assertEquals(requestCode, started[0].requestCode);
		// Robolectric records a started-for-result activity in both lists, so the plain entry is
		// taken too and later reads of either list stay in step.
		shadowOf(screen).getNextStartedActivity();
		return started[0];
	}

	/** The activity this one started (the started lists are shared: both are taken). */
	private static Intent next(android.app.Activity activity) {
		shadowOf(activity).getNextStartedActivityForResult();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The browser's part: AppAuth's activity opens the browser at the provider's page, the provider
	 * sends the browser to the redirect URI, the system hands that to AppAuth's redirect receiver, and
	 * AppAuth's activity returns the result to the screen. cancel: the user closes the browser instead.
	 */
	static void browse(LoginOpenIdActivity screen, IntentForResult started, boolean cancel) throws Exception {
		// Setting AppAuth's activity up to resume makes it start the browser intent that next then
		// reads.
		ActivityController<AuthorizationManagementActivity> management = Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
		Intent browser = next(management.get());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("com.android.chrome", browser.getPackage());
		// Pausing and stopping mimics the browser covering AppAuth's activity. Its next resume is
		// how it learns whether a redirect arrived.
		management.pause().stop();
		if (cancel) {
			// Resuming without a new intent means no redirect came, which AppAuth treats as the
			// user closing the browser and answers with a cancel result.
			management.restart().start().resume();
		} else {
			HttpsURLConnection page = (HttpsURLConnection) new URL(browser.getData().toString()).openConnection();
			// Trusting the provider's certificate directly and not following redirects leaves the
			// 302 and its Location header to read.
			page.setSSLSocketFactory(browserTrust);
			page.setInstanceFollowRedirects(false);
			assertEquals(302, page.getResponseCode());
			Uri redirect = Uri.parse(page.getHeaderField("Location"));
			page.disconnect();
			// The redirect is sent again as a browsable VIEW intent and resolved through the
			// package manager. This checks that the custom scheme really reaches AppAuth's
			// receiver.
			Intent view = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
			ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
			assertEquals(RedirectUriReceiverActivity.class.getName(), receiver.activityInfo.name);
			// create() is enough: the receiver forwards the redirect to AppAuth's activity when it
			// is created, and next takes that forwarded intent.
			RedirectUriReceiverActivity redirectReceiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, view).create().get();
			Intent back = next(redirectReceiver);
			// newIntent delivers the redirect to the stopped activity. Restarting and resuming it
			// lets it finish with the authorization response as its result.
			management.newIntent(back).restart().start().resume();
		}
		assertEquals(true, management.get().isFinishing());
		// The result comes back under the original request's intent and code. Ui.idle then runs
		// what the screen posts in reply, such as the token exchange or a toast.
		shadowOf(screen).receiveResult(started.intent, shadowOf(management.get()).getResultCode(), shadowOf(management.get()).getResultIntent());
		Ui.idle();
	}
}
