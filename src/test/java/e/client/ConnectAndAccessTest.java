/*
 * Checks the system list's two paths: a tap opens the login screen that matches the tapped
 * system's login mode, and the settings menu entries are guarded by the settings password. The
 * system files are written into the custom settings directory before the list is built, so the
 * list reads them on setup. The password test sets a password, checks that each settings entry
 * first starts the prompt for a result, and feeds the prompt's result back to the list. After
 * access is granted once, the same entries open their screens directly.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.settings2.DeviceConfig;
import app.settings2.GeneralSettings;
import app.settings2.SettingsStore;

/** The system list: tap to connect, and the settings password in front of the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectAndAccessTest {

	@Test
	public void tapOpensTheLoginOfTheSystemsLoginMode() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File custom = new File(SettingsStore.getCustomDir(context), "system_settings");
		StartTest.writeSystem(custom, "Depot.awc", "Depot");
		// Hall's file sets LoginMode=Both, which leads to the OpenId login.
		try (FileWriter w = new FileWriter(new File(custom, "Hall.astro"))) {
			w.write("[CONNECTION]\r\nSystemName=Hall\r\nServerName=localhost\r\nLoginMode=Both\r\n");
		}
		ChooseSystemsActivity list = Robolectric.buildActivity(ChooseSystemsActivity.class).setup().get();
		ListView systems = list.findViewById(R.id.systems);

		Ui.tapRow(systems, "Depot");
		Intent login = shadowOf(list).getNextStartedActivity();
		assertEquals(LoginUserPasswordActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Depot", systemOf(login).name);

		Ui.tapRow(systems, "Hall");
		login = shadowOf(list).getNextStartedActivity();
		assertEquals(LoginOpenIdActivity.class.getName(), login.getComponent().getClassName());
		DeviceConfig hall = systemOf(login);
		assertEquals("Hall", hall.name);
		// The file gives no port, so this is the value the loaded settings carry without one.
		assertEquals(4502, hall.port);
	}

	/** The extra as the started screen gets it, through a parcel. */
	private static DeviceConfig systemOf(Intent intent) {
		Parcel parcel = Parcel.obtain();
		// A round trip through a Parcel gives the extra as the started screen would read it, not
		// the object that was put in.
		intent.getExtras().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle extras = Bundle.CREATOR.createFromParcel(parcel);
		// The class loader is set before getSerializable so that DeviceConfig can be resolved
		// while reading.
		extras.setClassLoader(DeviceConfig.class.getClassLoader());
		parcel.recycle();
		return (DeviceConfig) extras.getSerializable("SystemInfo");
	}

	private static void enter(Activity screen, String password) {
		((EditText) screen.findViewById(R.id.editTextTextPasswordSettingsAccessLogin)).setText(password);
		screen.findViewById(R.id.buttonSettingsAccessLogin).performClick();
		// Idling lets the click's work and any toast finish before the caller checks the result.
		Ui.idle();
	}

	@Test
	public void settingsScreensAskForThePasswordUntilItIsGiven() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Storing a password clears X2App's hasNoSettingsPassword flag, which the menu entries
		// consult.
		new GeneralSettings(context).setString("password_settings_access", "4711", true);
		assertFalse(((X2App) context).hasNoSettingsPassword);

		ChooseSystemsActivity list = Robolectric.buildActivity(ChooseSystemsActivity.class).setup().get();
		Ui.clickMenu(list, context.getString(R.string.preferences));
		// Each guarded entry starts the prompt for a result, and the request code (3, 5 or 1)
		// tells the list which screen to open once access is granted.
		assertEquals(3, shadowOf(list).getNextStartedActivityForResult().requestCode);
		Ui.clickMenu(list, context.getString(R.string.manage_function_keys));
		assertEquals(5, shadowOf(list).getNextStartedActivityForResult().requestCode);
		Ui.clickMenu(list, context.getString(R.string.manage_systems));
		IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(SettingsAccessLoginActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(1, asked.requestCode);

		SettingsAccessLoginActivity prompt = Robolectric.buildActivity(SettingsAccessLoginActivity.class, asked.intent).setup().get();
		// A wrong password leaves the prompt open, and so does Enter in the field.
		enter(prompt, "4712");
		assertFalse(prompt.isFinishing());
		EditText field = prompt.findViewById(R.id.editTextTextPasswordSettingsAccessLogin);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(prompt.isFinishing());
		enter(prompt, "4711");
		assertTrue(prompt.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
		assertEquals(context.getString(R.string.settings_access_login_access_granted), Ui.lastToast());

		// Passes the prompt's result back to the list, which then opens the screen belonging to
		// request code 1.
		shadowOf(list).receiveResult(asked.intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
		assertEquals(EditSystemOverviewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// given once, the other settings screens open directly
		Ui.clickMenu(list, context.getString(R.string.preferences));
		assertEquals(PreferencesActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		Ui.clickMenu(list, context.getString(R.string.manage_function_keys));
		assertEquals(EditFunctionKeysOverviewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
