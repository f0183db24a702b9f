/*
 * Checks which scanner classes a TestBarcodeActivity session starts for each scanner choice, that
 * a menu entry on the system list follows whether any scanner source is set, and how a login
 * barcode is split. Each test writes the choice it needs through Scanners before building its
 * screens.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.scanner.LoginBarcode;
import app.scanner.ScannerControl;
import app.scanner.ScannerManager;
import app.scanner.Scanners;

/** Which scanners the settings start, and the login barcode format. */
@RunWith(RobolectricTestRunner.class)
public class ScannerChoiceTest {

	/**
	 * Builds a TestBarcodeActivity, collects the simple class names of its session's scanners,
	 * then destroys the screen so that the next call starts a fresh session.
	 */
	static List<String> startedScanners() {
		ActivityController<TestBarcodeActivity> controller = Robolectric.buildActivity(TestBarcodeActivity.class).setup();
		List<String> names = new ArrayList<>();
		for (ScannerControl scanner : controller.get().scannerSession.scanners) {
			names.add(scanner.getClass().getSimpleName());
		}
		controller.pause().stop().destroy();
		return names;
	}

	@Test
	public void settingsChooseTheScanners() {
		Context context = RuntimeEnvironment.getApplication();
		// With no choice written, both start. The second and third flags of choose select each one
		// alone, and all false starts none.
		assertEquals(List.of("HoneywellScanner", "ZebraScanner"), startedScanners());
		Scanners.choose(context, false, true, false);
		assertEquals(List.of("HoneywellScanner"), startedScanners());
		Scanners.choose(context, false, false, true);
		assertEquals(List.of("ZebraScanner"), startedScanners());
		Scanners.choose(context, false, false, false);
		assertEquals(List.of(), startedScanners());
	}

	@Test
	public void testBarcodeEntryFollowsTheScannerSetting() {
		Context context = RuntimeEnvironment.getApplication();
		Scanners.choose(context, false, false, false);
		ActivityController<ChooseSystemsActivity> list = Robolectric.buildActivity(ChooseSystemsActivity.class).setup();
		// Menu item 3 stays disabled while no scanner is chosen.
		assertFalse(shadowOf(list.get()).getOptionsMenu().findItem(3).isEnabled());

		// The keyboard wedge alone turns scanning on.
		Scanners.wedge(context, "", "\n");
		// Pause and resume make the list check the settings again, and Scanners.idle lets scanner
		// setup finish before the menu is read.
		list.pause().resume();
		Scanners.idle();
		assertTrue(shadowOf(list.get()).getOptionsMenu().findItem(3).isEnabled());
	}

	@Test
	public void loginBarcodeSplitsAtTheFirstSemicolon() {
		// Only the first semicolon splits, so the password keeps any later ones. Without a
		// semicolon the password is empty, and a leading one leaves the login empty.
		LoginBarcode both = ScannerManager.parseLoginBarcode("jdoe;pa;ss");
		assertEquals("jdoe", both.login);
		assertEquals("pa;ss", both.password);
		LoginBarcode loginOnly = ScannerManager.parseLoginBarcode("jdoe");
		assertEquals("jdoe", loginOnly.login);
		assertEquals("", loginOnly.password);
		LoginBarcode passwordOnly = ScannerManager.parseLoginBarcode(";pass");
		assertEquals("", passwordOnly.login);
		assertEquals("pass", passwordOnly.password);
	}
}
