/*
 * Stands in for the companion app's interface: the exception thrown when a protobuf Request or
 * Response exchanged with the wearable-scanner companion service holds an unexpected bundle case.
 */
package de.valtalor.aidlconnect.v1.sdk.aidl.exceptions;

public class BadTypeException extends RuntimeException {

    public BadTypeException(Enum<?> bundleCase) {
        super("Unexpected bundle type: " + bundleCase);
    }
}
