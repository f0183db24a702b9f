/*
 * Test screen that lists each scanned barcode, newest first. A scanner session is created in
 * onStart and released in onStop or onDestroy. In wedge mode, key events go to the session before
 * normal dispatch. The list is saved under key "d" and restored with the instance state.
 */
package e.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import app.scanner.BarcodeConsumer;
import app.scanner.ValtaLorScanner;
import app.scanner.ScannerManager;
import app.settings2.SystemSettingsManager;
import app.ui.ActionClickListener;
import app.ui.DialogRunnable;
import app.ui.TestBarcodeClickListener;

import java.util.ArrayList;

/**
 * Test Activity. Allow users to enable and disable scanning and show scanner results on UI
 *
 */
public class TestBarcodeActivity extends Activity implements BarcodeConsumer {

	// list
	public ListView barcodeList;
	/**
	 * Newest entry sits at index 0; the list is saved and restored under key "d".
	 */
	public ArrayList<String> barcodes;
	public ArrayAdapter<String> barcodeAdapter;
	
	//scanner
	public SystemSettingsManager scannerDevice;
	public ScannerManager scannerSession;
	public int savedScannerMode;

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// A key goes to the session only when the scanner is enabled, a session exists and the
		// wedge preference is true (default false). Returning false means the session has taken
		// the key; any other key is dispatched normally.
		if ((scannerDevice.isScannerEnabled()) && (scannerSession != null) && (scannerSession.wedgePreferences.getBoolean("preferences_Wedge_scanner_value", false)) && (scannerSession.onKeyEvent(event) == true)) {
			//If we've now read in a barcode (return true from onKeyEvent)
			// signal dispatchKeyEvent consumtion by returning false
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Each read is inserted at index 0 with a label, so the newest appears first. The adapter is
	 * rebuilt over the same list, and the view update is posted to the UI thread.
	 */
	@Override
	public final void onBarcodeRead(String serializedString) {
		// create local result object
		barcodes.add(0, "Barcode data:\n" + serializedString);

		// update UI components
		barcodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, barcodes);

		runOnUiThread(new DialogRunnable(this, 2));
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		// get UI layout
		setContentView(R.layout.test_barcode);

		//get scanner
		scannerDevice = new SystemSettingsManager(this, 3);

		// reference list reading with adapter
		barcodeList = findViewById(R.id.listViewBarcodeData);

		barcodes = new ArrayList<String>();
		barcodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, barcodes);
		findViewById(R.id.clear_button).setOnClickListener(new ActionClickListener(this, 2));

		CheckBox chkEnabled=findViewById(R.id.chkEnabled);
		chkEnabled.setOnClickListener(new TestBarcodeClickListener(this, chkEnabled, 0));
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		// The scan mode is kept so onStart can reapply it to the next session.
		if (scannerDevice.isScannerEnabled() && scannerSession != null)
			savedScannerMode = scannerSession.scanMode;
	}
	
	@Override
	public final void onStop() {
		// release scanner
		if ((scannerDevice.isScannerEnabled()) && (!scannerDevice.isValtalorEnabled()) && (scannerSession != null)) {
			this.scannerSession.stopScanners();
			ValtaLorScanner.externalButtonAction = "";
			this.scannerSession = null;
		}

		super.onStop();
	}
	
	@Override
	public final void onDestroy() {
		// Released whatever the settings are, since the activity is ending.
		if (this.scannerSession != null) {
			this.scannerSession.stopScanners();
			ValtaLorScanner.externalButtonAction = "";
			this.scannerSession = null;
		}
		super.onDestroy();
	}
	
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the list saved under "d" and rebuilds the adapter over it.
			barcodes=(ArrayList<String>)savedInstanceState.getSerializable("d");
			barcodeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, barcodes);
			ListView list = findViewById(R.id.listViewBarcodeData);
			list.setAdapter(barcodeAdapter);
		}
		super.onRestoreInstanceState(savedInstanceState);
		// The restored checkbox keeps scanning off in the new session too.
		if (!((CheckBox) findViewById(R.id.chkEnabled)).isChecked() && scannerDevice.isScannerEnabled())
			scannerSession.setScanMode(3);
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("d",this.barcodes);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public final void onStart() {
		super.onStart();
		
		//resume scanner if applicable
		if ((scannerSession == null) || ((scannerDevice.isScannerEnabled()) && (!scannerDevice.isValtalorEnabled()))) {
			if ((savedScannerMode == 3) && (scannerSession != null))
				scannerSession.setScanMode(savedScannerMode);
			
			// create new session when coming from background or when activity is created
			this.scannerSession = new ScannerManager(this);
			this.scannerSession.setScanMode(savedScannerMode);
			
			this.scannerSession.startScanners();
			this.scannerSession.setScanMode(savedScannerMode);
		}
	}
}
