// Stands in for the Honeywell AIDC SDK (com.honeywell.aidc.ScannerUnavailableException), which no
// public registry serves. Own code written from the app's calls.
package com.honeywell.aidc;

/** The scanner device cannot be claimed: another reader holds it, or it is gone. */
public final class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException(String message) {
        super(message);
    }
}
