/*
 * Handles clicks for the barcode test screen and its dialogs. The stored view is cast by action: a
 * CheckBox for action 0 and a Dialog for any other code, which cancels that dialog. Action 0 sets
 * scan mode 1 when the box is checked and 3 when it is unchecked, but only while the scanner is
 * enabled.
 */
package app.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import e.client.TestBarcodeActivity;

public final class TestBarcodeClickListener implements View.OnClickListener {
    public final int action;
    public final Object activity;
    /**
     * Holds the checkbox or dialog that the action needs; it is separate from the clicked view
     * passed to onClick.
     */
    public final KeyEvent.Callback view;

    public TestBarcodeClickListener(Object activity, KeyEvent.Callback view, int action) {
        this.action = action;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                if (((CheckBox) this.view).isChecked()) {
                    TestBarcodeActivity testBarcodeActivity = (TestBarcodeActivity) this.activity;
                    // With the scanner disabled, the checkbox state is not passed to the scan
                    // session.
                    if (testBarcodeActivity.scannerDevice.isScannerEnabled()) {
                        testBarcodeActivity.scannerSession.setScanMode(1);
                        return;
                    }
                    return;
                }
                TestBarcodeActivity testBarcodeActivity2 = (TestBarcodeActivity) this.activity;
                if (testBarcodeActivity2.scannerDevice.isScannerEnabled()) {
                    testBarcodeActivity2.scannerSession.setScanMode(3);
                    return;
                }
                return;
            case 1:
                ((Dialog) this.view).cancel();
                return;
            default:
                ((Dialog) this.view).cancel();
                return;
        }
    }
}
