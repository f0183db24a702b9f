/*
 * Receives DataWedge scan broadcasts as a BroadcastReceiver registered on the activity. connect
 * registers it, disconnect unregisters it, and the enabled flag decides whether onReceive passes a
 * barcode on.
 */
package app.scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.drawable.FormUtils;
import app.log.FileLog;

/**
 * An implementation of {@link ScannerControl} for Zebra devices. The device's DataWedge profile
 * must send its scans as a broadcast intent with the configured action; the barcode comes in the
 * DataWedge data-string extra.
 *
 * Read barcodes are passed to the {@link BarcodeConsumer}.
 */
public final class ZebraScanner extends BroadcastReceiver implements ScannerControl {
    
    private static final String LOG_TAG = "ZebraScanner";
    
    /** The DataWedge intent-output extra holding the decoded data as a string. */
    public static final String DATA_STRING_EXTRA = "com.symbol.datawedge.data_string";
    
    /** A consumer to pass barcodes to. */
    public final BarcodeConsumer consumer;
    
    /** Scans received while disabled are dropped. */
    public boolean enabled = true;
    
    public ZebraScanner(BarcodeConsumer consumer) {
        this.consumer = consumer;
    }
    
    /**
     * Starts receiving the DataWedge broadcasts sent with the given intent action. DataWedge is
     * another app, so the receiver is exported.
     */
    public void connect(Activity activity, String intentAction) {
        FileLog.info(LOG_TAG, "Receiving DataWedge scans with intent action " + intentAction);
        IntentFilter filter = new IntentFilter(intentAction);
        // RECEIVER_EXPORTED exists only from API 33; earlier versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(this, filter);
        }
    }
    
    @Override
    public void disconnect(final Activity activity) {
        // Disabling first drops any broadcast still delivered before unregistering takes effect.
        enabled = false;
        try {
            // unregisterReceiver throws when the receiver was never registered. The exception is
            // logged, not rethrown.
            activity.unregisterReceiver(this);
        } catch (Exception e) {
            FileLog.errorWithException(LOG_TAG, "Error: disconnecting scanner", e);
        }
    }
    
    @Override
    public void setScannerEnabled(boolean enable) {
        enabled = enable;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String barcode = intent.getStringExtra(DATA_STRING_EXTRA);
        // A broadcast without the data-string extra gives null and is ignored, as is any scan
        // while disabled.
        if (!enabled || barcode == null) {
            return;
        }
        // Only this scanner passes its barcode through FormUtils.sanitizeAscii; the ValtaLor
        // scanner delivers the raw string.
        consumer.onBarcodeRead(FormUtils.sanitizeAscii(barcode));
    }
}
