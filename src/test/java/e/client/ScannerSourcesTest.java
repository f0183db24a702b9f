/*
 * Feeds barcodes into screens outside a terminal session from three sources: a configured
 * broadcast action, wedge key input, and the device connectHoneywell connects. It then checks
 * where they land: the TestBarcodeActivity list, the profiles spinner in Preferences and the
 * import URL field. Each test writes its scanner settings through Scanners before opening the
 * screen. Scanners.idle lets background scanner work reach the main thread before the checks.
 */
package e.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.consafelogistics.x2client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scanner.Scanners;
import app.scanner.ZebraScanner;
import app.settings2.HoneywellScannerSettings;

/** Zebra, wedge and Honeywell profiles on the screens outside the session. */
@RunWith(RobolectricTestRunner.class)
public class ScannerSourcesTest {

	/**
	 * Drops the device connection some tests make, so the next test starts without it.
	 */
	@After
	public void tearDown() {
		Scanners.disconnectHoneywell();
	}

	@Test
	public void zebraBroadcastWithTheConfiguredActionIsRead() {
		Context context = RuntimeEnvironment.getApplication();
		Scanners.choose(context, false, false, true);
		// Only broadcasts with this action are read as scans.
		Scanners.zebraAction(context, "com.example.depot.SCAN");
		TestBarcodeActivity screen = TestBarcodeActivityTest.openFromSystemList().get();

		context.sendBroadcast(new Intent("com.example.depot.SCAN").putExtra(ZebraScanner.DATA_STRING_EXTRA, "LOC-7"));
		// A broadcast with another action carries the same extra but is ignored, leaving one row.
		context.sendBroadcast(new Intent("com.example.other.SCAN").putExtra(ZebraScanner.DATA_STRING_EXTRA, "OTHER"));
		Scanners.idle();

		assertArrayEquals(new String[] {"Barcode data:\nLOC-7"}, Scanners.rows((ListView) screen.findViewById(R.id.listViewBarcodeData)));
	}

	@Test
	public void wedgeKeysBetweenPrefixAndSuffixMakeOneBarcode() {
		Context context = RuntimeEnvironment.getApplication();
		Scanners.wedge(context, "]", "\n");
		TestBarcodeActivity screen = TestBarcodeActivityTest.openFromSystemList().get();

		// With prefix ] and a newline suffix, the typed text holds two barcodes: A-1, then B-2.
		Scanners.type(screen, "]A-1\n]B-2\n");

		// The list shows the newest barcode first, so B-2 comes before A-1.
		assertArrayEquals(new String[] {"Barcode data:\nB-2", "Barcode data:\nA-1"}, Scanners.rows((ListView) screen.findViewById(R.id.listViewBarcodeData)));
	}

	@Test
	public void preferencesListHoneywellProfiles() {
		Context context = RuntimeEnvironment.getApplication();
		Scanners.connectHoneywell();
		HoneywellScannerSettings settings = new HoneywellScannerSettings(context);
		// The stored profile that must be selected when the screen opens.
		settings.setString("preferences_honeywell_profiles", "Warehouse", false);
		settings.save();

		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, new Intent(context, PreferencesActivity.class)).setup().get();
		Scanners.idle();

		Spinner spinner = preferences.findViewById(R.id.pref_honeywell_profiles);
		String[] shown = new String[spinner.getAdapter().getCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = (String) spinner.getAdapter().getItem(i);
		}
		// DISABLED and AUTO come first, followed by the profiles of the connected device, and the
		// stored Warehouse is the selected entry.
		assertArrayEquals(new String[] {"DISABLED", "AUTO", "Default", "com.consafelogistics.x2", "Warehouse"}, shown);
		assertEquals("Warehouse", spinner.getSelectedItem());
	}

	@Test
	public void importScanReplacesTheUrl() {
		Context context = RuntimeEnvironment.getApplication();
		Scanners.connectHoneywell();
		Intent intent = new Intent(context, ImportSettingsActivity.class);
		// The three strings the import screen opens with.
		intent.putExtra("ImportInputData", new String[] {"Extend", "localhost", "Depot"});
		ImportSettingsActivity screen = Robolectric.buildActivity(ImportSettingsActivity.class, intent).setup().get();
		Scanners.idle();

		// A scanned URL replaces the text in the URL field.
		Scanners.scanHoneywell("https://localhost/systemsettings/Yard.xml");

		assertEquals("https://localhost/systemsettings/Yard.xml", ((EditText) screen.findViewById(R.id.etImportUrl)).getText().toString());
	}
}
