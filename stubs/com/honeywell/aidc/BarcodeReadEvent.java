// Stands in for the Honeywell AIDC SDK (com.honeywell.aidc.BarcodeReadEvent), which no public
// registry serves. Own code written from the app's calls.
package com.honeywell.aidc;

import java.util.EventObject;

/** A decoded barcode, sent by the reader that claimed the device. */
public final class BarcodeReadEvent extends EventObject {
    private final String barcodeData;
    private final String aimId;

    BarcodeReadEvent(BarcodeReader source, String barcodeData, String aimId) {
        super(source);
        this.barcodeData = barcodeData;
        this.aimId = aimId;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    /** The AIM symbology identifier, e.g. "]E0". */
    public String getAimId() {
        return aimId;
    }
}
