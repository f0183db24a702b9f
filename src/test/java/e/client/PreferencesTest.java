/*
 * Tests PreferencesActivity end to end: the defaults each settings store shows, editing every
 * value through its dialog, saving into the separate stores on back, and the reset-defaults menu
 * entry that restarts the screen. The first test reaches the screen from ChooseSystemsActivity's
 * menu and checks that a saved orientation reaches that list on resume. The second runs as a
 * non-release package, where a custom settings copy overrides the base copy and the auto-update
 * box can be changed. Saved values are read through newly built store objects after the screen has
 * saved.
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
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.consafelogistics.x2client.R;
import com.honeywell.aidc.AidcManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.settings2.DeviceAppearanceSettings;
import app.settings2.DeviceAutoUpdateSettings;
import app.settings2.DeviceConnectionSettings;
import app.settings2.GridSettings;
import app.settings2.HoneywellScannerSettings;
import app.settings2.LatencySettings;
import app.settings2.RegionalSettings;
import app.settings2.ScreenSettings;
import app.settings2.SettingsStore;
import app.settings2.SoundSettings;
import app.settings2.TerminalSettings;
import app.settings2.WedgePreferences;
import app.settings2.ZebraPreferences;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@After
	public void disconnectScanner() {
		AidcManager.disconnectDevice("Built-in");
	}

	@Test
	public void editedValuesAreSavedOnBackAndResetDefaultsRestoresThem() {
		// These two profile names follow DISABLED and AUTO in the pref_honeywell_profiles spinner.
		// That is why the spinner counts 4 and why position 3 is later saved as Cold store.
		AidcManager.connectDevice("Built-in", Arrays.asList("Warehouse", "Cold store"));
		ActivityController<ChooseSystemsActivity> controller = Robolectric.buildActivity(ChooseSystemsActivity.class).setup();
		ChooseSystemsActivity list = controller.get();
		// Portrait matches the force-portrait box being checked by default in the string below.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, list.getRequestedOrientation());
		PreferencesActivity prefs = MenuScreens.open(list, R.string.preferences, PreferencesActivity.class);

		// each store's defaults, as shown
		int[] boxes = { R.id.pref_autodetect_as_scanner_value, R.id.pref_wedge_scanner_use_value, R.id.pref_valtalor_scanner_enabled,
				R.id.pref_valtalor_show_extra_display_info_enabled, R.id.pref_disabled_scanner_use_value, R.id.pref_honeywell_use_value,
				R.id.pref_zebra_use_value, R.id.pref_decimal_separator_override_system_default, R.id.pref_log_enable_logging_value,
				R.id.pref_sounds_success, R.id.pref_sounds_failure, R.id.pref_terminal_information_use_device_name_value,
				R.id.pref_orientation_force_landscape_mode, R.id.pref_orientation_force_portrait_mode, R.id.pref_action_on_tap_value,
				R.id.pref_appearance_use_generic_splash_screen, R.id.pref__auto_show_soft_keyboard, R.id.pref_testing_latency_enabled,
				R.id.pref_testing_latency_display_response_time_enabled };
		// One character per box, in the order of boxes, with 1 for a checked box.
		String shown = "";
		for (int id : boxes) {
			shown += ((android.widget.CompoundButton) prefs.findViewById(id)).isChecked() ? "1" : "0";
		}
		// The thirteenth character (force landscape) is 0 and the fourteenth (force portrait) is
		// 1, which fits the portrait orientation asserted on the list.
		assertEquals("1001100001100110101", shown);
		assertEquals("scanner.intent.action.BARCODE", ((TextView) prefs.findViewById(R.id.pref_zebra_intent_value)).getText().toString());
		assertEquals("100", ((TextView) prefs.findViewById(R.id.pref_grid_row_height_value)).getText().toString());
		assertEquals("Additional", ((Spinner) prefs.findViewById(R.id.pref_latency_modes)).getSelectedItem());
		assertEquals("60000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		assertEquals("Android.default", ((TextView) prefs.findViewById(R.id.pref_autoupdate_profile_value)).getText().toString());
		assertEquals(".", ((TextView) prefs.findViewById(R.id.pref_decimal_separator_value)).getText().toString());
		assertFalse(prefs.findViewById(R.id.pref_autoupdate_enabled).isEnabled()); // release package

		// every edit icon opens its dialog; OK shows the value (prefix, suffix and separators once enabled)
		prefs.findViewById(R.id.pref_wedge_scanner_use_value).performClick();
		// Both boxes start unchecked, so these clicks check them. The wedge prefix and suffix and
		// the separator values depend on them, and the saved stores confirm both boxes below.
		prefs.findViewById(R.id.pref_decimal_separator_override_system_default).performClick();
		// Each row holds the edit icon, the id of the EditText in the dialog that icon opens, and
		// the TextView that shows the value. Rows match values by index.
		int[][] icons = {
				{ R.id.image_view_edit_wedge_prefix_name_value, prefs.wedgePrefixViewId, R.id.pref_wedge_scanner_prefix_name_value },
				{ R.id.image_view_edit_wedge_suffix_name_value, prefs.wedgeSuffixViewId, R.id.pref_wedge_scanner_suffix_name_value },
				{ R.id.image_view_edit_zebra_intent_value, prefs.zebraIntentViewId, R.id.pref_zebra_intent_value },
				{ R.id.image_view_edit_decimal_separator_value, prefs.decimalSeparatorViewId, R.id.pref_decimal_separator_value },
				{ R.id.image_view_edit_group_separator_value, prefs.groupSeparatorViewId, R.id.pref_group_separator_value },
				{ R.id.image_view_edit_terminal_information_name_value, prefs.terminalNameViewId, R.id.pref_terminal_information_name_value },
				{ R.id.image_view_edit_grid_row_height_value, prefs.gridRowHeightViewId, R.id.pref_grid_row_height_value },
				{ R.id.image_view_edit_read_timeout_value, prefs.readTimeoutViewId, R.id.pref_read_timeout_value },
				{ R.id.image_view_edit_connect_timeout_value, prefs.connectTimeoutViewId, R.id.pref_connect_timeout_value },
				{ R.id.image_view_edit_handshake_timeout_value, prefs.handshakeTimeoutViewId, R.id.pref_handshake_timeout_value },
				{ R.id.image_view_edit_heartbeat_interval_value, prefs.heartbeatIntervalViewId, R.id.pref_heartbeat_interval_value },
				{ R.id.image_view_edit_image_quality_value, prefs.imageQualityViewId, R.id.pref_appearance_image_quality_value },
				{ R.id.image_view_edit_latency_time_value, prefs.latencyTimeViewId, R.id.pref_latency_time_value } };
		// Every value differs from its default so the saved stores prove each edit. For example,
		// the read timeout goes from 60000 to 30000 and the row height from 100 to 80.
		String[] values = { "<", ">", "com.example.SCAN", ",", ".", "Dock 4", "80", "30000", "20000", "90000", "5", "2", "750" };
		for (int i = 0; i < icons.length; i++) {
			prefs.findViewById(icons[i][0]).performClick();
			// The icon click has just shown its dialog, so the latest dialog is the one to fill
			// in.
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) dialog.findViewById(icons[i][1])).setText(values[i]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the work the positive button queued before the shown value is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(values[i], ((TextView) prefs.findViewById(icons[i][2])).getText().toString());
		}

		// check boxes, the exclusive orientation boxes, the spinners
		prefs.findViewById(R.id.pref_sounds_success).performClick();
		// The click above turns off the success sound, which starts checked, so SoundSettings
		// later reads false.
		CheckBox portrait = prefs.findViewById(R.id.pref_orientation_force_portrait_mode);
		assertTrue(portrait.isChecked());
		// The two orientation boxes exclude each other: checking landscape clears portrait.
		prefs.findViewById(R.id.pref_orientation_force_landscape_mode).performClick();
		assertFalse(portrait.isChecked());
		((Spinner) prefs.findViewById(R.id.pref_latency_modes)).setSelection(1);
		// Latency mode position 1 is saved as Total, replacing the default Additional.
		Spinner profiles = prefs.findViewById(R.id.pref_honeywell_profiles);
		assertEquals(4, profiles.getCount());
		assertEquals("DISABLED", profiles.getItemAtPosition(0));
		assertEquals("AUTO", profiles.getSelectedItem());
		// Position 3 is Cold store, the second connected profile.
		profiles.setSelection(3);
		// Spinner selection callbacks are posted, so idle lets them run before the screen saves.
		shadowOf(Looper.getMainLooper()).idle();

		// Back saves every store and finishes the screen. Each store is then read again, built on
		// prefs.
		prefs.onBackPressed();
		assertTrue(prefs.isFinishing());
		WedgePreferences wedge = new WedgePreferences(prefs);
		assertTrue(wedge.getBoolean("preferences_Wedge_scanner_value", false));
		// Prefix and suffix are joined so one check covers both: "<" followed by ">".
		assertEquals("<>", wedge.settings.getProperty("preferences_wedge_prefix_value") + wedge.settings.getProperty("preferences_wedge_suffix_value"));
		assertEquals("com.example.SCAN", new ZebraPreferences(prefs).settings.getProperty("preferences_zebra_intent_value"));
		RegionalSettings regional = new RegionalSettings(prefs);
		assertTrue(regional.getBoolean("preferences_decimal_separator_override_system_default", false));
		assertEquals(",.", regional.settings.getProperty("preferences_decimal_separator_value") + regional.settings.getProperty("preferences_group_separator_value"));
		assertEquals("Dock 4", new TerminalSettings(prefs).settings.getProperty("preferences_terminal_information_name"));
		assertEquals(80, new GridSettings(prefs).getInt(0, "preferences_appearance_grid_row_height"));
		DeviceConnectionSettings connection = new DeviceConnectionSettings(prefs);
		assertEquals(30000, connection.getInt(0, "preferences_read_timeout"));
		assertEquals(20000, connection.getInt(0, "preferences_connect_timeout"));
		assertEquals(90000, connection.getInt(0, "preferences_handshake_timeout"));
		assertEquals(5, connection.getInt(0, "preferences_heartbeat_interval"));
		assertEquals(2, new DeviceAppearanceSettings(prefs).getInt(0, "preferences_appearance_image_quality"));
		assertFalse(new SoundSettings(prefs).getBoolean("preferences_sounds_success", true));
		ScreenSettings screen = new ScreenSettings(prefs);
		assertTrue(screen.getBoolean("preferences_orientation_force_landscape_mode", false));
		assertFalse(screen.getBoolean("preferences_orientation_force_portrait_mode", true));
		LatencySettings latency = new LatencySettings(prefs);
		assertEquals("Total", latency.settings.getProperty("preferences_testing_latency_mode"));
		assertEquals("750", latency.settings.getProperty("preferences_testing_latency_time"));
		assertEquals("Cold store", new HoneywellScannerSettings(prefs).settings.getProperty("preferences_honeywell_profiles"));
		// Pausing and resuming the list makes it read the saved orientation again, and landscape
		// is now forced.
		controller.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, list.getRequestedOrientation());

		// reset defaults: the screen comes back with the defaults
		prefs = MenuScreens.open(list, R.string.preferences, PreferencesActivity.class);
		assertEquals("30000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		// Reset defaults finishes this screen and returns the intent that starts it again. A
		// screen built from that intent shows the restored values.
		Intent again = MenuScreens.clickMenu(prefs, prefs.getString(R.string.reset_defaults));
		assertTrue(prefs.isFinishing());
		prefs = Robolectric.buildActivity(PreferencesActivity.class, again).setup().get();
		// 60000 is the default read timeout. Success sound and force portrait are checked again,
		// and the stored portrait flag is true too, so the reset reached the stores and not only
		// the views.
		assertEquals("60000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		assertTrue(((CheckBox) prefs.findViewById(R.id.pref_sounds_success)).isChecked());
		assertTrue(((CheckBox) prefs.findViewById(R.id.pref_orientation_force_portrait_mode)).isChecked());
		assertTrue(new ScreenSettings(RuntimeEnvironment.getApplication()).getBoolean("preferences_orientation_force_portrait_mode", false));
	}

	@Test
	public void resetDropsTheCustomCopyAndAutoUpdateNeedsUnknownSources() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The base and custom directories hold the same file with 45000 and 30000. The screen
		// shows the custom 30000, and after the reset the custom copy no longer applies, so 45000
		// shows.
		write(new File(SettingsStore.getBaseDir(context), "device_connection.settings"), "45000");
		write(new File(SettingsStore.getCustomDir(context), "device_connection.settings"), "30000");
		Intent intent = new Intent(context, PreferencesActivity.class);
		// Runs as OtherPackage.Preferences so the non-release branches apply.
		PreferencesActivity prefs = Robolectric.buildActivity(OtherPackage.Preferences.class, intent).setup().get();
		assertEquals("30000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		MenuScreens.clickMenu(prefs, prefs.getString(R.string.reset_defaults));
		prefs = Robolectric.buildActivity(OtherPackage.Preferences.class, intent).setup().get();
		assertEquals("45000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		// an emptied number is refused
		prefs.findViewById(R.id.image_view_edit_read_timeout_value).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(prefs.readTimeoutViewId)).setText("");
		// An empty value is refused with the value_not_empty toast, and the shown value stays
		// 45000.
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(prefs.getString(R.string.value_not_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("45000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		// and so is one past the int range
		prefs.findViewById(R.id.image_view_edit_read_timeout_value).performClick();
		edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(prefs.readTimeoutViewId)).setText("99999999999");
		// 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it is refused too and
		// 45000 stays.
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());

		// a non-release build: turning auto-update on first asks for installs from unknown sources
		shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false); // a static Robolectric keeps between tests
		CheckBox autoUpdate = prefs.findViewById(R.id.pref_autoupdate_enabled);
		// Unlike in the release build, auto-update starts enabled and checked here.
		assertTrue(autoUpdate.isEnabled() && autoUpdate.isChecked());
		autoUpdate.performClick();
		// Turning it off needs no check and takes effect at once.
		assertFalse(autoUpdate.isChecked());
		autoUpdate.performClick();
		// Turning it back on while unknown-source installs are not allowed leaves the box
		// unchecked and shows a dialog.
		assertFalse(autoUpdate.isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prefs.getString(R.string.update_allow_unknown_sources_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button opens the system unknown-sources screen and leaves this
		// screen open to return to.
		assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(prefs).getNextStartedActivity().getAction());
		assertFalse(prefs.isFinishing());

		// Once installs are allowed, the same click checks the box, and back saves it.
		shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
		autoUpdate.performClick();
		assertTrue(autoUpdate.isChecked());
		prefs.onBackPressed();
		assertTrue(new DeviceAutoUpdateSettings(prefs).getBoolean("preferences_autoupdate_enabled", false));
	}

	/**
	 * Writes a settings file as XML properties holding only preferences_read_timeout, which is
	 * enough for the screen to show that value.
	 */
	static void write(File file, String readTimeout) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("preferences_read_timeout", readTimeout);
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.storeToXML(out, null);
		}
	}
}
