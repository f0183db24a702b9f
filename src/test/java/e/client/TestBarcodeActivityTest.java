/*
 * Drives the Test barcode screen through Robolectric with a Honeywell reader connected. Each test
 * opens the screen from the system list's menu, plays scans through Scanners and reads the shown
 * rows back. The tests check that rows come newest first and that the clear button and the enabled
 * checkbox act on the list and on scanMode. They also check that rows and the checkbox state come
 * back after recreate and after a trip through the background, and how the Honeywell profile
 * setting is handled. tearDown disconnects the reader so that no test leaves a connected device
 * for the next one.
 */
package e.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.scanner.Scanners;
import app.settings2.HoneywellScannerSettings;

/** The system list's Test barcode screen with a Honeywell scanner. */
@RunWith(RobolectricTestRunner.class)
public class TestBarcodeActivityTest {

	@After
	public void tearDown() {
		// Runs after every test, failing ones included, so a reader connected by one test never
		// carries into the next.
		Scanners.disconnectHoneywell();
	}

	/** Opens Test barcode from the system list's menu, as the user does. */
	static ActivityController<TestBarcodeActivity> openFromSystemList() {
		// setup() takes the list through create, start and resume, so its options menu exists
		// before it is read.
		ChooseSystemsActivity list = Robolectric.buildActivity(ChooseSystemsActivity.class).setup().get();
		Menu menu = shadowOf(list).getOptionsMenu();
		// Fails early if the menu entry with id 3 is disabled, since the user could not tap it
		// then.
		assertTrue(menu.findItem(3).isEnabled());
		shadowOf(list).clickMenuItem(3);
		Intent next = shadowOf(list).getNextStartedActivity();
		// The intent the list started is used to build the screen, so the screen gets the same
		// extras as when the user opens it from the menu.
		ActivityController<TestBarcodeActivity> screen = Robolectric.buildActivity(TestBarcodeActivity.class, next).setup();
		// Lets posted work finish before any caller plays a scan or reads the list.
		Scanners.idle();
		return screen;
	}

	@Test
	public void honeywellScansShowNewestFirstUntilCleared() {
		Scanners.connectHoneywell();
		TestBarcodeActivity screen = openFromSystemList().get();
		ListView list = screen.findViewById(R.id.listViewBarcodeData);

		Scanners.scanHoneywell("PALLET-1");
		Scanners.scanHoneywell("PALLET-2");
		// Two scans give two rows, and the later scan is at index 0.
		assertArrayEquals(new String[] {"Barcode data:\nPALLET-2", "Barcode data:\nPALLET-1"}, Scanners.rows(list));

		screen.findViewById(R.id.clear_button).performClick();
		// Idles after the click so that the list has been updated before it is read.
		Scanners.idle();
		assertEquals(0, Scanners.rows(list).length);
	}

	@Test
	public void enabledCheckboxSwitchesScanningOffAndOn() {
		Scanners.connectHoneywell();
		TestBarcodeActivity screen = openFromSystemList().get();
		ListView list = screen.findViewById(R.id.listViewBarcodeData);
		CheckBox enabled = screen.findViewById(R.id.chkEnabled);

		enabled.performClick();
		// One click on the checkbox takes scanMode to 3, and the next scan adds no row. A second
		// click gives 1, and scans show again.
		assertEquals(3, screen.scannerSession.scanMode);
		Scanners.scanHoneywell("IGNORED");
		assertEquals(0, Scanners.rows(list).length);

		enabled.performClick();
		assertEquals(1, screen.scannerSession.scanMode);
		Scanners.scanHoneywell("READ");
		assertArrayEquals(new String[] {"Barcode data:\nREAD"}, Scanners.rows(list));
	}

	@Test
	public void listAndCheckboxSurviveRotation() {
		Scanners.connectHoneywell();
		ActivityController<TestBarcodeActivity> controller = openFromSystemList();
		Scanners.scanHoneywell("A1");
		Scanners.scanHoneywell("B2");
		// Scanning is switched off before recreate, so the checks after it cover both the kept
		// rows and the kept off state.
		controller.get().findViewById(R.id.chkEnabled).performClick();

		// recreate() destroys the activity and builds a new one, as a rotation does, so both the
		// rows and the unchecked box must come back through the new instance.
		TestBarcodeActivity rotated = controller.recreate().get();
		Scanners.idle();
		ListView list = rotated.findViewById(R.id.listViewBarcodeData);
		assertArrayEquals(new String[] {"Barcode data:\nB2", "Barcode data:\nA1"}, Scanners.rows(list));
		Scanners.scanHoneywell("IGNORED");
		// Still two rows: the off state survived recreate, so the scan added nothing.
		assertEquals(2, Scanners.rows(list).length);

		rotated.findViewById(R.id.chkEnabled).performClick();
		Scanners.scanHoneywell("C3");
		assertEquals("Barcode data:\nC3", Scanners.rows(list)[0]);
		// Checking the box again restores scanning, and the new row lands on top of the two kept
		// ones, making three.
		assertEquals(3, Scanners.rows(list).length);
	}

	/** A profile the device lacks is reported and the reader scans as it is; DISABLED claims no reader. */
	@Test
	public void honeywellProfileSetting() {
		Scanners.connectHoneywell();
		HoneywellScannerSettings settings = new HoneywellScannerSettings(RuntimeEnvironment.getApplication());
		// Names a profile the connected device does not offer. The screen must report it in a
		// toast and still read scans.
		settings.setString("preferences_honeywell_profiles", "Missing", false);
		settings.save();
		ActivityController<TestBarcodeActivity> controller = openFromSystemList();
		assertEquals("Scanner profile Missing not found", ShadowToast.getTextOfLatestToast());
		Scanners.scanHoneywell("READ");
		assertEquals(1, Scanners.rows((ListView) controller.get().findViewById(R.id.listViewBarcodeData)).length);
		// Ends the first screen's whole lifecycle before a second one opens with the changed
		// setting.
		controller.pause().stop().destroy();

		// With DISABLED the screen claims no reader, so a scan on the still connected device adds
		// no row.
		settings.setString("preferences_honeywell_profiles", "DISABLED", false);
		settings.save();
		TestBarcodeActivity screen = openFromSystemList().get();
		Scanners.scanHoneywell("IGNORED");
		assertEquals(0, Scanners.rows((ListView) screen.findViewById(R.id.listViewBarcodeData)).length);
	}

	/** Scanning switched off stays off when the screen comes back from the background. */
	@Test
	public void scanningOffStaysOffAfterBackground() {
		Scanners.connectHoneywell();
		ActivityController<TestBarcodeActivity> controller = openFromSystemList();
		TestBarcodeActivity screen = controller.get();
		((CheckBox) screen.findViewById(R.id.chkEnabled)).performClick();

		// A full pause-to-resume round trip, as when the app goes to the background and back;
		// resuming must not turn scanning back on.
		controller.pause().stop().restart().start().resume();
		Scanners.idle();
		Scanners.scanHoneywell("IGNORED");
		assertEquals(0, Scanners.rows((ListView) screen.findViewById(R.id.listViewBarcodeData)).length);
	}
}
