/*
 * Test helpers that put the app's scanner settings, device and input into known states. Each
 * settings helper builds a preferences store, sets its keys with false as the third argument, and
 * calls save once at the end. The device helpers drive AidcManager's test hooks for connect,
 * disconnect and trigger. Every helper that causes input runs the main looper afterwards, so
 * handlers have finished before the test asserts.
 */
package app.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ListView;

import com.honeywell.aidc.AidcManager;

import java.util.Arrays;

import app.settings2.AutoDetectPreferences;
import app.settings2.WedgePreferences;
import app.settings2.ZebraPreferences;

/** Shared steps of the scanner tests: settings as the preferences screen stores them, devices, keys. */
public final class Scanners {

	/** The Honeywell device the tests connect; its first profile is the one AUTO picks. */
	public static final String DEVICE = "dcs.scanner.imager";

	private Scanners() {
	}

	/** The scanner choice of the preferences screen: autodetect, or the Honeywell / Zebra / disabled radio. */
	public static void choose(Context context, boolean autodetect, boolean honeywell, boolean zebra) {
		AutoDetectPreferences store = new AutoDetectPreferences(context);
		store.setBoolean("preferences_autodetect_as_scanner", autodetect, false);
		store.setBoolean("preferences_honeywell_use_value", honeywell, false);
		store.setZebraScanner(zebra);
		// Disabled is derived, not passed in: it is true only when neither radio is chosen, so
		// honeywell=false and zebra=false give disabled=true.
		store.setDisabledScanner(!honeywell && !zebra, false);
		store.save();
	}

	public static void zebraAction(Context context, String action) {
		ZebraPreferences store = new ZebraPreferences(context);
		store.setString("preferences_zebra_intent_value", action, false);
		store.save();
	}

	public static void wedge(Context context, String prefix, String suffix) {
		WedgePreferences store = new WedgePreferences(context);
		store.setBoolean("preferences_Wedge_scanner_value", true, false);
		store.setString("preferences_wedge_prefix_value", prefix, false);
		store.setString("preferences_wedge_suffix_value", suffix, false);
		store.save();
	}

	/** Connects the Honeywell device with an app profile, as on a Honeywell terminal. */
	public static void connectHoneywell() {
		AidcManager.connectDevice(DEVICE, Arrays.asList("Default", "com.consafelogistics.x2", "Warehouse"));
	}

	public static void disconnectHoneywell() {
		AidcManager.disconnectDevice(DEVICE);
	}

	/** The user scans a Code 128 barcode with the Honeywell trigger. */
	public static void scanHoneywell(String data) {
		// The same prefix string is put before the data and also passed as its own argument, so
		// data "123" is sent as "]C0123".
		AidcManager.pressTrigger(DEVICE, "]C0" + data, "]C0");
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text as key presses and releases on the activity, the way a keyboard wedge does. */
	public static void type(Activity activity, String text) {
		KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		// Precondition: text holds only characters the virtual keyboard map can produce, because
		// getEvents returns null for text it cannot type.
		for (KeyEvent event : map.getEvents(text.toCharArray())) {
			activity.dispatchKeyEvent(event);
		}
		idle();
	}

	/** The rows of a list view, top first. */
	public static String[] rows(ListView list) {
		// A list without an adapter gives an empty array instead of failing. Otherwise each row is
		// String.valueOf of the adapter's item, so a null item becomes the text "null".
		String[] rows = new String[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = String.valueOf(list.getAdapter().getItem(i));
		}
		return rows;
	}
}
