package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings2.DeviceAutoUpdateSettings;
import app.settings2.DeviceConnectionSettings;
import app.settings2.HoneywellScannerSettings;
import app.settings2.LatencySettings;
import app.settings2.ScreenSettings;
import app.settings2.SettingsStore;
import app.settings2.SoundSettings;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@After
	public void disconnectScanner() {
		AidcManager.disconnectDevice("Built-in");
	}

	@Test
	public void editedValuesAreSavedOnBackAndResetDefaultsRestoresThem() {
		AidcManager.connectDevice("Built-in", Arrays.asList("Warehouse", "Cold store"));
		ChooseSystemsActivity list = MenuScreens.systemList();
		PreferencesActivity prefs = MenuScreens.open(list, R.string.preferences, PreferencesActivity.class);

		TextView readTimeout = prefs.findViewById(R.id.pref_read_timeout_value);
		assertEquals("60000", readTimeout.getText().toString());
		assertEquals("Android.default", ((TextView) prefs.findViewById(R.id.pref_autoupdate_profile_value)).getText().toString());
		assertEquals(".", ((TextView) prefs.findViewById(R.id.pref_decimal_separator_value)).getText().toString());
		assertFalse(prefs.findViewById(R.id.pref_autoupdate_enabled).isEnabled()); // release package

		// edit icon -> dialog -> OK
		prefs.findViewById(R.id.image_view_edit_read_timeout_value).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(prefs.readTimeoutViewId)).setText("30000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30000", readTimeout.getText().toString());

		// check boxes, the exclusive orientation boxes, the spinners
		prefs.findViewById(R.id.pref_sounds_success).performClick();
		CheckBox portrait = prefs.findViewById(R.id.pref_orientation_force_portrait_mode);
		assertTrue(portrait.isChecked());
		prefs.findViewById(R.id.pref_orientation_force_landscape_mode).performClick();
		assertFalse(portrait.isChecked());
		((Spinner) prefs.findViewById(R.id.pref_latency_modes)).setSelection(1);
		Spinner profiles = prefs.findViewById(R.id.pref_honeywell_profiles);
		assertEquals(4, profiles.getCount());
		assertEquals("DISABLED", profiles.getItemAtPosition(0));
		assertEquals("AUTO", profiles.getSelectedItem());
		profiles.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();

		prefs.onBackPressed();
		assertTrue(prefs.isFinishing());
		assertEquals(30000, new DeviceConnectionSettings(prefs).getInt(0, "preferences_read_timeout"));
		assertFalse(new SoundSettings(prefs).getBoolean("preferences_sounds_success", true));
		ScreenSettings screen = new ScreenSettings(prefs);
		assertTrue(screen.getBoolean("preferences_orientation_force_landscape_mode", false));
		assertFalse(screen.getBoolean("preferences_orientation_force_portrait_mode", true));
		assertEquals("Total", new LatencySettings(prefs).settings.getProperty("preferences_testing_latency_mode"));
		assertEquals("Cold store", new HoneywellScannerSettings(prefs).settings.getProperty("preferences_honeywell_profiles"));

		// reset defaults: the screen comes back with the defaults
		prefs = MenuScreens.open(list, R.string.preferences, PreferencesActivity.class);
		assertEquals("30000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		Intent again = MenuScreens.clickMenu(prefs, prefs.getString(R.string.reset_defaults));
		assertTrue(prefs.isFinishing());
		prefs = Robolectric.buildActivity(PreferencesActivity.class, again).setup().get();
		assertEquals("60000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		assertTrue(((CheckBox) prefs.findViewById(R.id.pref_sounds_success)).isChecked());
		assertTrue(((CheckBox) prefs.findViewById(R.id.pref_orientation_force_portrait_mode)).isChecked());
		assertTrue(new ScreenSettings(RuntimeEnvironment.getApplication()).getBoolean("preferences_orientation_force_portrait_mode", false));
	}

	@Test
	public void resetDropsTheCustomCopyAndAutoUpdateNeedsUnknownSources() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		write(new File(SettingsStore.getBaseDir(context), "device_connection.settings"), "45000");
		write(new File(SettingsStore.getCustomDir(context), "device_connection.settings"), "30000");
		Intent intent = new Intent(context, PreferencesActivity.class);
		PreferencesActivity prefs = Robolectric.buildActivity(OtherPackage.Preferences.class, intent).setup().get();
		assertEquals("30000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());
		MenuScreens.clickMenu(prefs, prefs.getString(R.string.reset_defaults));
		prefs = Robolectric.buildActivity(OtherPackage.Preferences.class, intent).setup().get();
		assertEquals("45000", ((TextView) prefs.findViewById(R.id.pref_read_timeout_value)).getText().toString());

		// a non-release build: turning auto-update on first asks for installs from unknown sources
		CheckBox autoUpdate = prefs.findViewById(R.id.pref_autoupdate_enabled);
		assertTrue(autoUpdate.isEnabled() && autoUpdate.isChecked());
		autoUpdate.performClick();
		assertFalse(autoUpdate.isChecked());
		autoUpdate.performClick();
		assertFalse(autoUpdate.isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prefs.getString(R.string.update_allow_unknown_sources_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(prefs).getNextStartedActivity().getAction());
		assertFalse(prefs.isFinishing());

		shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
		autoUpdate.performClick();
		assertTrue(autoUpdate.isChecked());
		prefs.onBackPressed();
		assertTrue(new DeviceAutoUpdateSettings(prefs).getBoolean("preferences_autoupdate_enabled", false));
	}

	static void write(File file, String readTimeout) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("preferences_read_timeout", readTimeout);
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.storeToXML(out, null);
		}
	}
}
