/*
 * Reads and writes Astro system definitions, which are stored as INI-style text with a CONNECTION
 * section and an OPENID section. readSystemSettings parses a stored DefaultSystem into
 * AstroSystemSettings. saveAstroSettings formats a new .astro file from those fields.
 * updateAstroSettings re-reads an existing file, compares it with the edited settings and rewrites
 * it only when something differs, and findSettings locates one stored file by its path. All file
 * access goes through astroStore, so the key names and their order must stay the same in the
 * reader and in both writers.
 */
package app.settings2;

import android.content.Context;
import android.widget.Toast;

import com.consafelogistics.x2client.R;

import app.log.FileLog;
import app.model.LoginMethod;
import app.model.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Narrows the base reader and lookup to AstroSystemSettings and adds the Astro-only keys.
 * loadAllSettings, writeSystemFile and updateSettings are inherited unchanged, and loadAllSettings
 * reaches the overridden reader.
 */
public final class AstroSettingsAdapter extends SystemSettingsAdapter
{
    /**
     * A second manager built with the same kind value 1 as the inherited store; every read and
     * write in this class uses it instead of store.
     */
    public final SystemSettingsManager astroStore;

    public AstroSettingsAdapter(Context context)
    {
        // Passing false keeps the base constructor from writing its default system file when the
        // store is empty.
        super(context, false);
        this.astroStore = new SystemSettingsManager(this.context, 1);
    }

    /**
     * Unlike the base reader, this one catches nothing. An unknown ConnectionMode or LoginMode
     * makes Enum.valueOf throw IllegalArgumentException to the caller, and a non-numeric port,
     * BlsaPort or certificate value throws NumberFormatException. A missing key falls back to the
     * default given in its getValue call, so the string fields are never null.
     */
    @Override
    public final AstroSystemSettings readSystemSettings(DefaultSystem system)
    {
        String content = system.content;
        AstroSystemSettings deviceSettings = new AstroSystemSettings();
        IniFile ini = new IniFile(content);

        deviceSettings.name = ini.getValue("CONNECTION", "SystemName", "");
        // The default is a string resource, so it must spell a Protocol constant name for valueOf
        // to succeed.
        String conValue = ini.getValue("CONNECTION", "ConnectionMode", context.getString(R.string.connectionMode_tcpIp));
        deviceSettings.connectionType = Protocol.valueOf(conValue);
        deviceSettings.host = ini.getValue("CONNECTION", "HttpsUrl", "");
        deviceSettings.serverName = ini.getValue("CONNECTION", "ServerName", "");

        // A missing PortNumber defaults to 4502 here, whereas the base reader uses 0.
        String portString = ini.getValue("CONNECTION", "PortNumber", "4502");
        deviceSettings.port = Integer.parseInt(portString);
        deviceSettings.ssl = Boolean.parseBoolean(ini.getValue("CONNECTION", "SSL", "false"));
        String acceptAnyCertificate = ini.getValue("CONNECTION","SSLAcceptAnyCertificate", "0");
        deviceSettings.sslAcceptAnyCertificate = Integer.parseInt(acceptAnyCertificate);

        // A missing LoginMode defaults to the loginMode_both resource, while the base reader uses
        // loginMode_user_password.
        String loginMode = ini.getValue("CONNECTION","LoginMode", context.getString(R.string.loginMode_both));
        deviceSettings.loginMode = LoginMethod.valueOf(loginMode);

        deviceSettings.astroHost = ini.getValue("CONNECTION", "AstroHost", "");
        deviceSettings.profileKey = ini.getValue("CONNECTION", "ProfileKey", "");

        String blsaPortString = ini.getValue("CONNECTION","BlsaPort", "9831");
        deviceSettings.blsaPort = Integer.parseInt(blsaPortString);

        deviceSettings.aimInstance = ini.getValue("CONNECTION", "AimInstance", "");
        deviceSettings.sslAstro = Boolean.parseBoolean(ini.getValue("CONNECTION","SSLAstro", "false"));

        String acceptAnyCertificateAstro = ini.getValue("CONNECTION","SSLAcceptAnyCertificateAstro", "0");
        int acceptAnyAstro = Integer.parseInt(acceptAnyCertificateAstro);
        // Values above 1 are clamped, so a stored 2 or 5 both read as 1; zero and negative values
        // pass through unchanged.
        deviceSettings.sslAcceptAnyCertificateAstro = (acceptAnyAstro > 1 ? 1 : acceptAnyAstro);

        deviceSettings.profile.clientId = ini.getValue("OPENID", "OpenIdClientId", "");
        deviceSettings.profile.discoveryUri = ini.getValue("OPENID", "OpenIdDiscoveryUri", "");
        deviceSettings.profile.redirectUri = ini.getValue("OPENID", "OpenIdRedirectUri", "");
        deviceSettings.profile.endSessionRedirectUri = ini.getValue("OPENID", "OpenIdEndSessionRedirectUri", "");
        deviceSettings.profile.authorizationScope = ini.getValue("OPENID", "OpenIdAuthorizationScope", "");

        // payload keeps the source DefaultSystem so callers can recover its path, and index
        // carries the stored kind.
        deviceSettings.payload = system;
        deviceSettings.index = system.kind;

        return deviceSettings;
    }

