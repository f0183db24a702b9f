package app.scanner;

/**
 * To be used by barcode reader clients.
 *
 */
public interface BarcodeConsumer {
    
    /**
     * Callback function that is invoked when a new barcode is available.
     * @param barcode - the barcode data.
     */
    void onBarcodeRead(String barcode);
    
}
