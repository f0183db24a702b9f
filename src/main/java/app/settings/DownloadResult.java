/*
 * Immutable outcome of one settings download: the fetched text and its format on success, or an
 * error plus a log message on failure.
 */
package app.settings;

public final class DownloadResult {
    public final String data;
    public final Exception error;
    public final SettingsFormat dataType;
    public final String message;

    public DownloadResult(String data, String message, Exception error, SettingsFormat dataType) {
        super();
        this.data = data;
        this.message = message;
        this.error = error;
        this.dataType = dataType;
    }
}