    /**
     * Builds the whole file in one String.format call, so each key/value pair in the argument list
     * needs its own %s=%s slot in format. The key order matches what readSystemSettings reads.
     * Ints are written as decimal, booleans as true or false (which Boolean.parseBoolean reads
     * back), and enums as their toString text.
     */
    public final String saveAstroSettings(AstroSystemSettings settings)
    {
        // For a name such as Depot, the file is Depot.astro under astroStore.systemDir.
        String fileName = settings.name + ".astro";
        String filePath = astroStore.systemDir + File.separator + fileName;
        // Fourteen CONNECTION pairs and five OPENID pairs; the last line has no trailing CRLF.
        String format = "[%s]\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n[%s]\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s";
        String content = String.format(format,
                "CONNECTION", "SystemName", settings.name,
                "ConnectionMode", settings.connectionType,
                "HttpsUrl", settings.host,
                "ServerName", settings.serverName,
                "PortNumber", settings.port,
                "SSL", settings.ssl,
                "SSLAcceptAnyCertificate", settings.sslAcceptAnyCertificate,
                "LoginMode", settings.loginMode,
                "AstroHost", settings.astroHost,
                "ProfileKey", settings.profileKey,
                "BlsaPort", settings.blsaPort,
                "AimInstance", settings.aimInstance,
                "SSLAstro", settings.sslAstro,
                "SSLAcceptAnyCertificateAstro", settings.sslAcceptAnyCertificateAstro,
                "OPENID", "OpenIdClientId", settings.profile.clientId,
                "OpenIdDiscoveryUri", settings.profile.discoveryUri,
                "OpenIdRedirectUri", settings.profile.redirectUri,
                "OpenIdEndSessionRedirectUri", settings.profile.endSessionRedirectUri,
                "OpenIdAuthorizationScope", settings.profile.authorizationScope);

        // Always saved with kind 1, regardless of settings.index.
        DefaultSystem system = new DefaultSystem(filePath, content, fileName, 1);
        astroStore.saveSystemFile(system);

        // The returned full path is the key that findSettings and updateAstroSettings expect.
        return filePath;
    }

    /**
     * Scans every file in astroStore without breaking out, so when two entries share a path the
     * last one wins, and it returns null when none matches. Each match is parsed, so a malformed
     * file can make this throw.
     */
    @Override
    public final AstroSystemSettings findSettings(String path)
    {
        ArrayList<DefaultSystem> systems = astroStore.listSystemFiles();
        AstroSystemSettings foundSettings = null;

        for(DefaultSystem system : systems)
        {
            if(system.path.equals(path))
            {
                foundSettings = this.readSystemSettings(system);
            }
        }

        return foundSettings;
    }

