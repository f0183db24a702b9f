/*
 * Tests importing settings into the system editors. An editor starts ImportSettingsActivity for a
 * result. That screen builds candidate URLs from the host and the profile key or system name,
 * downloads the first one found from a FilesServer serving the temporary folder, and returns the
 * text and its format for the editor to fill its OpenID fields. startServer makes the server's SSL
 * socket factory the JVM default, so HttpsURLConnection accepts its certificate, and stopServer
 * puts the earlier factory back. The server records each request path, so the tests can check
 * which URLs were tried and in what order.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.settings.SettingsFormat;
import server.FilesServer;

/** Import settings from the editors: URL from host and profile key, download, the editor applies it. */
@RunWith(RobolectricTestRunner.class)
public class ImportSettingsTest {
	/**
	 * Its root is the server's document root; serve writes files below it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FilesServer server;
	/**
	 * Saved so stopServer can restore the default; otherwise later tests in the same JVM would
	 * keep this server's factory.
	 */
	private SSLSocketFactory deviceTrust;

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port; the last argument is true here for HTTPS, while the
		// typed-URL test starts a server with false for plain HTTP.
		server = FilesServer.start(folder.getRoot(), 0, true);
		// the device trusts the settings server's certificate
		deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
	}

	@After
	public void stopServer() {
		HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
		server.close();
	}

	/**
	 * Writes text as UTF-8 to a path relative to the served root, creating missing directories
	 * first.
	 */
	private void serve(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Opens the import screen from the editor's menu, taps Import and hands the result back. */
	private ImportSettingsActivity importInto(Activity editor) throws Exception {
		Ui.clickMenu(editor, editor.getString(R.string.import_settings));
		IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		// The editor must start the import with request code 100.
		assertEquals(100, started.requestCode);
		ImportSettingsActivity screen = Robolectric.buildActivity(ImportSettingsActivity.class, started.intent).setup().get();
		screen.findViewById(R.id.importButton).performClick();
		// Waits for one of the three endings: the screen finishes with a result, or it shows the
		// failure toast or the no-settings toast.
		Ui.waitFor(() -> screen.isFinishing() || Ui.isToast(screen.getString(R.string.fetching_settings_failed))
				|| Ui.isToast(screen.getString(R.string.fetching_settings_no_settings_found)));
		if (screen.isFinishing()) {
			// Robolectric does not deliver results by itself; the finished screen's code and
			// intent are handed to the editor, which applies them to its fields. A screen that
			// only toasted gives the editor nothing.
			shadowOf(editor).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
		return screen;
	}

	@Test
	public void astroImportsTheProfilesJsonFromTheAstroHost() throws Exception {
		// Served at the lowercase path p1 though the key is typed as P1; the request is expected
		// at the lowercase path.
		serve("profilesettings/p1/idp.json", "{\"Authority\":\"https://localhost/idp\",\"ClientId\":\"terminal\","
				+ "\"RedirectUri\":\"app:/cb\",\"EndSessionRedirectUri\":\"app:/out\",\"AuthorizationScope\":\"openid\"}");
		Context context = RuntimeEnvironment.getApplication();
		EditAstroSystemActivity editor = Robolectric.buildActivity(EditAstroSystemActivity.class, new Intent(context, EditAstroSystemActivity.class)).setup().get();
		EditSystemsTest.type(editor, R.id.etAstroHost, server.host());
		EditSystemsTest.type(editor, R.id.etProfileKey, "P1");

		ImportSettingsActivity screen = importInto(editor);
		// The JSON profile file yields the Json format in the result.
		assertEquals(SettingsFormat.Json, shadowOf(screen).getResultIntent().getSerializableExtra("ImportOutputDataType"));
		assertTrue(server.requests.contains("/profilesettings/p1/idp.json"));
		assertEquals("terminal", text(editor, R.id.etOpenIdClientId));
		// The JSON's Authority fills the discovery URI field.
		assertEquals("https://localhost/idp", text(editor, R.id.etOpenIdDiscoveryUri));
		assertEquals("app:/cb", text(editor, R.id.etOpenIdRedirectUri));
		assertEquals("app:/out", text(editor, R.id.etOpenIdEndSessionRedirectUri));
		assertEquals("openid", text(editor, R.id.etOpenIdAuthorizationScope));
	}

	@Test
	public void astroFallsBackToTheSystemSettingsXml() throws Exception {
		serve("systemsettings/p1.xml", "<X2><OidSettings><Authority>https://localhost/idp</Authority><ClientId>terminal</ClientId>"
				+ "<RedirectUri>app:/cb</RedirectUri><EndSessionRedirectUri>app:/out</EndSessionRedirectUri>"
				+ "<AuthorizationScope>openid</AuthorizationScope></OidSettings></X2>");
		Context context = RuntimeEnvironment.getApplication();
		EditAstroSystemActivity editor = Robolectric.buildActivity(EditAstroSystemActivity.class, new Intent(context, EditAstroSystemActivity.class)).setup().get();
		EditSystemsTest.type(editor, R.id.etAstroHost, server.host());
		EditSystemsTest.type(editor, R.id.etProfileKey, "p1");

		importInto(editor);
		// The fallback order: the profile's idp.json, then the host's idp.json, and only when both
		// are missing the system XML named after the key.
		assertEquals(Arrays.asList("/profilesettings/p1/idp.json", "/profilesettings/idp.json", "/systemsettings/p1.xml"), server.requests);
		assertEquals("terminal", text(editor, R.id.etOpenIdClientId));
		assertEquals("https://localhost/idp", text(editor, R.id.etOpenIdDiscoveryUri));
		assertEquals("openid", text(editor, R.id.etOpenIdAuthorizationScope));
	}

	@Test
	public void extendImportsItsSystemSettingsXmlAndSaysWhenThereIsNone() throws Exception {
		// Here the XML root is Settings rather than X2; only OidSettings inside it is read.
		serve("systemsettings/depot.xml", "<Settings><OidSettings><Authority>https://localhost/idp</Authority><ClientId>terminal</ClientId>"
				+ "<RedirectUri>app:/cb</RedirectUri><EndSessionRedirectUri>app:/out</EndSessionRedirectUri>"
				+ "<AuthorizationScope>openid</AuthorizationScope></OidSettings></Settings>");
		Context context = RuntimeEnvironment.getApplication();
		EditSystemActivity editor = Robolectric.buildActivity(EditSystemActivity.class, new Intent(context, EditSystemActivity.class)).setup().get();
		EditSystemsTest.type(editor, R.id.etHost, server.host());
		EditSystemsTest.type(editor, R.id.etName, "Depot");

		ImportSettingsActivity screen = importInto(editor);
		// An Extend system builds only the systemsettings URL, from the system name in lower case
		// (Depot becomes depot.xml).
		assertEquals(Arrays.asList("/systemsettings/depot.xml"), server.requests);
		assertEquals(SettingsFormat.Xml, shadowOf(screen).getResultIntent().getSerializableExtra("ImportOutputDataType"));
		assertEquals("terminal", text(editor, R.id.etOpenIdClientId));
		assertEquals("https://localhost/idp", text(editor, R.id.etOpenIdDiscoveryUri));
		assertEquals("app:/cb", text(editor, R.id.etOpenIdRedirectUri));
		assertEquals("app:/out", text(editor, R.id.etOpenIdEndSessionRedirectUri));
		assertEquals("openid", text(editor, R.id.etOpenIdAuthorizationScope));

		// Yard has no file, so the import screen stays open with the no-settings toast and the
		// editor's fields keep the Depot values.
		EditSystemsTest.type(editor, R.id.etName, "Yard");
		screen = importInto(editor);
		assertFalse(screen.isFinishing());
		assertEquals(context.getString(R.string.fetching_settings_no_settings_found), Ui.lastToast());
	}

	/**
	 * Starts the import screen directly; ImportInputData holds the kind, the host and then the
	 * profile key or system name.
	 */
	private static ImportSettingsActivity importScreen(String... input) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportSettingsActivity.class).putExtra("ImportInputData", input);
		return Robolectric.buildActivity(ImportSettingsActivity.class, intent).setup().get();
	}

	@Test
	public void importUrlFollowsHostAndProfileKeyAndATypedUrlIsTriedFirst() throws Exception {
		ImportSettingsActivity astro = importScreen("Astro", "", "");
		// With an empty host and key the field shows the placeholders.
		assertEquals("https://[Host].[Profile key]/ProfileSettings/idp.json", text(astro, R.id.etImportUrl));
		EditSystemsTest.type(astro, R.id.etHost, "localhost:8443");
		EditSystemsTest.type(astro, R.id.etProfileKey, "P1");
		// The shown URL joins host and key with a dot, while the three URLs fetched put the key in
		// the path (ProfileSettings/P1) or the file name (P1.xml).
		assertEquals("https://localhost:8443.P1/ProfileSettings/idp.json", text(astro, R.id.etImportUrl));
		assertEquals("https://localhost:8443/ProfileSettings/P1/idp.json", astro.profileIdpUrl);
		assertEquals("https://localhost:8443/ProfileSettings/idp.json", astro.hostIdpUrl);
		assertEquals("https://localhost:8443/systemsettings/P1.xml", astro.xmlUrl);

		ImportSettingsActivity extend = importScreen("Extend", "localhost", "Depot");
		assertEquals("https://localhost/systemsettings/Depot.xml", text(extend, R.id.etImportUrl));
		// A URL of only a space counts as missing: the screen toasts and does not fetch.
		EditSystemsTest.type(extend, R.id.etImportUrl, " ");
		extend.findViewById(R.id.importButton).performClick();
		assertEquals(extend.getString(R.string.import_system_missing_url_value), Ui.lastToast());

		// a URL the user types (or scans) is fetched before the built ones, here from a plain HTTP server
		serve("terminal.xml", "<X2><OidSettings><ClientId>typed</ClientId></OidSettings></X2>");
		// try-with-resources closes the plain server at the end of the block.
		try (FilesServer plain = FilesServer.start(folder.getRoot(), 0, false)) {
			EditSystemsTest.type(astro, R.id.etImportUrl, plain.baseUrl() + "/terminal.xml");
			astro.findViewById(R.id.importButton).performClick();
			Ui.waitFor(astro::isFinishing);
			assertEquals(Arrays.asList("/terminal.xml"), plain.requests);
			// The result carries the downloaded text itself as ImportOutputData.
			assertTrue(shadowOf(astro).getResultIntent().getStringExtra("ImportOutputData").contains("typed"));
		}
		// Neither import screen sent a request to the HTTPS settings server.
		assertTrue(server.requests.isEmpty());
	}
}
