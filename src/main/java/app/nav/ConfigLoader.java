/*
 * Holds the menu entries, action bar and owning activity shared with BaseMenuActivity, and turns
 * prefixed Bundle properties into a stored AstroSystemSettings. loadConfig reads each property
 * under prefix plus name and maps the text codes for login mode, connection type and certificate
 * modes to enum values or 1/2 codes. It then finds the entry whose name equals ConnectionName. If
 * that entry carries a SystemEntry with stored settings, changed fields are copied over and saved
 * under its path; otherwise a new system is built and saved. The remaining setters forward to the
 * action bar or refresh the activity's options menu.
 */
package app.nav;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.LoginMethod;
import app.model.Protocol;
import app.settings2.AstroSettingsAdapter;
import app.settings2.AstroSystemSettings;
import app.settings2.DeviceConfig;
import app.settings2.ProfileInfo;
import app.settings2.SystemEntry;
import app.ui.ViewHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class ConfigLoader {
    /**
     * Set by BaseMenuActivity.onCreate from getActionBar. The setters below use it as an
     * ActionBar, while loadConfig passes it to AstroSettingsAdapter as a Context.
     */
    public Object actionBar;
    /**
     * The owning BaseMenuActivity. Menu selections are dispatched through it, and setMenuVisible
     * invalidates its options menu.
     */
    public Object activity;
    /**
     * BaseMenuActivity reads these as MenuEntry by index, whereas loadConfig iterates them as
     * DeviceConfig to look up a connection by name.
     */
    public ArrayList entries;
    /**
     * Used as the tag for every FileLog call here; NavigationListener reads the same field as a
     * SettingsLoader.
     */
    public Object logTag;

    public ConfigLoader() {
        super();
    }

    /**
     * Appends at the end, so the new entry's index, and with it its menu item id, equals the
     * list's previous size. The menu shows it only after it is rebuilt.
     */
    public final void addEntry(MenuEntry entry) {
        this.entries.add(entry);
    }

    /**
     * Screen tracking hook. The app has no analytics service, so nothing is recorded.
     */
    public final void trackScreen(String screenName) {
    }

    /**
     * prefix must be non-null because prefixedKey calls concat on it. Missing keys read as null
     * strings, 0 ints and false booleans, and those values flow into the settings unchanged.
     */
    public final void loadConfig(String prefix, Bundle bundle) {
        FileLog.debug((String) this.logTag, "Start reading configuration properties for prefix: ".concat(prefix));
        String connectionName = bundle.getString(this.prefixedKey(prefix, "ConnectionName"));
        String loginModeKey = this.prefixedKey(prefix, "X2LoginMode");
        // Login mode defaults to Both and stays Both for blank text and for anything other than
        // 0/UserPassword or 1/OpenId, matched case-insensitively. For example, "openid" gives
        // OpenId, while "2" keeps Both.
        LoginMethod loginMethod = LoginMethod.Both;
        String loginMode = bundle.getString(loginModeKey);
        FileLog.debug((String) this.logTag, "loginModeAsString: " + loginMode);
        if (!XmlUtils.isBlank(loginMode)) {
            if (!loginMode.equalsIgnoreCase("0") && !loginMode.equalsIgnoreCase("UserPassword")) {
                if ((!loginMode.equalsIgnoreCase("1")) && (!loginMode.equalsIgnoreCase("OpenId"))) {
                    if (!loginMode.equalsIgnoreCase("2")) {
                        loginMode.equalsIgnoreCase("Both");
                    }
                } else {
                    loginMethod = LoginMethod.OpenId;
                }
            } else {
                loginMethod = LoginMethod.UserPassword;
            }
        }
        String connectionModeKey = this.prefixedKey(prefix, "X2ConnectionMode");
        // Only the text Https, in any case, selects Https; blank, TcpIp or any other value leaves
        // TcpIp.
        Protocol protocol = Protocol.TcpIp;
        String connectionMode = bundle.getString(connectionModeKey);
        FileLog.debug((String) this.logTag, "connectionModeAsString: " + connectionMode);
        if (!XmlUtils.isBlank(connectionMode) && !connectionMode.equalsIgnoreCase("TcpIp") && connectionMode.equalsIgnoreCase("Https")) {
            protocol = Protocol.Https;
        }
        String httpsUrl = bundle.getString(this.prefixedKey(prefix, "X2ServerHttpsUrl"));
        String serverHost = bundle.getString(this.prefixedKey(prefix, "X2ServerHost"));
        int serverPort = bundle.getInt(this.prefixedKey(prefix, "X2ServerPort"));
        boolean ssl = bundle.getBoolean(this.prefixedKey(prefix, "X2SSL"));
        String sslModeX2 = bundle.getString(this.prefixedKey(prefix, "X2SSLMode"));
        FileLog.debug((String) this.logTag, "sslModeX2AsString: " + sslModeX2);
        // The X2 certificate mode becomes code 2 for "1" or "Accept any, show warning" and code 1
        // for everything else, including blank, "0" and "Accept only CA".
        int sslMode;
        if (!XmlUtils.isBlank(sslModeX2)) {
            if (!sslModeX2.equalsIgnoreCase("0")) {
                sslModeX2.equalsIgnoreCase("Accept only CA");
            }
            if (sslModeX2.equalsIgnoreCase("1") || sslModeX2.equalsIgnoreCase("Accept any, show warning")) {
                sslMode = 2;
            } else {
                sslMode = 1;
            }
        } else {
            sslMode = 1;
        }
        String astroHost = bundle.getString(this.prefixedKey(prefix, "AstroServerHost"));
        int astroPort = bundle.getInt(this.prefixedKey(prefix, "AstroServerPort"));
        String profileKey = bundle.getString(this.prefixedKey(prefix, "AstroProfileKey"));
        boolean astroSsl = bundle.getBoolean(this.prefixedKey(prefix, "AstroSSL"));
        String sslModeAstro = bundle.getString(this.prefixedKey(prefix, "AstroSSLMode"));
        FileLog.debug((String) this.logTag, "sslModeAstroAsString: " + sslModeAstro);
        int astroSslMode;
        if (!XmlUtils.isBlank(sslModeAstro)) {
            if (!sslModeAstro.equalsIgnoreCase("0")) {
                sslModeAstro.equalsIgnoreCase("Accept only CA");
            }
            // Same mapping as the X2 mode, except that the long form accepted for code 2 here is
            // "Accept any". "Accept any, show warning" therefore gives 1 for Astro.
            if (sslModeAstro.equalsIgnoreCase("1") || sslModeAstro.equalsIgnoreCase("Accept any")) {
                astroSslMode = 2;
            } else {
                astroSslMode = 1;
            }
        } else {
            astroSslMode = 1;
        }
        String clientId = bundle.getString(this.prefixedKey(prefix, "OpenIdClientId"));
        String discoveryUri = bundle.getString(this.prefixedKey(prefix, "OpenIdDiscoveryUri"));
        String redirectUri = bundle.getString(this.prefixedKey(prefix, "OpenIdRedirectUri"));
        String endSessionRedirectUri = bundle.getString(this.prefixedKey(prefix, "OpenIdEndSessionRedirectUri"));
        String authScope = bundle.getString(this.prefixedKey(prefix, "OpenIdAuthScope"));
        FileLog.debug((String) this.logTag, "Finished reading configuration properties for prefix: ".concat(prefix));
        // Takes the first entry whose name equals ConnectionName. With no match, or a null list,
        // config stays null and a new system is created below.
        DeviceConfig config = null;
        if (this.entries != null) {
            Iterator iterator = this.entries.iterator();
            while (iterator.hasNext()) {
                DeviceConfig candidate = (DeviceConfig) iterator.next();
                if (candidate.name.equals(connectionName)) {
                    config = candidate;
                    break;
                }
            }
        }
        Object payload;
        SystemEntry systemEntry;
        AstroSystemSettings settings;
        // settings stays null when nothing matched, when the payload is not a SystemEntry, or when
        // findSettings returns null; each of these cases leads to creating a new system.
        if ((config != null) && ((payload = config.payload) instanceof SystemEntry)) {
            systemEntry = (SystemEntry) payload;
            settings = new AstroSettingsAdapter((Context) this.actionBar).findSettings(systemEntry.path);
        } else {
            systemEntry = null;
            settings = null;
        }
        if (settings != null) {
            FileLog.debug((String) this.logTag, "System " + settings.name + " exists, comparing values to see if an update is needed");
            // Set to 1 by any field that differs. If it is still 0 and the scope is unchanged, the
            // method returns without writing.
            int changed = 0;
            if (loginMethod != settings.loginMode) {
                settings.loginMode = loginMethod;
                changed = 1;
            }
            if (protocol != settings.connectionType) {
                settings.connectionType = protocol;
                changed = 1;
            }
            if (!Objects.equals(httpsUrl, settings.host)) {
                settings.host = httpsUrl;
                changed = 1;
            }
            if (!Objects.equals(serverHost, settings.serverName)) {
                settings.serverName = serverHost;
                changed = 1;
            }
            if (serverPort != settings.port) {
                settings.port = serverPort;
                changed = 1;
            }
            if (ssl != settings.ssl) {
                settings.ssl = ssl;
                changed = 1;
            }
            // The 1 or 2 code is compared and stored in the form that ViewHelpers.decrementChecked
            // returns, the same call used when creating a new system.
            if (ViewHelpers.decrementChecked(sslMode) != settings.sslAcceptAnyCertificate) {
                settings.sslAcceptAnyCertificate = ViewHelpers.decrementChecked(sslMode);
                changed = 1;
            }
            if (!Objects.equals(astroHost, settings.astroHost)) {
                settings.astroHost = astroHost;
                changed = 1;
            }
            if (astroPort != settings.blsaPort) {
                settings.blsaPort = astroPort;
                changed = 1;
            }
            if (!Objects.equals(profileKey, settings.profileKey)) {
                settings.profileKey = profileKey;
                changed = 1;
            }
            if (astroSsl != settings.sslAstro) {
                settings.sslAstro = astroSsl;
                changed = 1;
            }
            if (ViewHelpers.decrementChecked(astroSslMode) != settings.sslAcceptAnyCertificateAstro) {
                int acceptAny = ViewHelpers.decrementChecked(astroSslMode);
                // Unlike the X2 value, the Astro value is capped at 1 before storing, both here
                // and in the create branch.
                if (acceptAny > 1) {
                    acceptAny = 1;
                }
                settings.sslAcceptAnyCertificateAstro = acceptAny;
                changed = 1;
            }
            // A missing profile is created first so the OpenID comparisons below can dereference
            // it. The new empty profile alone does not count as a change.
            if (settings.profile == null) {
                settings.profile = new ProfileInfo();
            }
            // The OpenID values are stored as client id to clientId, discovery URI to discoveryUri,
            // redirect URI to redirectUri, end-session URI to endSessionRedirectUri and scope to authorizationScope.
            if (!Objects.equals(clientId, settings.profile.clientId)) {
                settings.profile.clientId = clientId;
                changed = 1;
            }
            if (!Objects.equals(discoveryUri, settings.profile.discoveryUri)) {
                settings.profile.discoveryUri = discoveryUri;
                changed = 1;
            }
            if (!Objects.equals(redirectUri, settings.profile.redirectUri)) {
                settings.profile.redirectUri = redirectUri;
                changed = 1;
            }
            if (!Objects.equals(endSessionRedirectUri, settings.profile.endSessionRedirectUri)) {
                settings.profile.endSessionRedirectUri = endSessionRedirectUri;
                changed = 1;
            }
            // The scope check also decides whether to save. A different scope is written and falls
            // through to the save without touching changed, while a matching scope returns early
            // only when nothing else changed.
            if (!Objects.equals(authScope, settings.profile.authorizationScope)) {
                settings.profile.authorizationScope = authScope;
            } else {
                if (changed == 0) {
                    FileLog.debug((String) this.logTag, "System " + settings.name + " has not changed");
                    return;
                }
            }
            FileLog.debug((String) this.logTag, "System " + settings.name + " has changed, applying changes");
            // Saved under the matched entry's path.
            new AstroSettingsAdapter((Context) this.actionBar).updateAstroSettings(systemEntry.path, settings);
        } else {
            FileLog.debug((String) this.logTag, "System does not exist yet, new system will be created");
            // Every parsed value is copied into a fresh settings object named after
            // ConnectionName, so a missing ConnectionName yields a system whose name is null.
            AstroSystemSettings newSettings = new AstroSystemSettings();
            newSettings.name = connectionName;
            newSettings.loginMode = loginMethod;
            newSettings.connectionType = protocol;
            newSettings.profile = new ProfileInfo();
            newSettings.host = httpsUrl;
            newSettings.serverName = serverHost;
            newSettings.port = serverPort;
            newSettings.ssl = ssl;
            newSettings.sslAcceptAnyCertificate = ViewHelpers.decrementChecked(sslMode);
            newSettings.astroHost = astroHost;
            newSettings.blsaPort = astroPort;
            newSettings.profileKey = profileKey;
            newSettings.aimInstance = "";
            newSettings.sslAstro = astroSsl;
            newSettings.sslAcceptAnyCertificateAstro = ViewHelpers.decrementChecked(astroSslMode);
            if (newSettings.sslAcceptAnyCertificateAstro > 1) {
                newSettings.sslAcceptAnyCertificateAstro = 1;
            }
            newSettings.profile.clientId = clientId;
            newSettings.profile.discoveryUri = discoveryUri;
            newSettings.profile.redirectUri = redirectUri;
            newSettings.profile.endSessionRedirectUri = endSessionRedirectUri;
            newSettings.profile.authorizationScope = authScope;
            FileLog.debug((String) this.logTag, "System properties applied, creating new system...");
            new AstroSettingsAdapter((Context) this.actionBar).saveAstroSettings(newSettings);
            FileLog.debug((String) this.logTag, "New System created");
        }
    }

    /**
     * Builds a Bundle key by plain concatenation and logs it first; for example, prefix "A." and
     * name "X2ServerPort" give "A.X2ServerPort".
     */
    public final String prefixedKey(String prefix, String name) {
        FileLog.debug((String) this.logTag, "Getting property: " + prefix + name);
        return prefix.concat(name);
    }

    public final void setShowTitle(boolean show) {
        ((ActionBar) this.actionBar).setDisplayShowTitleEnabled(show);
    }

    /**
     * true selects list navigation, whose selections go to an ActionBar.OnNavigationListener;
     * false restores standard navigation.
     */
    public final void setListNavigation(boolean list) {
        ((ActionBar) this.actionBar).setNavigationMode(list ? ActionBar.NAVIGATION_MODE_LIST : ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public final void setTitle(String title) {
        ((ActionBar) this.actionBar).setTitle(title);
    }

    /**
     * Shows the app icon in the action bar, as while the session shows an error.
     */
    public final void setCloseVisible(boolean visible) {
        ((ActionBar) this.actionBar).setDisplayShowHomeEnabled(visible);
    }

    /**
     * The options menu is rebuilt from entries, which are emptied when it is hidden.
     */
    public final void setMenuVisible(boolean visible) {
        // Clearing before invalidateOptionsMenu leaves the rebuilt menu with no items. Showing the
        // menu again rebuilds it from whatever addEntry has added since.
        if (!visible) {
            this.entries.clear();
        }
        ((Activity) this.activity).invalidateOptionsMenu();
    }
}
