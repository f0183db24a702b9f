// Stands in for the Honeywell AIDC SDK (com.honeywell.aidc.BarcodeFailureEvent), which no public
// registry serves. Own code written from the app's calls.
package com.honeywell.aidc;

import java.util.EventObject;

/** A trigger press that decoded nothing. */
public final class BarcodeFailureEvent extends EventObject {
    BarcodeFailureEvent(BarcodeReader source) {
        super(source);
    }
}
