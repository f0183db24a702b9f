/*
 * Drives the client's automatic update end to end against a local terminal server and a files
 * server, and checks what the session downloads, installs and deletes, and which events it posts
 * back. Each test queues screens in UpdateScreens, keyed by the event that should trigger them,
 * and then logs in. expectEvent waits for each posted event in turn while advanceUntil moves the
 * main looper forward. The server's received queue is drained in order, so the expected events
 * must be listed in the order the client posts them. start and stop rebuild both servers around
 * every test, reset AutoUpdateUtil.busy and empty FileProvider's root cache. The assertions read
 * the base, custom and download directories directly.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
	/**
	 * Gives each test a fresh root folder, which the files server serves and which is removed
	 * after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	TerminalServer server;
	FilesServer files;
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The settings directories SettingsStore reports; when a file exists in both, the custom copy
	 * is the one whose hash the session sends, as the hash test shows.
	 */
	File base, custom;

	/** Answers each update event with the next screen queued for it ("" queues the first screens), else a plain screen. */
	static final class UpdateScreens implements TerminalServer.Screens {
		/**
		 * Maps an event name to the screens still to be sent for it; the concurrent map and queues
		 * let the test queue screens while the server polls them.
		 */
		final Map<String, Queue<String>> replies = new ConcurrentHashMap<>();

		/**
		 * Appends rather than replaces, so several screens for one event, given in one call or in
		 * several, are handed out one per post in the given order.
		 */
		UpdateScreens on(String event, String... screens) {
			replies.computeIfAbsent(event, e -> new ConcurrentLinkedQueue<>()).addAll(Arrays.asList(screens));
			return this;
		}

		@Override
		public String first(TerminalServer.Session session) {
			// The "" queue must be filled with on before the session starts; otherwise get returns
			// null and the poll throws.
			return replies.get("").poll();
		}

		@Override
		public String reply(TerminalServer.Session session, TerminalServer.Post post) {
			// An event with no queue, or with an emptied one, polls a fresh empty queue and gets
			// null, so the plain Main screen labelled with the event name goes out;
			// waitForScreen(client, "InstallFinished") looks for that label.
			String next = replies.getOrDefault(post.name, new ConcurrentLinkedQueue<>()).poll();
			return next != null ? next : screen("Main", post.name, null);
		}
	}

	@Before
	public void start() throws Exception {
		// Cleared before the servers start as well, so a cache filled outside this class cannot
		// point the provider at other directories.
		forgetFileProviderRoots();
		server = new TerminalServer(0);
		// Port 0 lets both servers take a free port, so URLs must come from files.baseUrl() and
		// never from a fixed number.
		files = FilesServer.start(folder.getRoot(), 0, false);
		base = new File(SettingsStore.getBaseDir(context));
		custom = new File(SettingsStore.getCustomDir(context));
	}

	@After
	public void stop() throws Exception {
		Sessions.end();
		server.close();
		files.close();
		// The APK test leaves busy set after starting the installer, so it is reset here and no
		// later test starts with it set.
		AutoUpdateUtil.busy = false;
		forgetFileProviderRoots();
	}

	/** FileProvider keeps the folders it read for the whole process; each test has other ones. */
	static void forgetFileProviderRoots() throws Exception {
		// Reaches FileProvider's private static sCache by reflection, so this depends on the field
		// name in the androidx version the build uses.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * An update screen: one label and the update element, named AutoUpdate... so that it is never
	 * auto-posted. Without the element, a plain screen with a text box.
	 */
	static String screen(String name, String label, El update) {
		// The form's name doubles as its title, and the lblEvent label carries the text that
		// Sessions.waitForScreen matches.
		El form = new El("G2FORM").set("n", name).set("txt", name).add(new El("G2LABEL").set("n", "lblEvent").set("txt", label));
		// Without an update element the form gets an empty text box instead, so the Main screens
		// sent for other events still have an input.
		return form.add(update != null ? update : new El("G2TEXTBOX").set("n", "txtInput").set("txt", "").set("cp", "1")).toString();
	}

	static El update(String status) {
		return new El("UpdateInformation").set("status", status);
	}

	/**
	 * Takes the arguments in triples of name, baseUrl and action; for example "x2client.apk",
	 * "client", "UpdateOrCreate" becomes one File element, and the first test shows that both
	 * "files" and "/files/" lead to a request under /files/. A length that is not a multiple of
	 * three throws ArrayIndexOutOfBoundsException.
	 */
	El downloadFiles(String... nameBaseUrlAction) {
		El update = update("DownloadFiles").add(new El("UpdateServer").set("Gen3Url", files.baseUrl()));
		for (int i = 0; i < nameBaseUrlAction.length; i += 3) {
			update.add(new El("File").set("name", nameBaseUrlAction[i]).set("baseUrl", nameBaseUrlAction[i + 1])
					.set("action", nameBaseUrlAction[i + 2]));
		}
		return update;
	}

	/** Puts a file where the files server serves it. */
	void serve(String path, String text) throws Exception {
		write(new File(folder.getRoot(), path), text);
	}

	static void write(File file, String text) throws Exception {
		// mkdirs creates missing parents, so nested paths such as system_settings/Depot.awc can be
		// written; Files.write replaces any earlier content.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Logs in on a build whose package allows auto-update (the release package blocks it). */
	EClientActivity logIn() throws Exception {
		// Each call starts a new session, and each session takes the next screen from the ""
		// queue; the failure test relies on this for its two logins.
		return Sessions.session(Sessions.loginScreen(server), "anna", "secret", OtherPackage.Session.class).get();
	}

	/** Lets time pass on the main looper (update handling waits 2 s) until the condition holds. */
	static void advanceUntil(String what, BooleanSupplier condition) {
		// The deadline is 10 s of wall-clock time, while each round advances the looper's
		// simulated clock by 250 ms; a 2 s wait in the client therefore takes eight rounds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// This short real sleep gives the servers' threads time to deliver before the next
				// check.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next event the server receives; it must be the named update event. */
	void expectEvent(String name) {
		// A one-element array, because the lambda can only capture effectively final locals.
		String[] event = new String[1];
		advanceUntil("event " + name, () -> {
			// Drains received in arrival order and discards non-event messages such as
			// terminalinformation; it stops at the first event, so later events stay queued for
			// the next expectEvent.
			for (String text = server.received.poll(); text != null; text = server.received.poll()) {
				Element root = TerminalServer.parse(text).getDocumentElement();
				if (root.getNodeName().equals("event")) {
					// Update events are posted with the type dubbleclick and carry the event name.
					assertEquals("dubbleclick", root.getAttribute("type"));
					event[0] = root.getAttribute("name");
					return true;
				}
			}
			return false;
		});
		// The name is compared only after the wait, so an unexpected event fails the test instead
		// of being skipped.
		assertEquals(name, event[0]);
	}

	/** The clientFiles the session sent in terminalinformation: fileName -> hash, in order. */
	Map<String, String> clientFiles() {
		// LinkedHashMap keeps the order in which the entries arrived; the hash test uses that
		// order to check that x2client.apk comes last.
		Map<String, String> list = new LinkedHashMap<>();
		NodeList entries = Sessions.received(server, "terminalinformation").getElementsByTagName("clientFile");
		for (int i = 0; i < entries.getLength(); i++) {
			list.put(((Element) entries.item(i)).getAttribute("fileName"), ((Element) entries.item(i)).getAttribute("hash"));
		}
		return list;
	}

	/** The error view's text once it is shown. */
	static String shownError(EClientActivity client) {
		// The error view is child 2 of clientLayout.
		advanceUntil("the error view", () -> client.clientLayout.getDisplayedChild() == 2);
		return client.clientLayout.errorView.textView.getText().toString();
	}

	static String sha256(File file) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Writes two upper-case hex digits per byte, so the 32-byte SHA-256 digest gives 64
		// characters, the form compared against the hashes the session sends.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static void allowUnknownSources(int allowed) {
		// Writes the "install_non_market_apps" secure setting: 1 lets the APK test start the
		// installer, and 0 makes the session refuse a file list that contains an APK.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "install_non_market_apps", allowed);
	}

	@Test
	public void serverDrivenUpdateDownloadsInstallsAndDeletes() throws Exception {
		serve("files/device_sounds.settings", "#sounds from the server\n");
		serve("files/system_settings/Depot.awc", "[CONNECTION]\r\nSystemName=Depot\r\n");
		// This device-edited copy in custom must be gone after the install, so the server's
		// version in base is the one in effect.
		write(new File(custom, "device_sounds.settings"), "#edited on the device\n");
		write(new File(base, "device_grid.settings"), "#old\n");
		write(new File(custom, "device_grid.settings"), "#old, edited\n");
		// The chain runs from the check screen to DoCheckForUpdate, then the download screen to
		// DownloadFinished, then the install screen to InstallFinished; InstallFinished has no
		// queue, so it gets the plain Main screen.
		server.screens = new UpdateScreens().on("", screen("AutoUpdateCheck", "Checking", update("NotifyCheckingForUpdate")))
				.on("DoCheckForUpdate", screen("AutoUpdateDownload", "Downloading",
						downloadFiles("device_sounds.settings", "files", "UpdateOrCreate", "system_settings/Depot.awc", "/files/", "UpdateOrCreate",
								"device_grid.settings", "", "Delete")))
				.on("DownloadFinished", screen("AutoUpdateInstall", "Installing", update("StartInstall")));

		EClientActivity client = logIn();
		expectEvent("DoCheckForUpdate");
		expectEvent("DownloadFinished");
		// Only the two UpdateOrCreate entries are fetched, in list order; the Delete entry is
		// never requested.
		assertEquals(Arrays.asList("/files/device_sounds.settings", "/files/system_settings/Depot.awc"), files.requests);
		// Downloads stay in the download directory until StartInstall copies them into base.
		assertEquals("#sounds from the server\n", read(new File(AutoUpdateUtil.getDownloadDir(context), "device_sounds.settings")));
		expectEvent("InstallFinished");
		Sessions.waitForScreen(client, "InstallFinished");

		assertEquals("#sounds from the server\n", read(new File(base, "device_sounds.settings")));
		assertFalse(new File(custom, "device_sounds.settings").exists());
		assertTrue(new File(base, "system_settings/Depot.awc").exists());
		// Delete removes the file from both base and custom.
		assertFalse(new File(base, "device_grid.settings").exists() || new File(custom, "device_grid.settings").exists());

		// "Reset installation" on the About screen (of a build that auto-updates) drops what the update installed.
		Intent intent = MenuScreens.clickMenu(MenuScreens.systemList(), context.getString(R.string.about));
		// Built from the intent the system list's About menu entry produced.
		AboutActivity about = Robolectric.buildActivity(OtherPackage.About.class, intent).setup().get();
		MenuScreens.clickMenu(about, about.getString(R.string.reset_installation));
		AboutTest.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.update_at_next_login), ShadowToast.getTextOfLatestToast());
		// The reset removes from base the files the update installed, and the toast says that the
		// update will happen at the next login.
		assertFalse(new File(base, "device_sounds.settings").exists() || new File(base, "system_settings/Depot.awc").exists());
	}

	@Test
	public void sessionStartSendsTheHashesOfTheClientFiles() throws Exception {
		// device_sounds.settings exists in both directories, and the hash sent for it is the
		// custom copy's.
		write(new File(base, "device_sounds.settings"), "#base\n");
		write(new File(custom, "device_sounds.settings"), "#custom\n");
		write(new File(base, "device_grid.settings"), "#base only\n");
		write(new File(custom, "device_screen.settings"), "#custom only\n");
		// This file is left out of the list entirely.
		write(new File(base, "terminal_recent_users.settings"), "#recent\n");
		// An APK the installer has put in place since the last start: its hash is recorded now.
		File apk = new File(AutoUpdateUtil.getDownloadDir(context), "x2client.apk");
		write(apk, "new client");
		String apkHash = sha256(apk);

		logIn();
		Map<String, String> list = clientFiles();

		assertEquals(sha256(new File(custom, "device_sounds.settings")), list.get("device_sounds.settings"));
		assertEquals(sha256(new File(base, "device_grid.settings")), list.get("device_grid.settings"));
		assertEquals(sha256(new File(custom, "device_screen.settings")), list.get("device_screen.settings"));
		assertEquals(sha256(new File(custom, "system_settings/Depot.awc")), list.get("system_settings/Depot.awc"));
		assertFalse(list.containsKey("terminal_recent_users.settings"));
		assertEquals(apkHash, list.get("x2client.apk"));
		assertEquals("x2client.apk", new ArrayList<>(list.keySet()).get(list.size() - 1));
		assertFalse(apk.exists());
	}

	@Test
	public void apkUpdateStartsThePackageInstallerAndACancelledInstallLogsOut() throws Exception {
		allowUnknownSources(1);
		serve("client/x2client.apk", "new client");
		server.screens = new UpdateScreens().on("", screen("AutoUpdateDownload", "Downloading", downloadFiles("x2client.apk", "client", "UpdateOrCreate")))
				.on("DownloadFinished", screen("AutoUpdateInstall", "Installing", update("StartInstall")));

		// The controller is kept so the test can pause and resume the session later.
		ActivityController<OtherPackage.Session> session = Sessions.session(Sessions.loginScreen(server), "anna", "secret",
				OtherPackage.Session.class);
		expectEvent("DownloadFinished");
		expectEvent("ApkInstallStarted");

		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The content scheme means the APK is handed over through FileProvider, which is why start
		// and stop clear its root cache.
		assertEquals("content", installer.getData().getScheme());
		assertTrue(AutoUpdateUtil.busy);

		// Back from the installer without installing: the session ends, the system list says why.
		session.pause().resume();
		assertTrue(session.get().isFinishing());
		MenuScreens.systemList();
		assertEquals(context.getString(R.string.update_logged_out_due_to_cancel), ShadowToast.getTextOfLatestToast());
		assertFalse(AutoUpdateUtil.hasApk(context));
	}

	@Test
	public void failuresPostUpdateErrorAndTheNextUpdateScreenShowsThem() throws Exception {
		allowUnknownSources(0);
		serve("files/device_sounds.settings", "#sounds\n");
		String check = screen("AutoUpdateCheck", "Checking", update("NotifyCheckingForUpdate"));
		// The two "" screens answer the two logins in turn, and each UpdateError gets the check
		// screen.
		server.screens = new UpdateScreens().on("",
				screen("AutoUpdateDownload", "Downloading",
						downloadFiles("device_sounds.settings", "files", "UpdateOrCreate", "x2client.apk", "files", "UpdateOrCreate")),
				screen("AutoUpdateDownload", "Downloading",
						downloadFiles("device_sounds.settings", "files", "UpdateOrCreate", "device_grid.settings", "files", "UpdateOrCreate")))
				.on("UpdateError", check, check);

		// An APK in the list needs installs from unknown sources: nothing is fetched.
		EClientActivity client = logIn();
		expectEvent("UpdateError");
		assertEquals(context.getString(R.string.update_allow_unknown_sources_message), shownError(client));
		// The unknown-sources check happens before any download, so the files server sees no
		// request.
		assertTrue(files.requests.isEmpty());

		// A file the files server does not have fails the download; what was fetched is dropped.
		client = logIn();
		expectEvent("UpdateError");
		assertTrue(shownError(client).startsWith("Could not download device_grid.settings"));
		// The files are fetched in list order until the first missing one, and the failure empties
		// the download directory of what had already arrived.
		assertEquals(Arrays.asList("/files/device_sounds.settings", "/files/device_grid.settings"), files.requests);
		assertEquals(0, new File(AutoUpdateUtil.getDownloadDir(context)).list().length);
	}

	@Test
	public void fileListStopsAtAnUnknownActionAndACancelledDownloadIsNotInstalled() throws Exception {
		serve("files/device_sounds.settings", "#sounds\n");
		serve("files/device_grid.settings", "#grid\n");
		serve("files/device_screen.settings", "#screen\n");
		// "Replace" is not a known action, so the list ends there: device_grid.settings and
		// device_screen.settings after it are never requested.
		server.screens = new UpdateScreens()
				.on("", screen("AutoUpdateDownload", "Downloading", downloadFiles("device_sounds.settings", "files", "UpdateOrCreate",
						"device_grid.settings", "files", "Replace", "device_screen.settings", "files", "UpdateOrCreate")))
				.on("DownloadFinished", screen("AutoUpdateCancel", "Cancelled", update("CancelDownload")),
						screen("AutoUpdateInstall", "Installing", update("StartInstall")))
				.on("DownloadCancelled", screen("AutoUpdateDownload", "Downloading", downloadFiles("device_screen.settings", "files", "UpdateOrCreate")));

		logIn();
		expectEvent("DownloadFinished");
		assertEquals(Arrays.asList("/files/device_sounds.settings"), files.requests);
		expectEvent("DownloadCancelled");
		expectEvent("DownloadFinished");
		expectEvent("InstallFinished");
		assertEquals("#screen\n", read(new File(base, "device_screen.settings")));
		// A file downloaded before the cancel is never installed; only the second list's file
		// reaches base.
		assertFalse(new File(base, "device_sounds.settings").exists());
	}
}
