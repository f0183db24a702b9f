/*
 * Runs client sessions against a local TerminalServer whose forms name images, remote images,
 * sounds, a splash and form actions, and checks how each is resolved. Names starting with $ come
 * from bundled resources. Other image names are fetched from the server with fetchfile requests
 * and cached. Remote images come by URL from an HTTPS FilesServer, and sound, splash and
 * NavigateTo act when a form arrives. Forms.serveAgain builds a form for each event, and
 * Sessions.end is called while the server is still up.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.widget.ImageView;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.grid.RemoteImageWidget;
import app.layout.LayoutManager;
import app.settings2.DeviceAppearanceSettings;
import app.settings2.SoundSettings;
import app.util.TokenPair;
import server.FilesServer;
import server.TerminalServer;
import server.TerminalServer.El;

/** What a screen names besides its controls: images by resource name or URL, sounds, splash, actions. */
@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest {
	/**
	 * Holds the files the server hands out and the HTTPS server's pictures.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	TerminalServer server;

	@Before
	public void start() throws Exception {
		// A fresh server for each test; its received list gathers the messages the client sends.
		server = new TerminalServer(0);
	}

	@After
	public void stop() throws Exception {
		Sessions.end();
		server.close();
	}

	/** A 32 x 32 PNG (the app's edit icon) written to the file. */
	static File png(File file) throws Exception {
		// Creates missing parent directories such as pics before writing.
		file.getParentFile().mkdirs();
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.ic_edit)) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		return file;
	}

	static int width(ImageView view) {
		// 0 stands for no drawable, so a missing image and a loaded one differ in one comparison.
		return view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	List<String> fetched() {
		// The text content of each fetchfile request is the file name asked for.
		return server.received.stream().filter(text -> text.contains("<fetchfile"))
				.map(text -> TerminalServer.parse(text).getDocumentElement().getTextContent()).collect(Collectors.toList());
	}

	@Test
	public void resourcesNotBundledAreFetchedFromTheServer() throws Exception {
		// The folder from which the server answers fetchfile; none.png is not in it.
		server.files = folder.getRoot();
		png(new File(folder.getRoot(), "box.png"));
		Forms.serveAgain(server, event -> TextInputTest.form(event,
				new El("G2IMG").set("n", "imgBox").set("img", "box.png"),
				new El("G2IMG").set("n", "imgNone").set("img", "none.png"),
				new El("G2BUTTON").set("n", "btnLogo").set("odi", "1").set("img", "$Logo")));
		EClientActivity client = Forms.open(server, "Input");

		// box.png was fetched and shows at its 32 pixels, while none.png could not be served and
		// leaves no drawable.
		assertEquals(32, width((ImageView) Sessions.control(client, "imgBox").getView()));
		assertEquals(0, width((ImageView) Sessions.control(client, "imgNone").getView()));
		// $Logo comes from the bundled resources, 20 pixels high, and is never fetched, so only
		// two names appear.
		assertEquals(20, ((BitmapDrawable) ((ImageView) Sessions.control(client, "btnLogo").getView()).getDrawable()).getBitmap().getHeight());
		// Sorting makes the check independent of the order of the fetches.
		assertEquals(List.of("box.png", "none.png"), fetched().stream().sorted().collect(Collectors.toList()));
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		// The fetched file is kept in the resource manager's cache directory.
		assertTrue(new File(client.clientLayout.resourceManager.cacheDir, "box.png").isFile());

		// Only requests after the click are counted from here on.
		server.received.clear();
		Sessions.control(client, "btnLogo").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnLogo");
		assertEquals(32, width((ImageView) Sessions.control(client, "imgBox").getView()));
		// The second form reuses the cached box.png, so only the missing none.png is asked for
		// again.
		assertEquals(List.of("none.png"), fetched());
	}

	@Test
	public void remoteImagesAreLoadedByUrlFromAnHttpsHost() throws Exception {
		File pics = new File(folder.getRoot(), "pics");
		png(new File(pics, "box.png"));
		// Image quality 80 comes back as q=80 in every remote image request.
		new DeviceAppearanceSettings(RuntimeEnvironment.getApplication()).setInt("preferences_appearance_image_quality", 80, true);
		// The default HTTPS socket factory is JVM-wide. It is swapped for one that trusts the
		// files server and restored in finally.
		SSLSocketFactory deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
		try (FilesServer files = FilesServer.start(folder.getRoot(), 0, true)) {
			HttpsURLConnection.setDefaultSSLSocketFactory(files.sslContext().getSocketFactory());
			// The event's length goes into riGone's name. The first form answers an empty event,
			// giving gone0.png; the click sends "dubbleclick btnOk", 17 characters long, giving
			// gone17.png.
			Forms.serveAgain(server, event -> TextInputTest.form(event,
					new El("G2REMOTEIMAGE").set("n", "riBox").set("src", files.baseUrl() + "/pics/box.png")
							.set("prefWidth", "16").set("prefHeight", "16").set("maxWidth", "100").set("maxHeight", "100"),
					new El("G2REMOTEIMAGE").set("n", "riGone").set("src", files.baseUrl() + "/pics/gone" + event.length() + ".png"),
					new El("G2BUTTON").set("n", "btnOk").set("txt", "OK")));
			EClientActivity client = Forms.open(server, "Input");
			ImageView box = (ImageView) Sessions.control(client, "riBox").getView();
			ImageView gone = (ImageView) Sessions.control(client, "riGone").getView();
			Sessions.waitFor("remote images", () -> box.getDrawable() != null && gone.getDrawable() != null);
			// prefWidth and prefHeight of 16 become w=16&h=16 in the request, and the image shows
			// 16 wide. riGone sets no sizes, so its request carries only q=80.
			assertEquals(16, width(box));
			// The image that isn't served still ends up with a drawable 48 pixels wide.
			assertEquals(48, width(gone));
			assertTrue(files.requests.contains("/pics/box.png?w=16&h=16&q=80"));
			assertTrue(files.requests.contains("/pics/gone0.png?q=80"));
			// No token is set yet, so the first request's authorization value is empty.
			assertEquals("", files.authorizations.get(0));

			((LayoutManager) client.clientLayout.getHelper()).token = new TokenPair("id-token", "access-token");
			// Once the helper holds a token pair, later requests send its access token as a Bearer
			// value.
			files.requests.clear();
			Sessions.control(client, "btnOk").getView().performClick();
			Sessions.waitForScreen(client, "dubbleclick btnOk");
			RemoteImageWidget again = Forms.control(client, "riGone", RemoteImageWidget.class);
			Sessions.waitFor("the next remote image", () -> again.image.getDrawable() != null);
			assertEquals(16, width((ImageView) Sessions.control(client, "riBox").getView()));
			// riBox keeps its 16-pixel image without a new request; only the renamed riGone is
			// fetched.
			assertEquals(List.of("/pics/gone17.png?q=80"), files.requests);
			assertEquals("Bearer access-token", files.authorizations.get(files.authorizations.size() - 1));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
		}
	}

	@Test
	public void formSoundSplashAndNavigateTo() throws Exception {
		// Failure sounds are turned off, so the failure.wav named by the second form must not
		// play.
		new SoundSettings(RuntimeEnvironment.getApplication()).setBoolean("preferences_sounds_failure", false, true);
		Forms.serveAgain(server, event -> {
			El form = TextInputTest.form(event, new El("G2BUTTON").set("n", "btnOk").set("txt", "OK"));
			if (event.isEmpty()) {
				// Only the first form, which answers the empty event, carries the sound, the $Logo
				// splash with splTime 1 and a NavigateTo action.
				form.set("sound", "Success.WAV").set("splImg", "$Logo").set("splTime", "1")
						.add(new El("actions").add(new El("G2FORMACTION").set("type", "NavigateTo").set("command", "localhost/help")));
			} else {
				form.set("sound", "failure.wav");
			}
			return form;
		});
		EClientActivity client = Forms.open(server, "Input");
		SoundPool pool = (SoundPool) ((LayoutManager) client.clientLayout.getHelper()).sounds.a;
		// The form's Success.WAV plays the bundled R.raw.success.
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.success));
		// The splash appears as a toast whose view is the 40-pixel-wide logo, with duration 1.
		ImageView splash = (ImageView) ShadowToast.getLatestToast().getView();
		assertEquals(40, width(splash));
		assertEquals(1, ShadowToast.getLatestToast().getDuration());
		Intent browser = shadowOf(client).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/help", browser.getDataString());

		shadowOf(pool).clearPlayed();
		ShadowToast.reset();
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");
		// The second form names failure.wav, but with failure sounds off nothing plays. It also
		// carries no splash and no action, so no toast and no view intent follow.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.failure));
		assertNull(ShadowToast.getLatestToast());
		for (Intent started = shadowOf(client).getNextStartedActivity(); started != null; started = shadowOf(client).getNextStartedActivity()) {
			assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
		}
	}
}
