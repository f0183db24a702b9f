package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import app.settings2.SettingsStore;
import app.update.AutoUpdateUtil;
import server.FilesServer;
import server.TerminalServer;
import server.TerminalServer.El;

/**
 * The server-driven update: the terminal server's screens carry UpdateInformation, the files
 * server serves the files, and the session posts each step's event back.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	TerminalServer server;
	FilesServer files;
	final Context context = RuntimeEnvironment.getApplication();
	File base, custom;

	/** Answers each update event with the screen set for it; "" is the first screen. */
	static final class UpdateScreens implements TerminalServer.Screens {
		final Map<String, String> replies = new ConcurrentHashMap<>();

		@Override
		public String first(TerminalServer.Session session) {
			return replies.get("");
		}

		@Override
		public String reply(TerminalServer.Session session, TerminalServer.Post post) {
			return replies.getOrDefault(post.name, screen("Main", post.name, null));
		}
	}

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
		files = FilesServer.start(folder.getRoot(), 0, false);
		base = new File(SettingsStore.getBaseDir(context));
		custom = new File(SettingsStore.getCustomDir(context));
	}

	@After
	public void stop() throws Exception {
		server.close();
		files.close();
	}

	/** A screen with one label, named AutoUpdate... so it is never auto-posted, with the update element if given. */
	static String screen(String name, String label, El update) {
		El form = new El("G2FORM").set("n", name).set("txt", name).add(new El("G2LABEL").set("n", "lblEvent").set("txt", label));
		return (update == null ? form : form.add(update)).toString();
	}

	static El update(String status) {
		return new El("UpdateInformation").set("status", status);
	}

	El downloadFiles(String... nameBaseUrlAction) {
		El update = update("DownloadFiles").add(new El("UpdateServer").set("Gen3Url", files.baseUrl()));
		for (int i = 0; i < nameBaseUrlAction.length; i += 3) {
			update.add(new El("File").set("name", nameBaseUrlAction[i]).set("baseUrl", nameBaseUrlAction[i + 1])
					.set("action", nameBaseUrlAction[i + 2]));
		}
		return update;
	}

	void serve(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Logs in on a build whose package allows auto-update (the release package blocks it). */
	EClientActivity logIn() throws Exception {
		return Sessions.session(Sessions.loginScreen(server), "anna", "secret", OtherPackage.Session.class).get();
	}

	/** Lets time pass on the main looper (update handling waits 2 s) until the server receives the named event. */
	void expectEvent(String name) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			for (String text = server.received.poll(); text != null; text = server.received.poll()) {
				Element root = TerminalServer.parse(text).getDocumentElement();
				if (root.getNodeName().equals("event")) {
					assertEquals(name, root.getAttribute("name"));
					assertEquals("dubbleclick", root.getAttribute("type"));
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for event " + name);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void serverDrivenUpdateDownloadsInstallsAndDeletes() throws Exception {
		serve("files/device_sounds.settings", "#sounds from the server\n");
		serve("files/system_settings/Depot.awc", "[CONNECTION]\r\nSystemName=Depot\r\n");
		write(new File(custom, "device_sounds.settings"), "#edited on the device\n");
		write(new File(base, "device_grid.settings"), "#old\n");
		write(new File(custom, "device_grid.settings"), "#old, edited\n");
		UpdateScreens screens = new UpdateScreens();
		screens.replies.put("", screen("AutoUpdateCheck", "Checking", update("NotifyCheckingForUpdate")));
		screens.replies.put("DoCheckForUpdate", screen("AutoUpdateDownload", "Downloading",
				downloadFiles("device_sounds.settings", "files", "UpdateOrCreate", "system_settings/Depot.awc", "/files/", "UpdateOrCreate",
						"device_grid.settings", "", "Delete")));
		screens.replies.put("DownloadFinished", screen("AutoUpdateInstall", "Installing", update("StartInstall")));
		server.screens = screens;

		EClientActivity client = logIn();
		expectEvent("DoCheckForUpdate");
		expectEvent("DownloadFinished");
		assertEquals(Arrays.asList("/files/device_sounds.settings", "/files/system_settings/Depot.awc"), files.requests);
		assertEquals("#sounds from the server\n", read(new File(AutoUpdateUtil.getBaseDir(context), "device_sounds.settings")));
		expectEvent("InstallFinished");
		Sessions.waitForScreen(client, "InstallFinished");

		assertEquals("#sounds from the server\n", read(new File(base, "device_sounds.settings")));
		assertFalse(new File(custom, "device_sounds.settings").exists());
		assertTrue(new File(base, "system_settings/Depot.awc").exists());
		assertFalse(new File(base, "device_grid.settings").exists() || new File(custom, "device_grid.settings").exists());
	}
}
