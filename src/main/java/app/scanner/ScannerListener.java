package app.scanner;

/**
 * Marks the screen that listens to a {@link HoneywellScanner}'s connection: when it is set as the
 * scanner's listener, the scanner profile list is shown on it (see {@link ProfileSpinnerLoader}).
 */
public interface ScannerListener {
}
