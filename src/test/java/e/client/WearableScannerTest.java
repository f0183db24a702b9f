/*
 * Checks the wearable scanner on the test barcode screen with Robolectric, against the SdkService
 * from Wearable.bindCompanion, whose argument picks whether a scanner is paired. openTestBarcode
 * enables the wearable, builds the screen and waits until the service has been asked whether a
 * scanner is connected. Only then do the tests play scans or press buttons. Results arrive
 * asynchronously, so each check first waits with Wearable.waitFor for the effect it expects.
 */
package e.client;

import static app.scanner.Wearable.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import com.consafelogistics.x2client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.scanner.ValtaLorScanner;
import app.scanner.Wearable;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.DeviceType;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Request.BundleCase;
import de.valtalor.core.sdk.SdkService;

/** The wearable scanner on the test barcode screen, against the companion service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WearableScannerTest {

	/**
	 * The application context, used both to enable the wearable and to read the expected dialog
	 * strings.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	/** Opens the test barcode screen the way the system list does and waits for the service. */
	TestBarcodeActivity openTestBarcode(SdkService companion) throws InterruptedException {
		Wearable.enable(context, true);
		// Opened with a plain intent rather than through the system list's menu; setup() runs
		// create through resume.
		TestBarcodeActivity screen = Robolectric.buildActivity(TestBarcodeActivity.class,
				new Intent(context, TestBarcodeActivity.class)).setup().get();
		// Once bound, the SDK asks whether a scanner is connected.
		waitFor(() -> !companion.received(BundleCase.IS_CONNECTED_BUNDLE).isEmpty());
		return screen;
	}

	@Test
	public void scanOnTheWearableIsShown() throws Exception {
		SdkService companion = Wearable.bindCompanion(true);
		TestBarcodeActivity screen = openTestBarcode(companion);

		// scan() reports whether the scan got through: true here with triggers free, false further
		// down while they are blocked.
		assertTrue(companion.scan("4006381333931", "EAN-13"));
		// The adapter is waited for as the sign that the first row has been shown.
		waitFor(() -> screen.barcodeList.getAdapter() != null);

		ListAdapter shown = screen.barcodeList.getAdapter();
		assertEquals(1, shown.getCount());
		assertEquals("Barcode data:\n4006381333931", shown.getItem(0));
		// The scanner also keeps the last barcode in its static lastScan.
		assertEquals("4006381333931", ValtaLorScanner.lastScan);
		// A paired scanner must not bring up the pairing dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withNoScannerPairedStartPairingSendsThePairingCommand() throws Exception {
		SdkService companion = Wearable.bindCompanion(false);
		openTestBarcode(companion);
		// With no scanner paired, the pairing dialog comes up by itself, and nothing is sent to
		// the service before the user confirms.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.valtalor_pair_scanner_title), shadowOf(dialog).getTitle());
		assertEquals(context.getString(R.string.valtalor_pair_scanner_message), shadowOf(dialog).getMessage());
		assertTrue(companion.received(BundleCase.START_PAIRING_BUNDLE).isEmpty());

		// Confirming closes the dialog and sends exactly one start-pairing request, for device
		// type MARK2.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());

		assertEquals(1, companion.received(BundleCase.START_PAIRING_BUNDLE).size());
		assertEquals(DeviceType.MARK2,
				companion.received(BundleCase.START_PAIRING_BUNDLE).get(0).getStartPairingBundle().getDeviceType());
	}

	@Test
	public void scanModeOffBlocksTheTriggersAndOnUnblocksThem() throws Exception {
		SdkService companion = Wearable.bindCompanion(true);
		TestBarcodeActivity screen = openTestBarcode(companion);
		// The session's first scanner is expected to be the wearable.
		ValtaLorScanner wearable = (ValtaLorScanner) screen.scannerSession.scanners.get(0);
		CheckBox enabled = screen.findViewById(R.id.chkEnabled);

		// Unchecking sets the scanner's triggersBlocked, the service blocks its triggers and a
		// scan is refused. Checking again undoes both. Each switch sends one block-triggers
		// request, two in all.
		enabled.performClick();
		waitFor(() -> wearable.triggersBlocked);
		assertTrue(companion.areTriggersBlocked());
		assertFalse(companion.scan("111", "EAN-8"));

		enabled.performClick();
		waitFor(() -> !wearable.triggersBlocked);
		assertFalse(companion.areTriggersBlocked());
		assertEquals(2, companion.received(BundleCase.BLOCK_TRIGGERS_BUNDLE).size());
		assertTrue(companion.scan("222", "EAN-8"));
		waitFor(() -> screen.barcodeList.getAdapter() != null);
		assertEquals("Barcode data:\n222", screen.barcodeList.getAdapter().getItem(0));
	}
}
