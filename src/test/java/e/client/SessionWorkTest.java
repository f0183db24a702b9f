/*
 * Tests the work inside a session: each way of acting on a screen (Enter in a field, a button, the
 * options menu, the button bar, function keys, back) must post an event and show the reply. The
 * tests also cover the content of the event document, the shortcut dialogs, the session list in
 * the action bar and the auto-post of a form that shows nothing. Function-key mappings are written
 * through ShortcutSettings before login, because the session reads them when it starts. Each reply
 * writes the posted event into lblEvent, which is what Sessions.waitForScreen matches.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.List;

import com.consafelogistics.x2client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Document;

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
		Sessions.end();
		server.close();
	}

	static void press(EClientActivity client, int keyCode) {
		client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		client.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Function-key settings as the function-key screens store them (key names by KeyEvent.keyCodeToString). */
	static void functionKeys(String mapping) {
		ShortcutSettings keys = new ShortcutSettings(RuntimeEnvironment.getApplication(), "device_functionkeys.settings");
		keys.setBoolean("preferences_fc_enable_shortcuts", true, true);
		keys.setInt("preferences_fc_max_repeat_interval", 0, true);
		keys.setString("preferences_fc_function_keys", mapping, true);
	}

	@Test
	public void everyActionPostsItsEventAndShowsTheReply() throws Exception {
		// Binds action F1 to the F1 key and action F3 to Ctrl+Alt+I; both are used by the key
		// presses below.
		functionKeys("F1;" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F1) + "|F3;Ctrl+Alt+I");
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		EditText input = (EditText) Sessions.control(client, "txtInput").getView();
		input.requestFocus();
		input.setText("pallet 7");
		// Enter with the focus on txtInput posts an enter event that carries the field's text.
		press(client, KeyEvent.KEYCODE_ENTER);
		Sessions.waitForScreen(client, "enter txtInput pallet 7");
		assertEquals("You entered: pallet 7", Sessions.text(client, "lblEcho"));

		// A button click posts a dubbleclick event named after the control.
		Sessions.control(client, "btnOk").getView().performClick();
		Sessions.waitForScreen(client, "dubbleclick btnOk");

		// Item 0 of the options menu is the screen's mnuInfo control.
		MenuItem info = shadowOf(client).getOptionsMenu().findItem(0);
		client.onOptionsItemSelected(info);
		Sessions.waitForScreen(client, "dubbleclick mnuInfo");

		View next = Sessions.viewWithText(client.findViewById(R.id.buttonBar), "Next");
		next.performClick();
		Sessions.waitForScreen(client, "dubbleclick btnNext");

		press(client, KeyEvent.KEYCODE_F1);
		Sessions.waitForScreen(client, "functionKey btnOk F1");

		client.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON));
		Sessions.waitForScreen(client, "functionKey mnuInfo F3");

		// Back is posted as a functionKey event on the form itself, Main, with the value back.
		press(client, KeyEvent.KEYCODE_BACK);
		Sessions.waitForScreen(client, "functionKey Main back");
	}

	@Test
	public void shortcutDialogListsTheScreensFunctionKeys() throws Exception {
		String f2 = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F2);
		// F2 opens the shortcut dialog, F1 is bound to one key, and F3 is bound to two keys, one
		// of them MENU.
		functionKeys("OpenShortcutDialog;" + f2 + "|F1;" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F1) + "|F3;"
				+ KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F3) + ",KEYCODE_MENU");
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		press(client, KeyEvent.KEYCODE_F2);
		ShadowActivity.IntentForResult started = shadowOf(client).getNextStartedActivityForResult();
		assertEquals(AvailableShortcutsActivity.class.getName(), started.intent.getComponent().getClassName());
		AvailableShortcutsActivity list = Robolectric.buildActivity(AvailableShortcutsActivity.class, started.intent).setup().get();
		GridView grid = list.findViewById(R.id.gridview);
		// Three rows match the three keys bound to the screen's F1 and F3 actions. The detailed
		// list below has two rows, one for each action.
		assertEquals(3, grid.getAdapter().getCount());
		assertNotNull(Sessions.viewWithText(rows(grid), "OK"));
		assertNotNull(Sessions.viewWithText(rows(grid), "MENU"));

		list.findViewById(R.id.btnShowDetails).performClick();
		Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
		AvailableShortcutsActivityDetailed detailed = Robolectric.buildActivity(AvailableShortcutsActivityDetailed.class, details).setup().get();
		GridView detailGrid = detailed.findViewById(R.id.gridview);
		assertEquals(2, detailGrid.getAdapter().getCount());
		assertNotNull(Sessions.viewWithText(rows(detailGrid), "Info"));
	}

	/** The grid's rows as the adapter builds them, under one parent. */
	static ViewGroup rows(GridView grid) {
		// Builds each row from the adapter and collects the rows under one LinearLayout, so
		// viewWithText can search all of them without relying on the grid's own laid-out children.
		LinearLayout all = new LinearLayout(grid.getContext());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			all.addView(grid.getAdapter().getView(i, null, grid));
		}
		return all;
	}

	@Test
	public void sessionListInTheActionBarSwitchesSessions() throws Exception {
		((TerminalServer.EchoScreens) server.screens).sessionNames.put("s1", "Picking");
		((TerminalServer.EchoScreens) server.screens).sessionNames.put("s2", "Packing");
		// The server lists two sessions, s1 and s2, by name, and the client shows them as list
		// navigation in the action bar.
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		ActionBar bar = client.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(2, client.spinnerAdapter.getCount());
		View shown = client.spinnerAdapter.getView(0, null, new LinearLayout(client));
		// The spinner row shows the session name in upper case. For item 1, the checks below find
		// both PACKING and Packing in the same row.
		assertNotNull(Sessions.viewWithText(shown, "PICKING"));

		// Selecting item 1 posts a dubbleclick for session s2, which switches the session.
		bar.setSelectedNavigationItem(1);
		Sessions.waitForScreen(client, "dubbleclick s2");
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertNotNull(Sessions.viewWithText(client.spinnerAdapter.getView(1, null, new LinearLayout(client)), "PACKING"));
		assertNotNull(Sessions.viewWithText(client.spinnerAdapter.getView(1, null, new LinearLayout(client)), "Packing"));
	}

	@Test
	public void eventDocumentCarriesTheFormAndTheChangedControls() throws Exception {
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitForScreen(client, "Welcome anna");

		((EditText) Sessions.control(client, "txtInput").getView()).setText("<a & \"b\">");
		// The text uses characters that XML must escape, so this checks that the value survives
		// being put into the event document and read back out.
		Sessions.control(client, "btnOk").getView().performClick();

		Document event = Sessions.received(server, "event");
		// Reads the event with the server's own Post, so the asserts see it as the server does:
		// form Main, control btnOk, an empty value and only the changed txtInput among the
		// controls.
		TerminalServer.Post post = new TerminalServer.Post(event.getDocumentElement(), "");
		assertEquals("Main", post.form);
		assertEquals("btnOk", post.name);
		assertEquals("dubbleclick", post.type);
		assertEquals("", post.value);
		assertEquals(List.of("txtInput"), List.copyOf(post.controls.keySet()));
		assertEquals("<a & \"b\">", post.property("txtInput", "txt"));
		Sessions.waitForScreen(client, "dubbleclick btnOk");
		assertEquals("You entered: <a & \"b\">", Sessions.text(client, "lblEcho"));
	}

	@Test
	public void formWithNothingVisibleIsAutoPostedOnce() throws Exception {
		server.screens = new TerminalServer.EchoScreens() {
			@Override
			public String first(TerminalServer.Session session) {
				// A form with only a text attribute and no controls, so nothing on it is visible.
				return "<G2FORM n=\"Wait\" txt=\"Please wait\"/>";
			}
		};
		EClientActivity client = Sessions.logIn(Sessions.loginScreen(server), "anna", "secret");
		Sessions.waitFor("first screen", () -> client.clientLayout.currentScreen != null);

		// Advancing the main looper by 10 ms lets the delayed auto-post run. The second of idling
		// that follows shows it does not repeat, because exactly one event reaches the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Sessions.waitForScreen(client, "AutoPost AutoPost");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, server.received.stream().filter(text -> text.contains("<event")).count());
	}
}
