/*
 * Mutable holder for the five URLs the download task tries in order.
 */
package app.settings;

public final class SettingsUrls {
    public String primaryUrl;
    public String fallbackUrl;
    public String secondFallbackUrl;
    public String thirdFallbackUrl;
    public String fourthFallbackUrl;
}
