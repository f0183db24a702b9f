/*
 * Mutable result record that holds raw bytes, a message, an integer code and an exception.
 */
package app.model;

public final class TransferResult {
    public byte[] data;

    public String message;

    public int code;

    public Exception error;

}
