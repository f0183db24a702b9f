package app.scanner;

import android.app.Activity;

/**
 * An interface to be implemented by barcode reading devices.
 *
 */
public interface ScannerControl {
    
    /**
     * Disconnects the barcode reader.
     * @param activity - the activity.
     */
    void disconnect(Activity activity);
    
    /**
     * Enables or disables the scanner.
     * @param enable - enable the scanner, if true.
     */
    void setScannerEnabled(boolean enable);
    
}
