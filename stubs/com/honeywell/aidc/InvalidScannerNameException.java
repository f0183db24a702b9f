// Stands in for the Honeywell AIDC SDK (com.honeywell.aidc.InvalidScannerNameException), which no
// public registry serves. Own code written from the app's calls.
package com.honeywell.aidc;

/** No connected scanner device has the requested name. */
public final class InvalidScannerNameException extends Exception {
    public InvalidScannerNameException(String message) {
        super(message);
    }
}
