// Stands in for the Honeywell AIDC SDK (com.honeywell.aidc.BarcodeReaderInfo), which no public
// registry serves. Own code written from the app's calls.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;

/** A connected scanner device as the service lists it. */
public final class BarcodeReaderInfo {
    private final String name;
    /** The configuration profiles stored on the device. */
    final List<String> profileNames;
    /** The reader that holds the device's claim, if any. */
    BarcodeReader claimedBy;

    BarcodeReaderInfo(String name, List<String> profileNames) {
        this.name = name;
        this.profileNames = new ArrayList<>(profileNames);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