    /**
     * Writes nothing when all fifteen compared fields equal deviceSettings; any difference
     * rewrites the whole file from deviceSettings. A failure anywhere, from parsing the old file
     * to saving the new one, is logged and shown as a long toast rather than propagated.
     */
    public final void updateAstroSettings(String path, AstroSystemSettings deviceSettings)
    {
        DefaultSystem system = astroStore.readSystemFile(path);

        try {
            AstroSystemSettings previousSettings = readSystemSettings(system);
            // The previous strings come from getValue and are never null. A null string in
            // deviceSettings therefore counts as a change, then makes Properties.setProperty throw
            // NullPointerException, which the catch below handles.
            if (!(previousSettings.name.equals(deviceSettings.name) &&
                    previousSettings.connectionType == deviceSettings.connectionType &&
                    previousSettings.host.equals(deviceSettings.host) &&
                    previousSettings.serverName.equals(deviceSettings.serverName) &&
                    previousSettings.port == deviceSettings.port &&
                    previousSettings.ssl == deviceSettings.ssl &&
                    previousSettings.sslAcceptAnyCertificate == deviceSettings.sslAcceptAnyCertificate &&
                    previousSettings.loginMode == deviceSettings.loginMode &&
                    previousSettings.astroHost.equals(deviceSettings.astroHost) &&
                    previousSettings.profileKey.equals(deviceSettings.profileKey) &&
                    previousSettings.blsaPort == deviceSettings.blsaPort &&
                    previousSettings.aimInstance.equals(deviceSettings.aimInstance) &&
                    previousSettings.sslAstro == deviceSettings.sslAstro &&
                    previousSettings.sslAcceptAnyCertificateAstro == deviceSettings.sslAcceptAnyCertificateAstro &&
                    previousSettings.profile.equals(deviceSettings.profile))) {
                HashMap<String, Properties> propertySet = new HashMap<String, Properties>();
                Properties properties;
                // Each key goes into properties and its name into the matching order list.
                // formatSection writes keys in list order and returns an empty section when the
                // two sizes differ, so any added key needs both steps.
                ArrayList<String> sortOrder;
                ArrayList<String> openIdSortOrder;

                /************************ Connection Settings Section ************************/
                sortOrder = new ArrayList<String>();
                properties = new Properties();

                properties.setProperty("SystemName", deviceSettings.name);
                sortOrder.add("SystemName");

                properties.setProperty("ConnectionMode", deviceSettings.connectionType.toString());
                sortOrder.add("ConnectionMode");

                properties.setProperty("HttpsUrl", deviceSettings.host);
                sortOrder.add("HttpsUrl");

                properties.setProperty("ServerName", deviceSettings.serverName);
                sortOrder.add("ServerName");

                properties.setProperty("PortNumber", String.valueOf(deviceSettings.port));
                sortOrder.add("PortNumber");

                properties.setProperty("SSL", String.valueOf(deviceSettings.ssl));
                sortOrder.add("SSL");

                properties.setProperty("SSLAcceptAnyCertificate", String.valueOf(deviceSettings.sslAcceptAnyCertificate));
                sortOrder.add("SSLAcceptAnyCertificate");

                properties.setProperty("LoginMode", deviceSettings.loginMode.toString());
                sortOrder.add("LoginMode");

                properties.setProperty("AstroHost", deviceSettings.astroHost);
                sortOrder.add("AstroHost");

                properties.setProperty("ProfileKey", deviceSettings.profileKey);
                sortOrder.add("ProfileKey");

                properties.setProperty("BlsaPort", String.valueOf(deviceSettings.blsaPort));
                sortOrder.add("BlsaPort");

                properties.setProperty("AimInstance", deviceSettings.aimInstance);
                sortOrder.add("AimInstance");

                properties.setProperty("SSLAstro", String.valueOf(deviceSettings.sslAstro));
                sortOrder.add("SSLAstro");

                properties.setProperty("SSLAcceptAnyCertificateAstro", String.valueOf(deviceSettings.sslAcceptAnyCertificateAstro));
                sortOrder.add("SSLAcceptAnyCertificateAstro");

                propertySet.put("CONNECTION", properties);
                /*****************************************************************************/

                /************************ OpenId Settings Section ****************************/
                openIdSortOrder = new ArrayList<String>();
                properties = new Properties();

                properties.setProperty("OpenIdClientId", deviceSettings.profile.clientId);
                openIdSortOrder.add("OpenIdClientId");

                properties.setProperty("OpenIdDiscoveryUri", deviceSettings.profile.discoveryUri);
                openIdSortOrder.add("OpenIdDiscoveryUri");

                properties.setProperty("OpenIdRedirectUri", deviceSettings.profile.redirectUri);
                openIdSortOrder.add("OpenIdRedirectUri");

                properties.setProperty("OpenIdEndSessionRedirectUri", deviceSettings.profile.endSessionRedirectUri);
                openIdSortOrder.add("OpenIdEndSessionRedirectUri");

                properties.setProperty("OpenIdAuthorizationScope", deviceSettings.profile.authorizationScope);
                openIdSortOrder.add("OpenIdAuthorizationScope");

                propertySet.put("OPENID", properties);
                /*****************************************************************************/

                String fullPath = system.path;
                String fileName = system.fileName;

                // CONNECTION is written first and OPENID appended, giving the same layout that
                // saveAstroSettings produces.
                String content = IniFile.formatSection("CONNECTION", sortOrder, propertySet);
                content += IniFile.formatSection("OPENID", openIdSortOrder, propertySet);

                // The old file is removed first, and the new one is saved under the same path and
                // file name, so later lookups by that path find the rewritten file.
                SystemSettingsManager.deleteFile(system.path);
                // kind comes from deviceSettings.index, which readSystemSettings filled from the
                // stored kind.
                DefaultSystem newSystem = new DefaultSystem(fullPath, content, fileName, deviceSettings.index);
                astroStore.saveSystemFile(newSystem);
            }
        } catch(Exception ee)
        {
            // Any exception ends the update here: it is logged, and the user sees a long toast.
            FileLog.errorWithException("X2 Astro", "Failed to update system settings.", ee);
            Toast.makeText(context, context.getString(R.string.error_saving_settings), Toast.LENGTH_LONG).show();
        }
    }
}
