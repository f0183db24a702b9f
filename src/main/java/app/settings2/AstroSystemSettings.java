/*
 * Holds the extra Astro connection fields that AstroSettingsAdapter reads from and writes to
 * files.
 */
package app.settings2;

public final class AstroSystemSettings extends DeviceConfig
{
    public String astroHost;
    public String profileKey;
    public int blsaPort;
    public String aimInstance;
    public boolean sslAstro;
    public int sslAcceptAnyCertificateAstro;
}
