/*
 * Tests the function-key settings screens and the text form in which the key list is stored. The
 * first test drives the overview and editor activities by hand: a menu or context item starts the
 * editor, assign types a key and presses the assign button, and close hands the editor's result
 * code and intent back to the overview through receiveResult. rows reads the list through its
 * adapter as title:subtitle strings, and every step is checked against them. After Back, the
 * enable flag and the repeat interval are read back from a new ShortcutSettings store.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import android.support.v4.media.FunctionKeyStore;
import app.settings2.FunctionKeyEntry;
import app.settings2.ShortcutSettings;

@RunWith(RobolectricTestRunner.class)
public class FunctionKeysTest {

	@Test
	public void addEditClearDeleteResetAndSaveTheFlags() {
		// The overview is opened from the system list through its menu entry.
		ChooseSystemsActivity list = MenuScreens.systemList();
		EditFunctionKeysOverviewActivity overview = MenuScreens.open(list, R.string.manage_function_keys, EditFunctionKeysOverviewActivity.class);
		// the names come from KeyEvent.keyCodeToString ("KEYCODE_F2" on a device, "132" under Robolectric)
		String f2 = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F2), f5 = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F5),
				f6 = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F6);
		// The default list holds OpenShortcutDialog on F2 and back on Back and Escape; the row
		// subtitle joins key names with ';'.
		assertEquals(listOf("OpenShortcutDialog:" + f2, "back:" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK) + ";"
				+ KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ESCAPE)), rows(overview));
		// 500 is the interval shown before anything is changed.
		assertEquals("500", ((EditText) overview.findViewById(R.id.txtMaxRepeatInterval)).getText().toString());

		// new key: a name and two pressed keys
		EditFunctionKeyActivity editor = openEditor(overview, MenuScreens.clickMenu(overview, "New function key"));
		((EditText) editor.findViewById(R.id.txtFunctionName)).setText("Ship");
		assign(editor, KeyEvent.KEYCODE_F5);
		assign(editor, KeyEvent.KEYCODE_F6);
		// The editor joins assigned keys with ',', while the overview row joins them with ';'.
		assertEquals(f5 + "," + f6, ((TextView) editor.findViewById(R.id.txtAssignedShortcuts)).getText().toString());
		close(overview, editor);
		// New entries are appended, so this one is the third row, index 2.
		assertEquals("Ship:" + f5 + ";" + f6, rows(overview).get(2));

		// edit: rename, and add F4 and then F, whose name is part of F4's
		editor = openEditor(overview, contextItem(overview, 1, 2));
		// Context item 1 (Edit) on row 2 opens the editor with that entry filled in.
		assertEquals("Ship", ((EditText) editor.findViewById(R.id.txtFunctionName)).getText().toString());
		((EditText) editor.findViewById(R.id.txtFunctionName)).setText("Send");
		assign(editor, KeyEvent.KEYCODE_F4);
		assign(editor, KeyEvent.KEYCODE_F);
		close(overview, editor);
		String f4 = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F4), f = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F);
		// F is kept as its own key although its name is a prefix of F4's, and the added keys
		// follow the old ones in order of assignment.
		assertEquals("Send:" + f5 + ";" + f6 + ";" + f4 + ";" + f, rows(overview).get(2));

		// clearing its keys deletes it; Delete removes another
		editor = openEditor(overview, contextItem(overview, 1, 2));
		editor.findViewById(R.id.btnDelete).performClick();
		close(overview, editor);
		// Only the two default rows remain.
		assertEquals(2, rows(overview).size());
		// Context item 2 (Delete) on row 1 removes the back entry without opening an editor.
		contextItem(overview, 2, 1);
		assertEquals(listOf("OpenShortcutDialog:" + f2), rows(overview));

		// reset defaults
		MenuScreens.clickMenu(overview, overview.getString(R.string.reset_defaults));
		// Reset brings back the two defaults.
		assertEquals(2, rows(overview).size());

		// the flags are saved on Back; a blank interval is 500
		((CheckBox) overview.findViewById(R.id.cbEnableShortcuts)).setChecked(true);
		((EditText) overview.findViewById(R.id.txtMaxRepeatInterval)).setText("750");
		overview.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(overview).getResultCode());
		// A new store over the same settings file reads what onBackPressed wrote.
		ShortcutSettings store = new ShortcutSettings(overview, "device_functionkeys.settings");
		assertTrue(store.getBoolean("preferences_fc_enable_shortcuts", false));
		// The 750 typed in comes back as an int.
		assertEquals(750, store.getInt(0, "preferences_fc_max_repeat_interval"));

		// Reopening shows the checkbox state saved by the first Back.
		overview = MenuScreens.open(list, R.string.manage_function_keys, EditFunctionKeysOverviewActivity.class);
		assertTrue(((CheckBox) overview.findViewById(R.id.cbEnableShortcuts)).isChecked());
		((CheckBox) overview.findViewById(R.id.cbEnableShortcuts)).setChecked(false);
		((EditText) overview.findViewById(R.id.txtMaxRepeatInterval)).setText(" ");
		overview.onBackPressed();
		store = new ShortcutSettings(overview, "device_functionkeys.settings");
		// getBoolean is given a default of true, so false here proves the unchecked box was
		// written; the space-only interval is stored as 500.
		assertFalse(store.getBoolean("preferences_fc_enable_shortcuts", true));
		assertEquals(500, store.getInt(0, "preferences_fc_max_repeat_interval"));
	}

	@Test
	public void keyListStringParsesAndFormatsBack() {
		// Entries are split on '|', name from keys on ';', and keys on ','; a key may itself
		// contain '+', as in Ctrl+Shift+A.
		String stored = "OpenShortcutDialog;KEYCODE_F2|back;KEYCODE_BACK,KEYCODE_ESCAPE|Ship;Ctrl+Shift+A,A";
		ArrayList<FunctionKeyEntry> keys = FunctionKeyStore.parseFunctionKeys(stored);
		assertEquals(3, keys.size());
		assertEquals("back", keys.get(1).name);
		// joined keeps the keys text as stored, while values holds it split into single keys.
		assertEquals("KEYCODE_BACK,KEYCODE_ESCAPE", keys.get(1).joined);
		assertEquals(listOf("KEYCODE_BACK", "KEYCODE_ESCAPE"), keys.get(1).values);
		assertEquals(listOf("Ctrl+Shift+A", "A"), keys.get(2).values);
		// Formatting gives back exactly the stored string, so parse and format round-trip.
		assertEquals(stored, FunctionKeyStore.formatFunctionKeys(keys));
		// Empty text parses to no entries, and no entries format to empty text.
		assertTrue(FunctionKeyStore.parseFunctionKeys("").isEmpty());
		assertEquals("", FunctionKeyStore.formatFunctionKeys(new ArrayList<FunctionKeyEntry>()));
	}

	static List<String> listOf(String... items) {
		// Arrays.asList gives a fixed-size list that compares by equals with the lists built in
		// the tests.
		return java.util.Arrays.asList(items);
	}

	/** Each row as "title:subtitle", as the list shows it. */
	static List<String> rows(EditFunctionKeysOverviewActivity overview) {
		ListView view = overview.findViewById(R.id.function_keys);
		List<String> rows = new ArrayList<>();
		// Each row view is built with a null convertView, so no recycled view affects the texts.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			app.settings2.FunctionKeyView row = (app.settings2.FunctionKeyView) view.getAdapter().getView(i, null, view);
			rows.add(row.titleView.getText() + ":" + row.subtitleView.getText());
		}
		return rows;
	}

	/** Picks a context-menu entry (1 Edit, 2 Delete) of a list row, as a long press offers them. */
	static Intent contextItem(EditFunctionKeysOverviewActivity overview, int itemId, int position) {
		ListView view = overview.findViewById(R.id.function_keys);
		// The menu info carries the row view, its position and an id equal to the position, as a
		// long press on that row would supply.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(view.getAdapter().getView(position, null, view), position, position);
		overview.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Robolectric gives null here when the item started nothing, as with Delete.
		return shadowOf(overview).getNextStartedActivity();
	}

	static EditFunctionKeyActivity openEditor(EditFunctionKeysOverviewActivity overview, Intent intent) {
		// Fails early if the item started some other activity.
		assertEquals(EditFunctionKeyActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the editor through create, start and resume, so its views exist.
		return Robolectric.buildActivity(EditFunctionKeyActivity.class, intent).setup().get();
	}

	/** Presses a key in the key field, then the assign button. */
	static void assign(EditFunctionKeyActivity editor, int keyCode) {
		EditText keyField = editor.findViewById(R.id.txtShortcutKeyCode);
		// The key is sent as a full down and up press before the assign button is clicked.
		keyField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		keyField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		editor.findViewById(R.id.btnAssignKeyCode).performClick();
		// After assigning, the field must be empty again, ready for the next key.
		assertEquals("", keyField.getText().toString());
	}

	/** Back in the editor; its result goes to the overview. */
	static void close(EditFunctionKeysOverviewActivity overview, EditFunctionKeyActivity editor) {
		editor.onBackPressed();
		ShadowActivity shadow = shadowOf(editor);
		// The editor's own starting intent is passed back with its result code and result intent.
		shadowOf(overview).receiveResult(editor.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}
}
