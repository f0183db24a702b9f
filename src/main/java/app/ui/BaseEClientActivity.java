/*
 * Runs the client screen as an Android activity. onCreate reads the device, shortcut, terminal,
 * scanner, Astro and auto-update settings, builds connection parameters and terminal info, hands
 * them to the ClientLayout and then starts the layout's connection task on a new thread. When the
 * login mode is OpenId, onCreate also sets up an AppAuth AuthorizationService, and
 * refreshSessionIfNeeded, onPause and sendRefreshToken keep the tokens current through it. Key
 * events pass through dispatchKeyEvent, which throttles them, turns the meta state and character
 * into shortcut text and looks it up in the function key mappings parsed at creation.
 * setCurrentScreen forwards a screen's items to the subclass through setScreenItems only when they
 * differ from the previous screen.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.consafelogistics.x2client.R;

import e.client.AvailableShortcutsActivity;
import e.client.view.ClientLayout;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;

import app.nav.BaseMenuActivity;
import app.layout.ClientActivityHost;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.update.UpdateListener;
import app.update.AutoUpdateUtil;
import app.log.FileLog;
import app.drawable.FormUtils;
import app.model.ActionItem;
import app.model.DataItem;
import app.model.LoginMethod;
import app.model.MetaKeyResolver;
import app.model.Protocol;
import app.settings2.AstroSettingsAdapter;
import app.settings2.AstroSystemSettings;
import app.settings2.ShortcutConfig;
import app.settings2.DeviceAppearanceSettings;
import app.settings2.DeviceAutoUpdateSettings;
import app.settings2.DeviceConfig;
import app.settings2.FunctionKeyEntry;
import app.settings2.ValtalorScannerSettings;
import app.settings2.ShortcutSettings;
import app.settings2.SystemEntry;
import app.settings2.TerminalSettings;
import app.util.AuthStateStore;
import app.util.CustomConnectionBuilder;
import app.util.DateFormats;
import app.util.OpenIdConfig;
import app.util.TokenPair;
import app.grid.SessionItem;
import app.text.LoopTimer;
import app.login.LoginInfo;
import app.ui.buttons.ButtonBarListener;
import app.client.handlers.ClientLayoutTask;
import https.RequestParams;
import https.TerminalInfo;

public abstract class BaseEClientActivity extends BaseMenuActivity implements ClientActivityHost, UpdateListener {
   public static boolean verboseLogging;
   public static boolean busyCancelled;
   public int orientation;
   public ClientLayout clientLayout;
   public ProgressDialog loadingDialog;
   public LoopTimer refreshTimer;
   public Handler mainHandler;
   public DialogRunnable startupRunnable;
   public DeviceConfig systemInfo;
   /**
    * Built in onCreate from device_functionkeys.settings; dispatchKeyEvent does nothing extra
    * unless enabled is true, and uses maxRepeatInterval as its throttle window in milliseconds.
    */
   public ShortcutConfig keyConfig;
   /**
    * FunctionKeyEntry list parsed from the preferences_fc_function_keys text in onCreate;
    * findFunctionKeyAction scans it in list order and returns the first match.
    */
   public ArrayList functionKeyMappings;
   /**
    * Earliest moment at which dispatchKeyEvent maps keys again; it starts at the creation time, so
    * the first key after creation is handled.
    */
   public Date lastKeyTime;
   public boolean authStarted;
   /**
    * Set only in the OpenId branch of onCreate; its scope is sent with every token refresh.
    */
   public OpenIdConfig securityConfig;
   /**
    * Like authorizationService, this is assigned only for OpenId logins; hasRefreshToken tolerates
    * it being null, but refreshAccessToken and refreshSessionIfNeeded dereference it.
    */
   public AuthStateStore authStateManager;
   public AuthorizationService authorizationService;
   /**
    * When true, refreshSessionIfNeeded resends the current tokens instead of checking expiry;
    * sendRefreshToken sets it true only when its post fails.
    */
   public boolean sessionExtendMode;
   /**
    * Last screen given to setCurrentScreen; onHomePressed activates its first session and
    * setCurrentScreen compares new screens against it.
    */
   public DataItem currentScreen;
   public boolean pendingRefresh;
   public ButtonBarListener buttonBar;
   public LoginMethod loginMode;
   public MetaKeyResolver metaKeyResolver;

   /**
    * Either resends tokens (extend mode) or checks expiry. The earlier of the two expiry times is
    * taken, and a refresh window opens 30 minutes before it. Example: expiry at 12:00 UTC makes
    * the window start at 11:30; at 11:40 a stored refresh token leads to refreshAccessToken, while
    * without one the activity finishes; at 11:10 the current token is kept.
    */
   public static void refreshSessionIfNeeded(BaseEClientActivity activity) {
      if (activity.sessionExtendMode) {
         activity.sendRefreshToken(activity.authStateManager.getAuthState().getIdToken(), activity.authStateManager.getAuthState().getAccessToken());
      } else {
         String accessToken = activity.authStateManager.getAuthState().getAccessToken();
         Long accessTokenExpirationTime = activity.authStateManager.getAuthState().getAccessTokenExpirationTime();
         Long idTokenExpiry = activity.getIdTokenExpiry(activity.authStateManager.getAuthState().getIdToken());
         boolean hasRefreshToken = activity.hasRefreshToken();
         // 1 = keep current token, 2 = refresh, 3 = log in again, 4 = no token yet
         int refreshDecision;
         if (accessToken == null) {
            FileLog.info("OpenIdHelper", "No access token assigned yet, do nothing.");
            refreshDecision = 4;
         } else if (accessTokenExpirationTime == null) {
            FileLog.info("OpenIdHelper", "If there is no expiration but we have an access token, it is assumed to never expire.");
            refreshDecision = 1;
         } else {
            long currentTime = System.currentTimeMillis();
            // getIdTokenExpiry gives -1 when there is no id token or it cannot be parsed;
            // FormUtils.minPositive combines that value with the access token expiry.
            long expiresAt = FormUtils.minPositive(idTokenExpiry, accessTokenExpirationTime);
            // Example: expiresAt of 10,000,000 ms gives a beforeExpireTime of 8,200,000 ms, since
            // 30 * 60 * 1000 is 1,800,000.
            long beforeExpireTime = expiresAt - 30 * 60 * 1000L; // expiresTime minus 30 minutes
            Instant expires = Instant.ofEpochMilli(expiresAt);
            Instant now = Instant.ofEpochMilli(currentTime);
            Instant beforeExpires = Instant.ofEpochMilli(beforeExpireTime);
            DateTimeFormatter formatter = DateFormats.dateTimeFormatter();
            FileLog.info("OpenIdHelper", String.format(
                  "Token expire time: %s (UTC) Current time: %s (UTC) Decided time for refresh: %s (UTC)"
                  , formatter.format(expires.atOffset(ZoneOffset.UTC))
                  , formatter.format(now.atOffset(ZoneOffset.UTC))
                  , formatter.format(beforeExpires.atOffset(ZoneOffset.UTC))
            ));
            // The comparison is strict, so at exactly beforeExpireTime the token is still kept.
            if (currentTime > beforeExpireTime) {
               if (currentTime > beforeExpireTime && hasRefreshToken) {
                  FileLog.info("OpenIdHelper", "Current time HAS reach the \"before time\" before the token expires. Time to refresh. RefreshToken must exist in order to refresh it.");
                  refreshDecision = 2;
               } else {
                  FileLog.info("OpenIdHelper", "Undefined token state. Should never reach this point. Login again to renew token.");
                  refreshDecision = 3;
               }
            } else {
               FileLog.info("OpenIdHelper", "Current time HAS NOT reach the \"before time\" before the token expires. Don't need to refresh yet. Keep using current IdToken.");
               refreshDecision = 1;
            }
         }
         // Decisions 1 and 4 leave the session untouched; only a refresh (2) or a forced new login
         // (3) acts.
         if (refreshDecision != 1) {
            switch (refreshDecision) {
               case 2:
                  activity.refreshAccessToken();
                  break;
               case 3:
                  // RESULT_OK becomes the result returned to the launching activity, and then
                  // finishDisconnected closes this one.
                  activity.setResult(Activity.RESULT_OK);
                  activity.finishDisconnected();
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * An AuthorizationException is always logged, with its toString appended to the message. Any
    * other exception, or a null one as the missing-profile case in onCreate passes, is logged only
    * when the message is non-empty, so an empty message with such an exception logs nothing.
    */
   public static void logError(String message, Exception e) {
      if (e instanceof AuthorizationException) {
         FileLog.errorWithException("BaseEClientActivity", (message + " ") + e.toString(), e);
      } else if (!message.isEmpty()) {
         FileLog.errorWithException("BaseEClientActivity", message, e);
      }
   }

   /**
    * Returns the id token expiry in milliseconds as reported by FormUtils.getTokenExpiryMillis, or
    * -1 for a null or empty token. A parse failure or any other error also yields -1, after
    * logging and showing a localized error through the layout.
    */
   public final long getIdTokenExpiry(String idToken) {
      long expires = -1;
      if (idToken != null && !idToken.isEmpty()) {
         try {
            expires = FormUtils.getTokenExpiryMillis(idToken);
         } catch (JSONException e) {
            logError("Get expiration time from JWT error! Parse error while getting identity token expiration time. Contact your system administrator if the problem persists.", e);
            this.showError(getString(R.string.jwt_parse_error_while_getting_expiration_time));
         } catch (Exception e) {
            logError("Get expiration time from JWT error! Unknown error while getting identity token expiration time. Contact your system administrator if the problem persists.", e);
            this.showError(getString(R.string.jwt_unknown_error_while_getting_expiration_time));
         }
      }
      return expires;
   }

   /**
    * Takes the refresh request generated from the stored AuthState and copies its configuration,
    * client id, refresh token and additional parameters into a new request with grant type
    * refresh_token and securityConfig.scope. AppAuth sends it asynchronously, and the response
    * reaches a TokenRefreshCallback bound to this activity. If client authentication for the token
    * endpoint cannot be built, a toast is shown and no request is sent. This needs the OpenId
    * setup done in onCreate.
    */
   public final void refreshAccessToken() {
      FileLog.info("BaseEClientActivity", "Starting call to IDP to refresh token");
      TokenRequest refreshRequest = this.authStateManager.getAuthState().createTokenRefreshRequest();
      TokenRequest refreshTokenRequestWithScope = new TokenRequest.Builder(refreshRequest.configuration, refreshRequest.clientId).setGrantType("refresh_token").setScope(this.securityConfig.scope).setRefreshToken(refreshRequest.refreshToken).setAdditionalParameters(refreshRequest.additionalParameters).build();
      androidx.constraintlayout.core.state.TokenRefreshCallback tokenResponseCallback = new androidx.constraintlayout.core.state.TokenRefreshCallback(this);

      ClientAuthentication clientAuthentication;
      try {
         clientAuthentication = this.authStateManager.getAuthState().getClientAuthentication();
      } catch (ClientAuthentication.UnsupportedAuthenticationMethod unsupportedAuthMethodException) {
         logError("Token request cannot be made, client authentication for the token endpoint could not be constructed", unsupportedAuthMethodException);
         Toast.makeText(this, getString(R.string.unsupported_authentication_method), Toast.LENGTH_LONG).show();
         return;
      }
      this.authorizationService.performTokenRequest(refreshTokenRequestWithScope, clientAuthentication, tokenResponseCallback);
   }

   /**
    * Stores the token pair on the layout's LayoutManager helper first, then posts the id token
    * through the layout. A successful post clears extend mode; a failed post sets it, so the next
    * refreshSessionIfNeeded resends. An exception clears it and is logged, so the next call goes
    * back to the expiry check.
    */
   public final void sendRefreshToken(String idToken, String accessToken) {
      try {
         ((LayoutManager) this.clientLayout.getHelper()).token = new TokenPair(idToken, accessToken);
         boolean wasPostSuccessful = this.clientLayout.postRefreshToken(idToken);
         if (wasPostSuccessful) {
            this.sessionExtendMode = false;
         } else {
            this.sessionExtendMode = true;
         }
      } catch (Exception e) {
         this.sessionExtendMode = false;
         FileLog.errorWithException("BaseEClientActivity", "Error while sending refresh token for extending the users current login session. Error: ", e);
      }
   }

   /**
    * Activates the first session in the current screen's style; nothing happens without a screen,
    * a style, or at least one session.
    */
   @Override
   public final void onHomePressed() {
      if (this.currentScreen != null && this.currentScreen.getStyle() != null && this.currentScreen.getStyle().sessions.size() > 0) {
         ((SessionItem) this.currentScreen.getStyle().sessions.get(0)).activate();
      }
   }

   /**
    * Logs the disconnect, then closes the activity through the superclass finish.
    */
   public final void finishDisconnected() {
      FileLog.debug("BaseEClientActivity", "Disconnected");
      super.finish();
   }

   /**
    * Checks each link of the chain for null, so it can be called before or without the OpenId
    * setup.
    */
   public final boolean hasRefreshToken() {
      return this.authStateManager != null && this.authStateManager.getAuthState() != null && this.authStateManager.getAuthState().getRefreshToken() != null;
   }

   /**
    * Each early return after a settings error shows the error through the layout and leaves
    * onCreate before the connection thread is started, so no connection is made in that case.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      TokenPair tokens;
      super.onCreate(savedInstanceState);
      FormUtils.applyOrientationPreference(this);
      DeviceAppearanceSettings deviceAppearance = new DeviceAppearanceSettings(this);
      // The layout variant is chosen by the force-button-bar-to-bottom appearance preference, with
      // default false.
      if (!deviceAppearance.getBoolean("preferences_appearance_use_force_button_bar_to_the_bottom", false)) {
         this.setContentView(R.layout.client_activity);
      } else {
         this.setContentView(R.layout.client_activity_replaced_button_bar);
      }
      ShortcutSettings functionKeysInfo = new ShortcutSettings(this, "device_functionkeys.settings");
      // The value -99 marks a repeat interval that has never been stored. On that first run,
      // shortcuts are stored as disabled, the interval as 500 ms, and a single mapping to
      // OpenShortcutDialog is written.
      if (functionKeysInfo.getInt(-99, "preferences_fc_max_repeat_interval") == -99) {
         functionKeysInfo.setBoolean("preferences_fc_enable_shortcuts", false, true);
         functionKeysInfo.setInt("preferences_fc_max_repeat_interval", 500, true);
         //Opens shortcutlist popup
         String openShortcutDialog = "OpenShortcutDialog" + ";" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F2) + "|back" + ";"
               + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK) + "," + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ESCAPE);
         functionKeysInfo.setString("preferences_fc_function_keys", openShortcutDialog, true);
      }
      // The first two assignments are overwritten at once. maxRepeatInterval holds the repeat interval in ms
      // that dispatchKeyEvent uses as the minimum gap between handled keys.
      ShortcutConfig config = new ShortcutConfig();
      config.enabled = false;
      config.maxRepeatInterval = 500;
      config.enabled = functionKeysInfo.getBoolean("preferences_fc_enable_shortcuts", false);
      config.maxRepeatInterval = functionKeysInfo.getInt(500, "preferences_fc_max_repeat_interval");
      this.keyConfig = config;
      // An unset mapping text gives an empty string to parseFunctionKeys.
      String funcKeysData = functionKeysInfo.settings.getProperty("preferences_fc_function_keys", "");
      this.functionKeyMappings = android.support.v4.media.FunctionKeyStore.parseFunctionKeys(funcKeysData);
      this.lastKeyTime = Calendar.getInstance().getTime();
      this.metaKeyResolver = new MetaKeyResolver();
      Intent intent = this.getIntent();
      this.getWindowManager();
      this.clientLayout = findViewById(R.id.clientLayout1);
      // The layout is initialized with the cache directory before any of the fields below are
      // assigned to it.
      this.clientLayout.initialize(super.getCacheDir(), this);
      this.buttonBar = findViewById(R.id.buttonBar);
      // Restores the reconnection id that onSaveInstanceState saved. A missing key gives an empty
      // string, and a fresh start leaves the layout's own value alone.
      if (savedInstanceState != null) {
         ClientLayout clientLayout = this.clientLayout;
         Object newId = savedInstanceState.get("ReconnectionId");
         if (newId != null) {
            clientLayout.reconnectionId = newId.toString();
         } else {
            clientLayout.reconnectionId = "";
         }
      }
      // Both the SystemInfo and LoginInfo extras must be present, since loginData and systemInfo
      // are dereferenced right away.
      this.systemInfo = (DeviceConfig) intent.getSerializableExtra("SystemInfo");
      LoginInfo loginData = (LoginInfo) intent.getSerializableExtra("LoginInfo");
      this.loginMode = loginData.loginMode;
      DeviceConfig pconfig = this.systemInfo;
      String host = pconfig.host;
      String serverName = pconfig.serverName;
      int port = pconfig.port;
      boolean ssl = pconfig.ssl;
      int sslAcceptAnyCertificate = pconfig.sslAcceptAnyCertificate;
      Protocol protocolType = pconfig.connectionType;
      // The DeviceConfig connection fields are copied into one RequestParams object, which is
      // later shared by the helper, the layout and its resource manager.
      RequestParams connectionParams = new RequestParams();
      connectionParams.host = host;
      connectionParams.serverName = serverName;
      connectionParams.port = port;
      connectionParams.secure = ssl;
      connectionParams.sslAcceptAnyCertificate = sslAcceptAnyCertificate;
      connectionParams.protocol = protocolType;
      this.clientLayout.activityHost = this;
      Context context = this.getApplicationContext();
      TerminalInfo terminalInfo = new TerminalInfo();
      terminalInfo.reconnectionId = "reconnectionId";
      terminalInfo.autoUpdateProfile = "";
      terminalInfo.extraInfoImplementation = "";
      terminalInfo.sslPolicyErrors = "sslPolicyErrors";
      terminalInfo.context = context;
      terminalInfo.additionalElements = new TreeMap<>();
      TerminalSettings terminalSettings = new TerminalSettings(context);

      //Get the terminal name from the device settings.
      String terminalName = terminalSettings.settings.getProperty("preferences_terminal_information_name", null);
      terminalInfo.name = terminalName;
      // The device name is used only when that preference is on and the stored terminal name is
      // null or blank.
      if (terminalSettings.getBoolean("preferences_terminal_information_use_device_name", false)
            && (terminalName == null || terminalName.trim().isEmpty())) {
         terminalInfo.name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
      }
      // Last fallback: Build.SERIAL, a hyphen, then the secure ANDROID_ID.
      if (terminalInfo.name == null || terminalInfo.name.trim().isEmpty()) {
         terminalInfo.name = Build.SERIAL + "-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      }
      ValtalorScannerSettings valtalorScannerSettings = new ValtalorScannerSettings(context);
      // The extra display info is marked ValtaLor only when both scanner settings are on;
      // otherwise it stays empty.
      if (valtalorScannerSettings.getBoolean("preferences_valtalor_scanner_enabled", false)
            && valtalorScannerSettings.getBoolean("preferences_valtalor_show_extra_display_info_enabled", false)) {
         terminalInfo.extraInfoImplementation = "ValtaLor";
      }
      FileLog.info("TerminalInfo", "Terminal Name: " + terminalInfo.name);
      this.orientation = this.getResources().getConfiguration().orientation;
      terminalInfo.orientation = orientation;

      DeviceConfig astroPreferences = this.systemInfo;
      // For index 1 the payload is a SystemEntry whose path should match a stored system. With no
      // match (the file is gone, or no path) no Astro values are sent.
      if (astroPreferences.index == 1) {
         String systemPath = ((SystemEntry) astroPreferences.payload).path;
         AstroSystemSettings matchingAstroSystem = null;
         if (systemPath != null && !systemPath.isEmpty()) {
            AstroSettingsAdapter settingsAdapter = new AstroSettingsAdapter(this);
            matchingAstroSystem = settingsAdapter.findSettings(systemPath);
         }
         // Six Astro entries are added, with the port and the two SSL flags turned into strings.
         if (matchingAstroSystem != null) {
            terminalInfo.putAdditional("Astro.Host", matchingAstroSystem.astroHost);
            terminalInfo.putAdditional("Astro.BlsaPort", Integer.toString(matchingAstroSystem.blsaPort));
            terminalInfo.putAdditional("Astro.AimInstance", matchingAstroSystem.aimInstance);
            terminalInfo.putAdditional("Astro.ProfileKey", matchingAstroSystem.profileKey);
            terminalInfo.putAdditional("Astro.SSL", String.valueOf(matchingAstroSystem.sslAstro));
            terminalInfo.putAdditional("Astro.SSLAcceptAnyCertificate", String.valueOf(matchingAstroSystem.sslAcceptAnyCertificateAstro));
         }
      }
      // Made before the early returns below: their showError, and onDestroy, use them.
      this.loadingDialog = new ProgressDialog(this);
      this.loadingDialog.setTitle(R.string.loading);
      this.loadingDialog.setMessage(this.getApplicationContext().getText(R.string.WorkingPleaseWait));
      this.loadingDialog.setCancelable(true);
      // Handler is bound to the looper of the thread running onCreate; onDestroy removes
      // startupRunnable from it.
      this.mainHandler = new Handler();
      this.startupRunnable = new DialogRunnable(this, 0);
      DeviceAutoUpdateSettings preferences = new DeviceAutoUpdateSettings(this);
      // bAutoUpdateEnabled is false whenever preferences.autoUpdateAllowed is true; otherwise it
      // follows preferences_autoupdate_enabled, with default true.
      boolean bAutoUpdateEnabled = preferences.autoUpdateAllowed
            ? false
            : preferences.getBoolean("preferences_autoupdate_enabled", true);
      String autoUpdateProfile = preferences.settings.getProperty("preferences_autoupdate_profile", "").trim();
      if (bAutoUpdateEnabled) {
         // A blank (or whitespace-only, after the trim above) profile with auto update on stops
         // onCreate with an error.
         if (XmlUtils.isBlank(autoUpdateProfile)) {
            logError("Auto update profile is missing!", null);
            this.showError(getString(R.string.autoupdate_profile_is_missing));
            return;
         }
         try {
            String hashInApp = AutoUpdateUtil.getApkHash(this.getApplicationContext(), "100.0.0.5");
            if (hashInApp == "") {
               // Saving the APK info and clearing downloads happens only when an APK is present; a
               // failure here ends onCreate with its own error.
               if (AutoUpdateUtil.hasApk(this.getApplicationContext())) {
                  try {
                     AutoUpdateUtil.saveApkInfo(this.getApplicationContext());
                     AutoUpdateUtil.clearDownloads(this.getApplicationContext());
                  } catch (Exception e) {
                     logError("Auto update error! Could not store APK hash.", e);
                     this.showError(getString(R.string.autoupdate_could_not_store_apk_hash));
                     return;
                  }
               }
            } else {
               // Here the stored apkFileClientVersion must equal the same version string, ignoring
               // case, before the APK info is saved again.
               Context ctx = this.getApplicationContext();
               String autoUpdateDir = AutoUpdateUtil.getAutoUpdateDir(ctx);
               android.support.v4.media.FunctionKeyStore prop = new android.support.v4.media.FunctionKeyStore(autoUpdateDir);
               prop.loadProperties();
               String apkFileValue = ((Properties) prop.a).getProperty("apkFileClientVersion", null);
               if (apkFileValue != null && "100.0.0.5".equalsIgnoreCase(apkFileValue) && AutoUpdateUtil.hasApk(ctx)) {
                  try {
                     AutoUpdateUtil.saveApkInfo(ctx);
                     AutoUpdateUtil.clearDownloads(ctx);
                  } catch (Exception e) {
                     // Rethrown so that the outer catch reports it as an installation-validation
                     // error and returns.
                     throw new Exception("Auto update error! Could not store APK hash when updating hash number for same APK version.", e);
                  }
               }
            }
         } catch (Exception e) {
            logError("Auto update error! Error when validating installation status.", e);
            this.showError(getString(R.string.autoupdate_could_not_validate_installation));
            return;
         }
         // The profile and file list are attached only after validation succeeds.
         terminalInfo.autoUpdateProfile = autoUpdateProfile;
         try {
            terminalInfo.clientFiles = AutoUpdateUtil.collectFiles(this.getApplicationContext());
         } catch (Exception e) {
            logError("Auto update error! Could not get app files. Please try again. Contact your system administrator if the problem persists.", e);
            this.showError(getString(R.string.autoupdate_could_not_get_application_files));
            return;
         }
      }
      // Recent user names are loaded for every login mode; a ParseException gets its own message,
      // separate from any other failure.
      try {
         terminalInfo.recentUsers = FormUtils.getRecentUserNames(this.getApplicationContext());
         terminalInfo.lastUserName = FormUtils.getMostRecentUser(this.getApplicationContext());
      } catch (ParseException pex) {
         logError("Recent Users list error! Parse error. Contact your system administrator if the problem persists.", pex);
         this.showError(getString(R.string.recentuser_parse_error));
         return;
      } catch (Exception e) {
         logError("Recent Users list error! Unknown error. Contact your system administrator if the problem persists.", e);
         this.showError(getString(R.string.recentuser_unknown_error));
         return;
      }
      // The OpenId setup stores the login's token pair on the helper, loads the OpenId config and
      // the auth state store, and builds the AuthorizationService.
      if (this.loginMode == LoginMethod.OpenId) {
         String openIdToken = loginData.openIdToken;
         String sessionCookie = loginData.sessionToken;
         tokens = new TokenPair(openIdToken, sessionCookie);
         ((LayoutManager) this.clientLayout.getHelper()).token = tokens;
         Executors.newSingleThreadExecutor();
         this.securityConfig = FormUtils.createOpenIdConfig(this, this.systemInfo);
         this.authStateManager = AuthStateStore.getInstance(this, false);

         FileLog.info("BaseEClientActivity", "Creating authorization service without browser match");
         AppAuthConfiguration.Builder appAuthConfigurationBuilder = new AppAuthConfiguration.Builder();
         // The connection builder is chosen by the config flag: AppAuth's DefaultConnectionBuilder
         // or the app's CustomConnectionBuilder.
         appAuthConfigurationBuilder.setConnectionBuilder(this.securityConfig.useDefaultConnectionBuilder ? DefaultConnectionBuilder.INSTANCE : CustomConnectionBuilder.INSTANCE);
         AppAuthConfiguration appAuthConfiguration = appAuthConfigurationBuilder.build();
         authorizationService = new AuthorizationService(this, appAuthConfiguration);
         // BackgroundWorker is started only when a refresh token is already stored.
         if (this.hasRefreshToken()) {
            new BackgroundWorker(this, 0).start();
         }
      }
      ((LayoutManager) this.clientLayout.getHelper()).connectionParams = connectionParams;
      this.clientLayout.connectionConfig = connectionParams;
      this.clientLayout.resourceManager.connectionParams = connectionParams;
      this.clientLayout.terminalInfo = terminalInfo;
      this.clientLayout.loginInfo = loginData;
      ClientLayout layout = this.clientLayout;
      // The layout's task runs on its own thread, so onCreate returns without waiting for it.
      Thread clientLayoutRunnable = new Thread(new ClientLayoutTask(layout, 2));
      clientLayoutRunnable.start();
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   /**
    * The loading dialog is cancelled if it exists, pending startupRunnable posts are removed, and
    * the layout is detached from this activity before its reconnect() is called.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      if (this.loadingDialog != null) {
         this.loadingDialog.cancel();
      }
      this.loadingDialog = null;
      this.mainHandler.removeCallbacks(this.startupRunnable);
      this.clientLayout.activityHost = null;

      this.clientLayout.reconnect();
   }

   /**
    * For OpenId sessions with a stored refresh token, each pause starts an asynchronous token
    * refresh before the superclass pause runs.
    */
   @Override
   public void onPause() {
      if (this.loginMode == LoginMethod.OpenId && this.hasRefreshToken()) {
         this.refreshAccessToken();
      }
      super.onPause();
   }

   /**
    * While an auto update is busy the activity finishes itself; super.onResume is still called, as
    * Android requires.
    */
   @Override
   public void onResume() {
      if (AutoUpdateUtil.busy) {
         super.finish();
      }
      super.onResume();
   }

   /**
    * Only a non-null reconnection id is saved; onCreate reads it back under the same key.
    */
   @Override
   public final void onSaveInstanceState(Bundle savedInstanceState) {
      String reconnectionId = this.clientLayout.reconnectionId;
      if (reconnectionId != null) {
         savedInstanceState.putString("ReconnectionId", this.clientLayout.reconnectionId);
      }
   }

   /**
    * Throttle: after a handled event, any event within keyConfig.maxRepeatInterval ms is passed on unmapped.
    * With 500 ms, a key at t=0 sets lastKeyTime to 500, and a key at t=300 skips the lookup. Every
    * event past the window, ACTION_UP included, moves it forward.
    */
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      // With shortcuts disabled, every event goes straight to the default dispatch.
      if (!this.keyConfig.enabled) {
         return super.dispatchKeyEvent(event);
      }
      Date now = Calendar.getInstance().getTime();
      // Inside the throttle window the event is passed on unmapped, and lastKeyTime does not move.
      if (!now.after(this.lastKeyTime)) {
         return super.dispatchKeyEvent(event);
      }
      Calendar c = Calendar.getInstance();
      c.add(Calendar.MILLISECOND, this.keyConfig.maxRepeatInterval);
      this.lastKeyTime = c.getTime();
      // Only key-down events are mapped; other actions just move the window forward.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
         event.getUnicodeChar();
         int metaKeySet = event.getMetaState();
         // The character with the meta state applied, or '\0' when the key has no printable
         // character.
         char charRepresentation = (char) event.getUnicodeChar(metaKeySet);
         // Symbolic names of the set meta state bits, joined by '|'
         String metaKeyStr;
         if (metaKeySet == 0) {
            metaKeyStr = "0";
         } else {
            StringBuilder metaNames = null;
            int state = metaKeySet;
            // Bits are read from the lowest upward, and bit i adds MetaKeyResolver.META_NAMES[i].
            // Example: state 0b101 yields the names at indexes 0 and 2, joined as name0|name2.
            for (int bit = 0; state != 0; bit++) {
               boolean isSet = (state & 1) != 0;
               state >>>= 1;
               if (isSet) {
                  if (metaNames == null) {
                     metaNames = new StringBuilder(MetaKeyResolver.META_NAMES[bit]);
                  } else {
                     metaNames.append('|');
                     metaNames.append(MetaKeyResolver.META_NAMES[bit]);
                  }
               }
            }
            metaKeyStr = metaNames.toString();
         }
         // Reduce the meta key names to a shortcut prefix such as "Ctrl+Shift"
         String metaKeyText = "";
         // Caps lock counts as Shift. Runs of '+' left by absent names collapse to one, then the
         // ends are trimmed: Ctrl and Shift give "Ctrl+Shift+", trimmed to "Ctrl+Shift"; Ctrl and
         // Alt give "Ctrl+Alt"; Shift alone gives "+Shift+", trimmed to "Shift".
         if (metaKeyStr.length() > 1) {
            String ctrl = "";
            String shift = "";
            String alt = "";
            for (String metaName : metaKeyStr.split("\\|")) {
               if (metaName.equals("META_CTRL_ON") || metaName.equals("META_CTRL_LEFT_ON")
                     || metaName.equals("META_CTRL_RIGHT_ON")) {
                  ctrl = "Ctrl";
               } else if (metaName.equals("META_CAPS_LOCK_ON") || metaName.equals("META_SHIFT_LEFT_ON")
                     || metaName.equals("META_SHIFT_RIGHT_ON")) {
                  shift = "Shift";
               } else if (metaName.equals("META_ALT_ON") || metaName.equals("META_ALT_LEFT_ON")
                     || metaName.equals("META_ALT_RIGHT_ON")) {
                  alt = "Alt";
               }
            }
            // Example: meta names that include none of the listed ones leave "++", which collapses
            // to "+" and is then trimmed to an empty string.
            metaKeyText = (ctrl + "+" + shift + "+" + alt).replaceAll("\\++", "+");
            if (metaKeyText.length() > 0 && metaKeyText.charAt(metaKeyText.length() - 1) == '+') {
               metaKeyText = metaKeyText.substring(0, metaKeyText.length() - 1);
            }
            if (metaKeyText.length() > 0 && metaKeyText.charAt(0) == '+') {
               metaKeyText = metaKeyText.substring(1);
            }
         }
         String funcKeyAction = "";
         // Examples: Ctrl with 'a' looks up "Ctrl+A"; a key with no character looks up only its
         // key code name; a plain 'a' looks up "A". Every lookup also tries the key code name,
         // such as KEYCODE_F2.
         if (metaKeyText.length() > 1 && charRepresentation != '\0') {
            String list = metaKeyText + "+" + String.valueOf(charRepresentation).toUpperCase();
            funcKeyAction = this.findFunctionKeyAction(list, KeyEvent.keyCodeToString(event.getKeyCode()));
         } else {
            if (charRepresentation == '\0') {
               funcKeyAction = this.findFunctionKeyAction("", KeyEvent.keyCodeToString(event.getKeyCode()));
            } else {
               String data = String.valueOf(charRepresentation);
               data = data.toUpperCase();
               funcKeyAction = this.findFunctionKeyAction(data, KeyEvent.keyCodeToString(event.getKeyCode()));
            }
         }
         // A null result means there is no mapping, or the key was back. OpenShortcutDialog opens
         // AvailableShortcutsActivity with request code 1 and the helper's itemMap; any other
         // action is set on the active screen through setImageUrl.
         if (funcKeyAction != null) {
            if (funcKeyAction.equalsIgnoreCase("OpenShortcutDialog")) {
               Intent dialogActivityIntent = new Intent(this, AvailableShortcutsActivity.class);
               dialogActivityIntent.putExtra("funcskeyid", ((LayoutManager) this.clientLayout.getHelper()).itemMap);
               this.startActivityForResult(dialogActivityIntent, 1);
               return super.dispatchKeyEvent(event);
            }
            DataItem currentItem = this.clientLayout.screenView.screen;
            if (currentItem == null) {
               FileLog.warn("ScreenLayout", "No active screen. Function key event is ignored.");
            } else {
               currentItem.setImageUrl(funcKeyAction);
            }
         }
      }
      // Mapped keys are still passed to the default dispatch after their action runs.
      return super.dispatchKeyEvent(event);
   }

   /**
    * Each entry's values hold comma-separated triggers, compared ignoring case with either the
    * shortcut text or the key code name, and the first matching entry's name is returned. When the
    * event's key code is KEYCODE_BACK, a match returns null instead, so the back key never gets an
    * action here.
    */
   public final String findFunctionKeyAction(String shortcut, String keyCodeAsString) {
      for (FunctionKeyEntry keyEntry : (ArrayList<FunctionKeyEntry>) this.functionKeyMappings) {
         for (String triggers : keyEntry.values) {
            for (String value : triggers.split(Pattern.quote(","))) {
               if (value.equalsIgnoreCase(shortcut) || value.equalsIgnoreCase(keyCodeAsString)) {
                  if (keyCodeAsString.equalsIgnoreCase(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK))) {
                     return null;
                  }
                  return keyEntry.name;
               }
            }
         }
      }
      return null;
   }

   /**
    * Null or empty messages are ignored; others go to the layout's onError.
    */
   public final void showError(String errorMessage) {
      if (errorMessage != null && !errorMessage.isEmpty()) {
         this.clientLayout.onError(errorMessage);
      }
   }

   /**
    * A null item clears the subclass items with null. When the previous screen has the same number
    * of items, the same level and every item pair matches, nothing is passed on. Example: two
    * screens of 3 items at level 1 that differ only in the second item go to setScreenItems; if
    * everything matches, the call returns early.
    */
   public void setCurrentScreen(DataItem item) {
      DataItem previous = this.currentScreen;
      this.currentScreen = item;
      ArrayList actions = null;
      if (item != null) {
         // The screen items are only passed on when they differ from the previous screen
         if (previous != null && previous.getItems().size() == item.getItems().size()) {
            boolean sameLevel = previous.getLevel() == item.getLevel();
            boolean changed = false;
            for (int i = 0; i < this.currentScreen.getItems().size(); ++i) {
               ActionItem prev = (ActionItem) previous.getItems().get(i);
               ActionItem curr = (ActionItem) item.getItems().get(i);
               if (!prev.matches(curr)) {
                  changed = true;
                  break;
               }
            }
            if (!changed && sameLevel) {
               return;
            }
         }
         actions = item.getItems();
      }
      this.setScreenItems(actions);
   }

   /**
    * Receives the current screen's items, or null when there is no screen.
    */
   public abstract void setScreenItems(ArrayList items);

   public abstract void setBusy(boolean busy);
}
