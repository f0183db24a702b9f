package app.ui;

import android.app.AlertDialog;

import com.consafelogistics.x2client.R;

import app.scanner.PairingDialogListener;
import app.scanner.ValtaLorScanner;
import e.client.LoginOpenIdActivity;
import e.client.TestBarcodeActivity;

/**
 * kind selects the type of object: 0 BaseEClientActivity, 1 LoginOpenIdActivity, 2
 * TestBarcodeActivity, otherwise ValtaLorScanner. A mismatched pair throws ClassCastException in
 * run.
 */
public final class DialogRunnable implements Runnable {
	public DialogRunnable(Object object,int kind) {
		this.kind=kind;
		this.object=object;
	}
	
	// Selects which target type 'object' is and what to run on it
	public final int kind;
	public final Object object;
	
	@Override
	public final void run() {
		switch(kind) {
		case 0:
			BaseEClientActivity baseEClientActivity=(BaseEClientActivity)object;
			// Dialogs are not shown on a finishing activity. The loading dialog is also suppressed
			// while verbose logging is on, and when the busy state ended before this delayed run.
			if (!baseEClientActivity.isFinishing() && !BaseEClientActivity.verboseLogging && !BaseEClientActivity.busyCancelled && null != baseEClientActivity.loadingDialog) {
				baseEClientActivity.loadingDialog.show();
			}
			return;
		case 1:
			LoginOpenIdActivity loginOpenIdActivity=(LoginOpenIdActivity)object;
			if (!loginOpenIdActivity.isFinishing() && null != loginOpenIdActivity.progressDialog) {
				loginOpenIdActivity.progressDialog.show();
			}
			return;
		case 2:
			TestBarcodeActivity testBarcodeActivity=(TestBarcodeActivity)object;
			testBarcodeActivity.barcodeList.setAdapter(testBarcodeActivity.barcodeAdapter);
			testBarcodeActivity.barcodeList.setFocusable(false);
			return;
		default:
			ValtaLorScanner valtaLorScanner=(ValtaLorScanner)object;
			final AlertDialog.Builder builder = new AlertDialog.Builder(valtaLorScanner.activity);
			builder.setCancelable(true);
			builder.setMessage(valtaLorScanner.activity.getString(R.string.valtalor_pair_scanner_message));
			builder.setTitle(valtaLorScanner.activity.getString(R.string.valtalor_pair_scanner_title));

			// Both buttons get the same listener type with this runnable. The int tells start (0)
			// apart from cancel (1).
			builder.setPositiveButton(valtaLorScanner.activity.getString(R.string.valtalor_pairing_start),
				new PairingDialogListener(this,0));
			builder.setNegativeButton(valtaLorScanner.activity.getString(R.string.valtalor_pairing_cancel),
				new PairingDialogListener(this,1));
			builder.create().show();
			return;
		}
	}
}
