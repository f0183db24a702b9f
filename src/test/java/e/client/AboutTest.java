/*
 * Robolectric tests of the About screen. The first test switches logging on and opens About from
 * the system list. It checks the rows, opens two sub-views and returns from each, then uses the
 * log row's dialog to open the log through a content URI and to delete it. The second test seeds
 * settings, systems and update files in the base and custom directories and opens About from
 * another package's activity. It then runs the reset-installation menu and checks what was removed
 * and what remains. Helpers turn list rows into strings and press dialog buttons, idling
 * afterwards.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.drawable.FormUtils;
import app.log.FileLog;
import app.settings2.SettingsStore;
import app.settings2.SoundSettings;
import app.update.AutoUpdateUtil;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void rowsSubViewsAndTheLogFile() throws Exception {
		// logging is off until switched on in the preferences; the list turns it on when shown again
		ActivityController<ChooseSystemsActivity> controller = Robolectric.buildActivity(ChooseSystemsActivity.class).setup();
		ChooseSystemsActivity list = controller.get();
		// Logging starts off, with minLevel at 99 before the preference is changed.
		assertEquals(99, FileLog.minLevel);
		PreferencesActivity prefs = MenuScreens.open(list, R.string.preferences, PreferencesActivity.class);
		prefs.findViewById(R.id.pref_log_enable_logging_value).performClick();
		prefs.onBackPressed();
		// The pause and resume are needed for the switched preference to take effect, as the log
		// path assertion that follows shows.
		controller.pause().resume();
		File log = new File(list.getExternalFilesDir(""), "log.txt");
		assertEquals(log.getPath(), FileLog.logPath);
		FileLog.info("AboutTest", "written before About");

		AboutActivity about = MenuScreens.open(list, R.string.about, AboutActivity.class);
		assertTrue(about.state.entries.isEmpty()); // no "reset installation" on the release package
		List<String> rows = rows(about);
		// Row 0 shows the version and row 2 the log path. The second-to-last row opens display
		// metrics, and the last row opens version details.
		assertEquals(about.getString(R.string.extend_version_title) + ": 100.0.0.5", rows.get(0));
		assertEquals(about.getString(R.string.log_file_title) + ": " + log.getPath(), rows.get(2));
		assertEquals(about.getString(R.string.display_metrics_more), rows.get(rows.size() - 2));

		click(about, rows.size() - 2);
		assertTrue(rows(about).get(0), rows(about).get(0).contains("Resolution: "));
		about.onBackPressed();
		click(about, rows.size() - 1);
		assertTrue(rows(about).get(0).endsWith("Internal version count: 1000000005\n"));
		about.onBackPressed();
		// Returning from each sub-view restores exactly the rows shown before.
		assertEquals(rows, rows(about));

		// the log row: Open views it through the FileProvider
		click(about, 2);
		// The read grant flag lets the viewing app open the provider URI. The cursor query then
		// shows that the URI resolves to a file named log.txt.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
		assertEquals(Uri.parse("content://com.consafelogistics.x2client.provider/log/log.txt"), view.getData());
		try (Cursor file = about.getContentResolver().query(view.getData(), null, null, null, null)) {
			assertTrue(file.moveToFirst());
			assertEquals("log.txt", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		}
		assertTrue(read(log).contains("I/AboutTest: written before About"));

		// Delete starts a fresh log
		click(about, 2);
		// The neutral button deletes the log. Earlier content is gone, later lines still go to the
		// same file, and the screen stays open.
		press(DialogInterface.BUTTON_NEUTRAL);
		FileLog.info("AboutTest", "written after delete");
		String text = read(log);
		assertFalse(text.contains("before About"));
		assertTrue(text.contains("written after delete"));
		assertFalse(about.isFinishing());
	}

	@Test
	public void resetInstallationOnANonReleaseBuildWithAutoUpdate() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File base = new File(SettingsStore.getBaseDir(context)), custom = new File(SettingsStore.getCustomDir(context));
		new SoundSettings(context).setBoolean("preferences_sounds_success", false, true);
		// Copying the sound settings into base makes the file exist in both directories, so the
		// reset has to remove both copies.
		Files.copy(new File(custom, "device_sounds.settings").toPath(), new File(base, "device_sounds.settings").toPath());
		StartTest.writeSystem(new File(base, "system_settings"), "Depot.awc", "Depot");
		StartTest.writeSystem(new File(custom, "system_settings"), "Depot.awc", "Depot edited");
		File apk = new File(AutoUpdateUtil.getDownloadDir(context), "x2client.apk");
		File info = new File(AutoUpdateUtil.getAutoUpdateDir(context), "autoupdateinfo.xml");
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile() && info.createNewFile());

		Intent intent = MenuScreens.clickMenu(MenuScreens.systemList(), context.getString(R.string.about));
		// OtherPackage.About is the build under which About lists the public folder row and offers
		// reset installation.
		AboutActivity about = Robolectric.buildActivity(OtherPackage.About.class, intent).setup().get();
		assertTrue(rows(about).contains(about.getString(R.string.public_x2_folder_title) + ": " + FormUtils.getX2Folder().getPath()));
		MenuScreens.clickMenu(about, about.getString(R.string.reset_installation));
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(about.getString(R.string.update_at_next_login), ShadowToast.getTextOfLatestToast());
		// The reset clears settings and systems from both directories, not only the custom one,
		// and leaves depotscrap.awc in base.
		assertTrue(about.isFinishing());
		assertFalse(apk.exists() || info.exists());
		assertFalse(new File(base, "device_sounds.settings").exists() || new File(custom, "device_sounds.settings").exists());
		assertTrue(new File(custom, "device_autoupdate.settings").exists());
		assertFalse(new File(custom, "system_settings/Depot.awc").exists() || new File(base, "system_settings/Depot.awc").exists());
		assertTrue(new File(base, "system_settings/depotscrap.awc").exists());
	}

	/** Presses a button of the dialog just shown. */
	static void press(int button) {
		// Takes the latest dialog from the shadow. Asserting that it is showing guards against
		// clicking a dialog that has already closed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Idling after the click lets the button's handler run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String read(File file) throws Exception {
		// Reads as UTF-8, so the log text compares the same whatever the default charset is.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void click(AboutActivity about, int position) {
		ListView list = about.findViewById(R.id.ListView1);
		// Builds a fresh row view for the position and passes the position as both position and
		// id, so handlers that read either get the same value.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row as "title: summary", or the title alone when the summary is hidden. */
	static List<String> rows(AboutActivity about) {
		ListView list = about.findViewById(R.id.ListView1);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView summary = row.findViewById(android.R.id.text2);
			String title = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
			// A row with a hidden summary yields just its title. A shown summary gives "title:
			// summary", as in the log row.
			rows.add(summary.getVisibility() == View.VISIBLE ? title + ": " + summary.getText() : title);
		}
		return rows;
	}
}
