/*
 * Shared steps for the session tests. They write a system settings file and load it through the
 * app's SystemSettingsAdapter, start the login screen with it, log in, and build the session
 * activity that the login screen asked for. Every session controller goes into a static list so
 * end() can destroy it after each test. The waiting helpers run the main looper until a server
 * document or a screen appears, and the lookups walk the shown Element2 tree by control name and
 * the view tree by text.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Document;

import app.model.Container;
import app.model.Element2;
import app.settings2.DeviceConfig;
import app.settings2.SettingsStore;
import app.settings2.SystemSettingsAdapter;
import server.TerminalServer;

/** Shared steps of the session tests: a system pointing at the stand-in server, login, waiting. */
final class Sessions {

	/** Writes a TcpIp system for localhost:port and reads it back with the app's settings code. */
	static DeviceConfig system(int port) throws Exception {
		// The port comes from the running server, so each test's system points at that test's own
		// server. Entries are CRLF-separated key=value lines placed after the CONNECTION header.
		return system("ConnectionMode=TcpIp\r\nServerName=localhost\r\nPortNumber=" + port + "\r\nSSL=false\r\n");
	}

	/** Writes an Https system whose HttpsUrl is the given URL and reads it back. */
	static DeviceConfig httpsSystem(String url) throws Exception {
		return system("ConnectionMode=Https\r\nHttpsUrl=" + url + "\r\n");
	}

	/**
	 * Every call rewrites the same Depot.awc file, so only one system exists and
	 * loadAllSettings().get(0) is that system. A second call in the same test replaces the first.
	 */
	private static DeviceConfig system(String connection) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(SettingsStore.getCustomDir(context), "system_settings");
		// mkdirs returns false when the directory already exists, and that result is ignored. The
		// writer below still fails if the directory could not be made.
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "Depot.awc"))) {
			w.write("[CONNECTION]\r\nSystemName=Depot\r\n" + connection + "LoginMode=UserPassword\r\n");
		}
		return new SystemSettingsAdapter(context, false).loadAllSettings().get(0);
	}

	/** The login screen for the server's TcpIp system, as the system list starts it. */
	static LoginUserPasswordActivity loginScreen(TerminalServer server) throws Exception {
		return loginScreen(system(server.port()));
	}

	static LoginUserPasswordActivity loginScreen(DeviceConfig system) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginUserPasswordActivity.class);
		// The system goes in as the SystemInfo extra, which is what the login screen reads.
		intent.putExtra("SystemInfo", system);
		return Robolectric.buildActivity(LoginUserPasswordActivity.class, intent).setup().get();
	}

	/** Types user and password, presses the logon button and starts the session activity it asks for. */
	static EClientActivity logIn(LoginUserPasswordActivity login, String user, String password) {
		return session(login, user, password).get();
	}

	/** As logIn, with the controller that drives the session activity's lifecycle. */
	static ActivityController<EClientActivity> session(LoginUserPasswordActivity login, String user, String password) {
		return session(login, user, password, EClientActivity.class);
	}

	/** As session, starting the given subclass of the session activity with the intent the login screen built. */
	static <T extends EClientActivity> ActivityController<T> session(LoginUserPasswordActivity login, String user, String password,
			Class<T> activity) {
		login.usernameField.setText(user);
		login.passwordField.setText(password);
		// Clicking logon only records the start of the session activity for a result. The test
		// takes that intent and builds the activity itself, so the session gets exactly what the
		// login screen put into the intent.
		login.findViewById(R.id.imageButtonLogon).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(600, started.requestCode);
		// The intent always names EClientActivity, even when a subclass is built from it below.
		assertEquals(EClientActivity.class.getName(), started.intent.getComponent().getClassName());
		// setup takes the activity through create, start, postCreate, resume and visible. Tracking
		// the controller lets end() destroy the activity later.
		return track(Robolectric.buildActivity(activity, started.intent).setup());
	}

	/** Every session activity a test started: end() destroys them. */
	static final List<ActivityController<? extends EClientActivity>> sessions = new ArrayList<>();

	static <T extends EClientActivity> ActivityController<T> track(ActivityController<T> session) {
		sessions.add(session);
		return session;
	}

	/**
	 * Destroys the test's session activities, which closes their connections: left open, they
	 * reconnect to the closed server and post to the main looper of the tests that follow.
	 */
	static void end() {
		for (ActivityController<? extends EClientActivity> session : sessions) {
			// Not paused first: the pause of an OpenID session would send a refresh to the provider.
			if (!session.get().isDestroyed()) {
				session.destroy();
			}
		}
		// The list is static and outlives each test instance, so it is cleared for the next test.
		sessions.clear();
	}

	/** Runs the main looper until the condition holds (worker threads post to it). */
	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 10000, condition);
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) {
		// Uses wall-clock time because the worker threads run in real time, not on the looper's
		// clock. The default wait is 10 seconds.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Runs everything already posted to the main looper before each check, so results
			// posted by worker threads become visible. The 10 ms sleep gives those threads time
			// between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits (running the main looper) for the next document with the given root the server received. */
	static Document received(TerminalServer server, String root) {
		// A one-element array is used because the lambda cannot assign to a local variable.
		Document[] found = new Document[1];
		waitFor("<" + root + "> at the server", () -> {
			// Documents are taken off the queue as they are checked, so those with another root
			// are dropped. The documents after the match stay queued for the next call.
			for (String text = server.received.poll(); text != null; text = server.received.poll()) {
				Document document = TerminalServer.parse(text);
				if (document.getDocumentElement().getNodeName().equals(root)) {
					found[0] = document;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits until the session shows a screen whose label lblEvent reads the given text. */
	static void waitForScreen(EClientActivity client, String event) {
		// The check requires the screen view to be child 1 of clientLayout, a screen to be
		// present, and the lblEvent text to match. A screen left over from an earlier event
		// therefore does not count.
		waitFor("screen with '" + event + "'", () -> client.clientLayout.getDisplayedChild() == 1
				&& client.clientLayout.screenView.screen != null && event.equals(text(client, "lblEvent")));
	}

	/** The text of the shown screen's view for the named control, or null. */
	static String text(EClientActivity client, String name) {
		Element2 control = control(client, name);
		View view = control == null ? null : control.getView();
		// Returns null when the control is missing or its view is not a TextView.
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	/** The control with the given name on the shown screen, or null. */
	static Element2 control(EClientActivity client, String name) {
		return find(client.clientLayout.screenView.screen, name);
	}

	private static Element2 find(Element2 element, String name) {
		// Searches depth-first, checking the element itself before its children, and the first
		// match wins when names repeat.
		if (name.equals(element.getName())) {
			return element;
		}
		// A container whose children are null is treated as having none.
		if (element instanceof Container && ((Container) element).getChildren() != null) {
			for (Object child : ((Container) element).getChildren()) {
				Element2 found = find((Element2) child, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view under root whose text contains the given text, or null. */
	static View viewWithText(View root, String text) {
		// Matches with contains, not equals, so a longer text that holds the phrase also counts.
		// The root is tested before its children.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
