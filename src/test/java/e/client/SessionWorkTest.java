package e.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings2.ShortcutSettings;
import server.TerminalServer;

/** Working in the screens the stand-in server sends: each action posts an event and shows the reply. */
@RunWith(RobolectricTestRunner.class)
public class SessionWorkTest {
	TerminalServer server;

	@Before
	public void start() throws Exception {
		server = new TerminalServer(0);
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	static void press(EClientActivity client, int keyCode) {
		client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void everyActionPostsItsEventAndShowsTheReply() throws Exception {
		ShortcutSettings keys = new ShortcutSettings(RuntimeEnvironment.getApplication(), "device_functionkeys.settings");
		keys.setBoolean("preferences_fc_enable_shortcuts", true, true);
		keys.setInt("preferences_fc_max_repeat_interval", 0, true);
		// Key names as the app writes them (KeyEvent.keyCodeToString)
		keys.setString("preferences_fc_function_keys", "F1;" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F1), true);
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		EditText input = (EditText) Sessions.control(client, "txtInput").getView();
		input.requestFocus();
		input.setText("pallet 7");
		press(client, KeyEvent.KEYCODE_ENTER);
		Sessions.waitForScreen(client, "enter txtInput pallet 7");
		assertEquals("You entered: pallet 7", Sessions.text(client, "lblEcho"));

		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");

		MenuItem info = shadowOf(client).getOptionsMenu().findItem(0);
		client.onOptionsItemSelected(info);
		Sessions.waitForScreen(client, "dubbleclick mnuInfo");

		View next = Sessions.viewWithText(client.findViewById(com.consafelogistics.x2client.R.id.buttonBar), "Next");
		next.performClick();
		Sessions.waitForScreen(client, "dubbleclick btnNext");

		press(client, KeyEvent.KEYCODE_F1);
		Sessions.waitForScreen(client, "functionKey btnOk F1");

		press(client, KeyEvent.KEYCODE_BACK);
		Sessions.waitForScreen(client, "functionKey Main back");
	}
}
