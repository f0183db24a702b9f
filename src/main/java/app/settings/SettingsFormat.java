/*
 * Format of downloaded settings text; DoesNotMatter accompanies results without data.
 */
package app.settings;

public enum SettingsFormat {
    Json,
    Xml,
    DoesNotMatter;

    SettingsFormat() {
    }
}
