/*
 * Manages system connection definitions stored as INI-style text files through a
 * SystemSettingsManager. readSystemSettings turns one stored file into a DeviceConfig, using
 * fallbacks for unparsable connection and login modes. writeSystemFile creates a new file, and
 * updateSettings rewrites an existing one only when a field differs. loadAllSettings reads every
 * file and rewrites any whose SSLAcceptAnyCertificate is 2 with the value 1 before returning. The
 * constructor can seed a default Astro file when the store lists no systems, and subclasses
 * override the reader, which loadAllSettings and findSettings then call.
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

public class SystemSettingsAdapter
{
    public final Context context;
    /**
     * Built with kind 1; all listing, reading and saving in this class go through it.
     */
    public final SystemSettingsManager store;

    public SystemSettingsAdapter(Context context, boolean addDefault)
    {
        this.context = context;
        this.store = new SystemSettingsManager(this.context, 1);

        // A default file is written only when addDefault is set and no systems exist: name Astro,
        // kind 1, empty server, port 4502, no SSL, certificate flag 0, LoginMethod.Both.
        if(addDefault)
        {
            ArrayList<DefaultSystem> systems = this.store.listSystemFiles();
            if(systems.size() == 0)
            {
                writeSystemFile("Astro", 1, "", 4502, false, 0, LoginMethod.Both, new ProfileInfo());
            }
        }
    }

    public final ArrayList<DeviceConfig> loadAllSettings()
    {
        ArrayList<DeviceConfig> systemSettings = new ArrayList<DeviceConfig>();

        ArrayList<DefaultSystem> systems = store.listSystemFiles();

        for(DefaultSystem system : systems)
        {
            DeviceConfig settings = readSystemSettings(system);
            // A stored 2 is migrated to 1 both in memory and on disk. The file on disk still holds
            // 2, so updateSettings sees a change and rewrites it, passing the other fields as they
            // were read.
            if(settings.sslAcceptAnyCertificate == 2)
            {
                settings.sslAcceptAnyCertificate = 1;
                // payload is the DefaultSystem that readSystemSettings attached; its path locates
                // the file to rewrite.
                DefaultSystem payload = (DefaultSystem)settings.payload;
                if(payload != null)
                    updateSettings(payload.path, settings.index, settings.name, settings.connectionType, settings.host, settings.serverName, settings.port, settings.ssl, 1, settings.loginMode, settings.profile);
            }
            systemSettings.add(settings);
        }

        return systemSettings;
    }

    /**
     * Scans all files without breaking out, so the last entry with a matching path wins; returns
     * null when none matches.
     */
    public DeviceConfig findSettings(String path)
    {
        ArrayList<DefaultSystem> systems = store.listSystemFiles();
        DeviceConfig foundSettings = null;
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
     * Parses the content as INI text. Null content yields an empty IniFile, so every field takes
     * its default.
     */
    public DeviceConfig readSystemSettings(DefaultSystem system)
    {
        String content = system.content;
        DeviceConfig deviceSettings = new DeviceConfig();
        IniFile ini = new IniFile(content);

        deviceSettings.name = ini.getValue("CONNECTION", "SystemName", "");

        try {
            String conValue = ini.getValue("CONNECTION", "ConnectionMode", context.getString(R.string.connectionMode_tcpIp));
            // An unknown name makes valueOf throw; the catch logs it and uses TcpIp instead.
            deviceSettings.connectionType = Protocol.valueOf(conValue);
        } catch(Exception ee)
        {
            FileLog.error("ApplicationSystemSettings", "ConnectionMode could not be parsed, changing connectionMode to 'TcpIp'");
            deviceSettings.connectionType = Protocol.TcpIp;
        }

        // The URL passed to writeSystemFile is stored under ServerName and lands in serverName;
        // HttpsUrl feeds host.
        deviceSettings.host = ini.getValue("CONNECTION", "HttpsUrl", "");
        deviceSettings.serverName = ini.getValue("CONNECTION", "ServerName", "");

        // A missing PortNumber gives 0. A non-numeric value throws NumberFormatException to the
        // caller, since this line is outside any try.
        String portString = ini.getValue("CONNECTION", "PortNumber", "0");
        deviceSettings.port = Integer.parseInt(portString);
        deviceSettings.ssl = Boolean.parseBoolean(ini.getValue("CONNECTION","SSL", "false"));
        String acceptAnyCertificate = ini.getValue("CONNECTION","SSLAcceptAnyCertificate", "0");
        deviceSettings.sslAcceptAnyCertificate = Integer.parseInt(acceptAnyCertificate);

        try {
            // A missing key defaults to the loginMode_user_password resource, yet a value that
            // valueOf rejects falls back to Both.
            String loginMode = ini.getValue("CONNECTION","LoginMode", context.getString(R.string.loginMode_user_password));
            deviceSettings.loginMode = LoginMethod.valueOf(loginMode);
        } catch(Exception ee)
        {
            FileLog.error("ApplicationSystemSettings", "LoginMode could not be parsed, changing loginMode to 'Both'");
            deviceSettings.loginMode = LoginMethod.Both;
        }

        deviceSettings.profile.clientId = ini.getValue("OPENID", "OpenIdClientId", "");
        deviceSettings.profile.discoveryUri = ini.getValue("OPENID", "OpenIdDiscoveryUri", "");
        deviceSettings.profile.redirectUri = ini.getValue("OPENID", "OpenIdRedirectUri", "");
        deviceSettings.profile.endSessionRedirectUri = ini.getValue("OPENID", "OpenIdEndSessionRedirectUri", "");
        deviceSettings.profile.authorizationScope = ini.getValue("OPENID", "OpenIdAuthorizationScope", "");

        deviceSettings.payload = system;
        deviceSettings.index = system.kind;

        return deviceSettings;
    }

    /**
     * Always writes ConnectionMode TcpIp and an empty HttpsUrl, and stores the url argument under
     * ServerName. For example, the constructor's call saves Astro.astro under store.systemDir and
     * returns that full path.
     */
    public final String writeSystemFile(String systemName, int kind, String url, int port, boolean useSSL, int allowAnyCert, LoginMethod loginMode, ProfileInfo profile)
    {
        Protocol connectionMode = Protocol.TcpIp;

        // kind 1 is an Astro system, anything else an AWC system
        String extension = (kind == 1 ? ".astro" : ".awc");
        String fileName = systemName.concat(extension);
        String filePath = store.systemDir + File.separator + fileName;

        // Eight CONNECTION pairs and five OPENID pairs, in the same order as the argument list
        // below.
        String format = "[%s]\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n[%s]\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s";
        String content = String.format(format,
                "CONNECTION", "SystemName", systemName,
                "ConnectionMode", connectionMode,
                "HttpsUrl", "",
                "ServerName", url,
                "PortNumber", port,
                "SSL", useSSL,
                "SSLAcceptAnyCertificate", allowAnyCert,
                "LoginMode", loginMode,
                "OPENID", "OpenIdClientId", profile.clientId,
                "OpenIdDiscoveryUri", profile.discoveryUri,
                "OpenIdRedirectUri", profile.redirectUri,
                "OpenIdEndSessionRedirectUri", profile.endSessionRedirectUri,
                "OpenIdAuthorizationScope", profile.authorizationScope);

        DefaultSystem system = new DefaultSystem(filePath, content, fileName, kind);
        store.saveSystemFile(system);

        return filePath;
    }

    /**
     * Returns early when all nine compared fields match the stored file. Otherwise it rebuilds
     * both sections from the arguments and replaces the file; serverUrl is compared with, and
     * written as, HttpsUrl.
     */
    public final void updateSettings(String path, int kind, String systemName, Protocol connectionMode, String serverUrl, String serverName, int port, boolean useSSL, int allowAnyCert, LoginMethod loginMode, ProfileInfo profile) {
        DefaultSystem system;

        system = store.readSystemFile(path);
        try {
            DeviceConfig previousSettings = this.readSystemSettings(system);
            if (previousSettings.name.equals(systemName) &&
                    previousSettings.connectionType == connectionMode &&
                    previousSettings.host.equals(serverUrl) &&
                    previousSettings.serverName.equals(serverName) &&
                    previousSettings.port == port &&
                    previousSettings.ssl == useSSL &&
                    previousSettings.sslAcceptAnyCertificate == allowAnyCert &&
                    previousSettings.loginMode == loginMode &&
                    previousSettings.profile.equals(profile)) {
                //No change
                return;
            }

            HashMap<String, Properties> propertySet = new HashMap<String, Properties>();
            Properties properties;
            ArrayList<String> sortOrder;
            // Each key goes into properties and its name into the matching order list.
            // formatSection returns an empty section when the two sizes differ, so any added key
            // needs both steps.
            ArrayList<String> openIdSortOrder;

            /************************ Connection Settings Section ************************/
            sortOrder = new ArrayList<String>();
            properties = new Properties();

            properties.setProperty("SystemName", systemName);
            sortOrder.add("SystemName");

            properties.setProperty("ConnectionMode", connectionMode.toString());
            sortOrder.add("ConnectionMode");

            properties.setProperty("HttpsUrl", serverUrl);
            sortOrder.add("HttpsUrl");

            properties.setProperty("ServerName", serverName);
            sortOrder.add("ServerName");

            properties.setProperty("PortNumber",String.valueOf(port));
            sortOrder.add("PortNumber");

            properties.setProperty("SSL", String.valueOf(useSSL));
            sortOrder.add("SSL");

            properties.setProperty("SSLAcceptAnyCertificate", String.valueOf(allowAnyCert));
            sortOrder.add("SSLAcceptAnyCertificate");

            properties.setProperty("LoginMode", loginMode.toString());
            sortOrder.add("LoginMode");

            propertySet.put("CONNECTION", properties);
            /*****************************************************************************/

            /************************ OpenId Settings Section ****************************/
            openIdSortOrder = new ArrayList<String>();
            properties = new Properties();

            properties.setProperty("OpenIdClientId", profile.clientId);
            openIdSortOrder.add("OpenIdClientId");

            properties.setProperty("OpenIdDiscoveryUri", profile.discoveryUri);
            openIdSortOrder.add("OpenIdDiscoveryUri");

            properties.setProperty("OpenIdRedirectUri", profile.redirectUri);
            openIdSortOrder.add("OpenIdRedirectUri");

            properties.setProperty("OpenIdEndSessionRedirectUri", profile.endSessionRedirectUri);
            openIdSortOrder.add("OpenIdEndSessionRedirectUri");

            properties.setProperty("OpenIdAuthorizationScope", profile.authorizationScope);
            openIdSortOrder.add("OpenIdAuthorizationScope");

            propertySet.put("OPENID", properties);
            /*****************************************************************************/

            String fullPath = system.path;
            String fileName = system.fileName;

            // CONNECTION first, then OPENID, matching the layout writeSystemFile produces.
            String content  = IniFile.formatSection("CONNECTION", sortOrder, propertySet);
                    content += IniFile.formatSection("OPENID", openIdSortOrder, propertySet);

            // The old file is deleted, then the new content is saved under the same path and file
            // name, so lookups by that path still find it.
            SystemSettingsManager.deleteFile(system.path);
            // kind is stored as given, so a caller can change it here.
            DefaultSystem newSystem = new DefaultSystem(fullPath, content, fileName, kind);
            store.saveSystemFile(newSystem);
        } catch(Exception ee)
        {
            // Any failure, including a null argument string rejected by Properties.setProperty, is
            // logged and shown as a long toast.
            FileLog.errorWithException("SysSettingsAdapter", "Failed to update system settings.", ee);
            Toast.makeText(context, context.getString(R.string.error_saving_settings), Toast.LENGTH_LONG).show();
        }
    }
}
