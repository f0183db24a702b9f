/*
 * Signs the user in with OpenID Connect through the AppAuth library, taking an e-mail login typed
 * in, picked from the recent-users spinner, or read from a login barcode. tryLogin validates the
 * address, chooses a browser, builds the configuration from the SystemInfo extra, and starts
 * numbered LoginTask steps on a fresh single-thread executor. resolveClientId and startAuthRequest
 * fill the client id and the request held in the atomic references for those steps.
 * onActivityResult takes the authorization response under request code 100 and exchanges the code
 * for tokens; it also handles the change-login screen (500) and the end-session flow (911), ending
 * in saveAuthState. A scanner session lives from onStart to onStop or onDestroy, and its mode is
 * saved in onPause.
 */
package e.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.consafelogistics.x2client.R;

import app.ui.DialogRunnable;
import app.ui.LoginTask;
import app.ui.OpenIdCallbacks;

import app.base.ClickableActivity;

import app.log.FileLog;

import app.drawable.FormUtils;

import app.model.LoginMethod;

import app.util.AuthStateStore;
import app.util.OpenIdConfig;

import app.settings2.DeviceConfig;
import app.settings2.LoggingSettings;
import app.settings2.SystemSettingsManager;

import app.scanner.BarcodeConsumer;
import app.scanner.LoginBarcode;
import app.scanner.ValtaLorScanner;
import app.scanner.ScannerManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;

public class LoginOpenIdActivity extends ClickableActivity implements BarcodeConsumer
{
  public static final int defaultFlag = 0;

  // scanner
  public ScannerManager scanner;
  public SystemSettingsManager wedgeOptions;
  /**
   * Mode read in onPause while a scanner runs, and set on each scanner that onStart builds; stays
   * 0 until first read.
   */
  public int savedScannerMode;

  // login stuff
  public final AtomicReference<String> clientIdRef = new AtomicReference<>();
  /**
   * These references hand values set on one thread to LoginTask steps running on another, such as
   * the executor thread.
   */
  public final AtomicReference<AuthorizationRequest> authRequestRef = new AtomicReference<>();
  public final AtomicReference pendingRef = new AtomicReference<>();
  /**
   * Replaced with a new one-count latch for every request in startAuthRequest.
   */
  public CountDownLatch requestLatch = new CountDownLatch(1);
  public AuthStateStore authStore;
  public OpenIdConfig openIdConfig;
  public AuthorizationService authService;
  public BrowserMatcher browserMatcher;
  public BrowserDescriptor browserDescriptor;
  /**
   * Created anew on every tryLogin call, along with authStore and openIdConfig.
   */
  public ExecutorService executor;
  public DeviceConfig systemInfo;
  /**
   * Untrimmed login text from tryLogin, sent as the provider's login hint.
   */
  public String loginHint;

  public EditText loginInput;
  public Spinner recentUsersSpinner;
  public ProgressDialog progressDialog;
  public Handler handler;
  public DialogRunnable loginRunnable;
  public LinearLayout changeLoginContainer;

  public static void logError(String error, Exception ex)
  {
    // Empty or null messages are not logged; the exception may be null, as it is for configuration
    // errors.
    if (error != null && !error.isEmpty())
    {
      FileLog.errorWithException("LoginOpenIdActivity", error, ex);
    }
  }

  /**
   * progressDialog is made in onCreate, before its recent-users step.
   */
  public void cancelProgress()
  {
    this.progressDialog.cancel();
  }

  public void showToast(String msg)
  {
    if (msg != null && !msg.isEmpty())
    {
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  public void releaseScanner()
  {
    if (scanner != null)
    {
      scanner.stopScanners();
      // Clears the static last scan on ValtaLorScanner when this session ends.
      ValtaLorScanner.lastScan = "";
      scanner = null;
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    if (wedgeOptions.isScannerEnabled() && scanner != null && scanner.wedgePreferences.getBoolean("preferences_Wedge_scanner_value", false))
    {
      if (scanner.onKeyEvent(event))
      {
        // we processed this event; don't let it cause focus to
        // jump to the next widget, etc...
        return false;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  public void saveAuthState(boolean done)
  {
    // Without a store there is no state to reset, so the screen finishes whatever done says.
    if (authStore == null)
    {
      finish();
    }
    else
    {
      AuthState oldState = authStore.getAuthState();
      // The new state keeps only the service configuration and the last registration, so tokens
      // and authorization results are dropped while the client stays registered.
      AuthState newState = new AuthState(oldState.getAuthorizationServiceConfiguration());

      if (oldState.getLastRegistrationResponse() != null)
      {
        newState.update(oldState.getLastRegistrationResponse());
      }

      authStore.saveState(newState);
      if (done)
      {
        finish();
      }
    }
  }

  public String getLoginInput()
  {
    String login;

    // Typed text wins over the spinner, and when neither has a value the result is an empty
    // string; the result is not trimmed.
    if (!loginInput.getText().toString().isEmpty())
    {
      login = loginInput.getText().toString();
    }
    else if (recentUsersSpinner.getSelectedItem() == null)
    {
      login = "";
    }
    else
    {
      login = recentUsersSpinner.getSelectedItem().toString();
    }

    return login;
  }

  @Override
  public void onBarcodeRead(String barcode)
  {
    LoginBarcode barcodeData = ScannerManager.parseLoginBarcode(barcode);

    // The login part is never null. An empty value keeps the current input.
    if (!barcodeData.login.isEmpty())
    {
      loginInput.setText(barcodeData.login);
      loginInput.requestFocus();
    }

    // The same check as in tryLogin runs here, so a valid address logs in right after the scan;
    // otherwise the text waits for the user.
    String email = getLoginInput().trim();
    String validationError = (email.isEmpty() || !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) ? "Email is invalid" : "";

    if (validationError == "")
    {
      tryLogin();
    }
  }

  public void configureLogging()
  {
    final LoggingSettings loggingSettings = new LoggingSettings(this);

    // Logging is on when the preference is missing; the file is log.txt in the app's external
    // files directory and is opened again on every call.
    if (loggingSettings.getBoolean("preferences_log_enable_logging", true))
    {
      String logFile = getExternalFilesDir("") + File.separator + "log.txt";
      FileLog.open(logFile, 2, 1000000);
    }
    else
    {
      FileLog.minLevel = 99;
    }

    FormUtils.applyOrientationPreference(this);
  }

  public void startAuthRequest()
  {
    final String loginHint1 = this.loginHint;

    FileLog.info("LoginOpenIdActivity", "Creating auth request. Login hint: " + loginHint1);
    // A code-flow request against the stored service configuration, using the client id from
    // resolveClientId; prompt=login asks the provider to show its sign-in even when a session
    // already exists.
    AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(authStore.getAuthState().getAuthorizationServiceConfiguration(), clientIdRef.get(), ResponseTypeValues.CODE, openIdConfig.redirectUri).setPrompt("login").setScope(openIdConfig.scope);

    // An empty or null hint is left out.
    if (!TextUtils.isEmpty(loginHint1))
    {
      authRequestBuilder.setLoginHint(loginHint1);
    }

    authRequestRef.set(authRequestBuilder.build());
    requestLatch = new CountDownLatch(1);
    executor.execute(new LoginTask(this, 6));

    // Tokens of an earlier login are dropped; the service configuration and the registration (its
    // client secret is needed for the code exchange) stay. The executor is single-threaded, so task
    // 6 runs before task 5.
    if (authStore != null)
    {
      saveAuthState(false);
    }

    executor.submit(new LoginTask(this, 5));
  }

  public void resolveClientId()
  {
    // The client id comes from the first available of these: the static id in the configuration,
    // the id of the stored registration response, or a new dynamic registration. The first two go
    // on to different LoginTask steps on the UI thread; the registration result arrives in
    // OpenIdCallbacks.
    if (openIdConfig.staticClientId != null)
    {
      FileLog.info("LoginOpenIdActivity", "Using static client ID: " + openIdConfig.staticClientId);
      // use a statically configured client ID
      clientIdRef.set(openIdConfig.staticClientId);

      runOnUiThread(new LoginTask(this, 2));
      return;
    }

    RegistrationResponse lastResponse = authStore.getAuthState().getLastRegistrationResponse();

    if (lastResponse != null)
    {
      FileLog.info("LoginOpenIdActivity", "Using dynamic client ID: " + lastResponse.clientId);

      clientIdRef.set(lastResponse.clientId);

      runOnUiThread(new LoginTask(this, 3));
      return;
    }

    // dynamic client registration
    FileLog.info("LoginOpenIdActivity", "Dynamically registering client");

    // The single redirect URI is registered with client_secret_basic, so the issued secret is
    // later sent in an HTTP Basic header for the code exchange.
    RegistrationRequest registrationRequest = new RegistrationRequest.Builder(authStore.getAuthState().getAuthorizationServiceConfiguration(), Collections.singletonList(openIdConfig.redirectUri)).setTokenEndpointAuthenticationMethod(ClientSecretBasic.NAME).build();

    authService.performRegistrationRequest(registrationRequest, new OpenIdCallbacks(this));
  }

  public void tryLogin()
  {
    final String logTag = "LoginOpenIdActivity";

    // validate input
    String email = getLoginInput().trim();
    String validationError = (email.isEmpty() || !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) ? "Email is invalid" : "";
    if (!validationError.isEmpty())
    {
      Context context = this.getApplicationContext();
      Toast.makeText(context, validationError, Toast.LENGTH_SHORT).show();
      return;
    }

    // The hint is the untrimmed input, while validation used the trimmed copy.
    loginHint = getLoginInput();
    FileLog.info(logTag, "Trying to solve which browser to use for OpenId login dialog.");

    try
    {
      // Packages are tried in list order and the first installed one wins; the found flag stops
      // the outer loop once the inner break fires. A failure here is only logged, and login
      // continues.
      List browserPackages = Arrays.asList("com.android.chrome", "org.chromium.chrome", "com.microsoft.emmx");
      List installedPackages = getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
      boolean found = false;

      for (final String key : (List<String>)browserPackages)
      {
        if (found) break;

        for (PackageInfo p : (List<PackageInfo>)installedPackages)
        {
          if (key.equals(p.packageName))
          {
            // Passing true marks the descriptor as using a custom tab of that browser.
            this.browserDescriptor = new BrowserDescriptor(p, true);
            FileLog.info(logTag, "Found browser with package name " + key);
            found = true;
            break;
          }
        }
      }

      // With no match, browserDescriptor keeps its earlier value, which is null at first.
      if (!found)
      {
        // failed to select browser
        FileLog.error(logTag, "No suitable browser found.");
      }
    }
    catch (Exception ex)
    {
      FileLog.errorWithException("LoginOpenIdActivity", "Error in getBrowser()", ex);
      ex.printStackTrace();
    }

    // One thread runs this attempt's LoginTask steps in the order they are submitted.
    this.executor = Executors.newSingleThreadExecutor();
    this.authStore = AuthStateStore.getInstance(this, true);

    this.openIdConfig = FormUtils.createOpenIdConfig(this, systemInfo);

    String configError = openIdConfig.errorMessage;
    if (configError == null)
    {
      String hash = openIdConfig.prefs.getString("lastHash", null);
      // A missing hash never equals the current one, so the first run also resets. The state is
      // emptied so that a registration or tokens made for another configuration are not reused,
      // and the new hash is then stored.
      if (!openIdConfig.configHash.equals(hash))
      {
        Log.i(logTag, "Configuration change detected, discarding old state");
        authStore.saveState(new AuthState());
        openIdConfig.prefs.edit().putString("lastHash", openIdConfig.configHash).apply();
      }

      // The chain starts only when the configuration has no error; otherwise the error is logged
      // and shown.
      executor.submit(new LoginTask(this, 0));
    }
    else
    {
      logError(configError, null);
      showToast(configError);
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.imageButtonCancel:
        this.finish();
        break;

      case R.id.imageButtonChangeLogin:
        Intent changeLogin = new Intent(this, LoginUserPasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("SystemInfo", systemInfo);
        changeLogin.putExtras(bundle);
        // Request code 500 brings the result back to onActivityResult.
        startActivityForResult(changeLogin, 500);
        break;

      case R.id.imageButtonLogon:
        tryLogin();
    }
  }

  public LoginOpenIdActivity()
  {
    // Matcher that accepts any browser; tryLogin separately records a preferred browser
    // descriptor.
    browserMatcher = AnyBrowserMatcher.INSTANCE;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    boolean done = true;

    // Request code 100 carries the authorization response; a cancel only closes the progress
    // dialog and returns, leaving the stored state as it was.
    if (requestCode == 100)
    {
      if (resultCode == Activity.RESULT_CANCELED)
      {
        cancelProgress();
        Toast.makeText(this, this.getString(R.string.authorization_cancelled), Toast.LENGTH_SHORT).show();
        return;
      }

      // The runnable built in onCreate is posted after the ProgressDialogDelay resource value,
      // before the response is read.
      this.handler.postDelayed(this.loginRunnable, this.getApplicationContext().getResources().getInteger(R.integer.ProgressDialogDelay));

      AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
      AuthorizationException ex = AuthorizationException.fromIntent(data);
      // Either a response or an error is written to the stored state before the outcome is
      // checked.
      if (response != null || ex != null)
      {
        AuthStateStore store = this.authStore;
        AuthState authState = store.getAuthState();
        authState.update(response, ex);
        store.saveState(authState);
      }

      if (response != null && response.authorizationCode != null)
      {
        AuthStateStore store = this.authStore;
        AuthState authState = store.getAuthState();
        authState.update(response, ex);
        store.saveState(authState);

        FileLog.info("LoginOpenIdActivity", "Exchanging authorization code");
        TokenRequest request = response.createTokenExchangeRequest();
        OpenIdCallbacks callbacks = new OpenIdCallbacks(this);

        try
        {
          // Client authentication is built from the stored state, including the registered secret;
          // an unsupported method ends this path with a toast.
          ClientAuthentication auth = this.authStore.getAuthState().getClientAuthentication();
          authService.performTokenRequest(request, auth, callbacks);
        }
        catch (ClientAuthentication.UnsupportedAuthenticationMethod e)
        {
          FileLog.errorWithException("LoginOpenIdActivity", "Token request cannot be made, client authentication for the token endpoint could not be constructed", e);
          Toast.makeText(this, this.getString(R.string.unsupported_authentication_method), Toast.LENGTH_LONG).show();
        }

        // Token results arrive through OpenIdCallbacks, so this path skips saveAuthState.
        return;
      }

      if (ex != null)
      {
        FileLog.errorWithException("LoginOpenIdActivity", "Authorization flow failed", ex);
        cancelProgress();
        Toast.makeText(this, this.getString(R.string.authorization_flow_failed), Toast.LENGTH_LONG).show();
      }
      else
      {
        // Neither a code nor an error came back, so nothing usable is retained.
        FileLog.errorWithException("LoginOpenIdActivity", "No authorization state retained - reauthorization required", ex);
        cancelProgress();
        Toast.makeText(this, this.getString(R.string.no_authorization_state_retained), Toast.LENGTH_LONG).show();
      }

      return;
    }

    if (requestCode == 500)
    {
      AuthStateStore store;
      AuthState authState;
      AuthorizationServiceConfiguration authServiceConfig;

      if (resultCode == Activity.RESULT_OK)
      {
        store = this.authStore;
        authState = store.getAuthState();

        // An authorized state is signed out at the provider when an end-session endpoint exists;
        // otherwise tokens are dropped locally and the screen finishes.
        if (authState.isAuthorized())
        {
          authState = this.authStore.getAuthState();
          authServiceConfig = authState.getAuthorizationServiceConfiguration();
          if (authServiceConfig.endSessionEndpoint != null)
          {
            String id_hint = authState.getIdToken();
            EndSessionRequest endSessionRequest = new EndSessionRequest.Builder(authServiceConfig, id_hint, openIdConfig.postLogoutRedirectUri).build();
            Intent endSessionIntent = authService.getEndSessionRequestIntent(endSessionRequest);
            if (endSessionIntent.hasExtra("authIntent"))
            {
              // The id_token_hint parameter is removed by rebuilding the query from the other
              // names; getQueryParameter gives only the first value of a repeated name, so each
              // name keeps one value.
              Intent authIntent = endSessionIntent.getParcelableExtra("authIntent");

              Uri uri = authIntent.getData();
              Set<String> queryStringKeys = uri.getQueryParameterNames();
              Uri.Builder builder = uri.buildUpon().clearQuery();
              for (String key : queryStringKeys)
              {
                if (key.equals("id_token_hint"))
                {
                  continue;
                }
                builder.appendQueryParameter(key, uri.getQueryParameter(key));
              }

              authIntent.setData(builder.build());

              endSessionIntent.removeExtra("authIntent");
              endSessionIntent.putExtra("authIntent", authIntent);
            }

            // Request code 911 returns the end-session result to this method.
            startActivityForResult(endSessionIntent, 911);
            return;
          }

          saveAuthState(true);
          return;
        }
        else
        {
          if (resultCode == 10)
          {
            done = false;
          }
        }
      }
      else if (resultCode == 30)
      {
        // Result 30 returns without touching the stored state or finishing.
        FileLog.info("LoginOpenIdActivity", "Change Login System");
        return;
      }
      else if (resultCode != 20)
      {
        // Any result other than OK, 30 and 20 counts as a cancelled sign-out; 20 skips the toast
        // and goes straight to saveAuthState.
        Toast.makeText(this, this.getString(R.string.sign_out_cancelled), Toast.LENGTH_SHORT).show();
        FileLog.info("LoginOpenIdActivity", "Sign out cancelled");
        if (resultCode == 10)
        {
          done = false;
        }
      }
    }
    else if (requestCode == 911)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        if (resultCode == 10)
        {
          done = false;
        }
      }
      else
      {
        Toast.makeText(this, this.getString(R.string.sign_out_cancelled), Toast.LENGTH_SHORT).show();
        FileLog.info("LoginOpenIdActivity", "Sign out cancelled");
        if (resultCode == 10)
        {
          done = false;
        }
      }
    }
    else
    {
      // Other request codes leave the stored state alone.
      return;
    }

    // After 500 or 911, tokens are dropped and the screen finishes unless result 10 cleared done.
    saveAuthState(done);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_open_id);

    this.wedgeOptions = new SystemSettingsManager(this, 3);

    // Logging is set up before the rest of setup, so later steps can write to the log.
    configureLogging();
    setTitle(R.string.logon_caption);

    ImageButton loginButton = findViewById(R.id.imageButtonLogon);
    loginButton.setOnClickListener(this);
    ImageButton cancelButton = findViewById(R.id.imageButtonCancel);
    cancelButton.setOnClickListener(this);
    ImageButton changeLoginButton = findViewById(R.id.imageButtonChangeLogin);
    changeLoginButton.setOnClickListener(this);
    this.changeLoginContainer = findViewById(R.id.changeLoginContainer);
    this.loginInput = findViewById(R.id.editTextTextLogin);
    this.recentUsersSpinner = findViewById(R.id.spinnerRecentUsers);

    Intent intent = this.getIntent();
    // May be null; the change-login container then keeps its layout visibility.
    this.systemInfo = (DeviceConfig) intent.getSerializableExtra("SystemInfo");

    // Made before the recent-users step: a login still runs after its error return and uses them.
    this.progressDialog = new ProgressDialog(this);
    this.progressDialog.setTitle(R.string.loading);
    this.progressDialog.setMessage(this.getApplicationContext().getText(R.string.WorkingPleaseWait));
    this.progressDialog.setCancelable(true);

    this.handler = new Handler();
    this.loginRunnable = new DialogRunnable(this, 1);

    String recent = "";
    List<String> users = null;
    int errId = 0;

    try
    {
      // A null list becomes an empty one, so the adapter always gets a list.
      users = FormUtils.getRecentUserNames(getApplicationContext());

      if (users == null)
        users = new ArrayList();

      recent = FormUtils.getMostRecentUser(getApplicationContext());
    }
    catch (ParseException parseEx)
    {
      logError("Recent Users list error! Parse error. Contact your system administrator if the problem persists.", parseEx);
      errId = R.string.recentuser_parse_error;
    }
    catch (Exception ex)
    {
      logError("Recent Users list error! Unknown error. Contact your system administrator if the problem persists.", ex);
      errId = R.string.recentuser_unknown_error;
    }

    // An error ends onCreate here, leaving the spinner and change-login visibility unset.
    if (errId != 0)
    {
      showToast(this.getString(errId));
      return;
    }

    ArrayAdapter<String> recentUsersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, users);
    recentUsersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.recentUsersSpinner.setAdapter(recentUsersAdapter);
    // getPosition gives -1 for a name not in the list; the selection moves only for a non-empty
    // name.
    int selectedIndex = recentUsersAdapter.getPosition(recent);
    if (!recent.isEmpty())
      this.recentUsersSpinner.setSelection(selectedIndex);

    int changeLoginVisibility = View.VISIBLE;     // default visible if both

    if (this.systemInfo != null)
    {
      // Only LoginMethod.Both shows the change-login button; every other mode hides it.
      if (systemInfo.loginMode == LoginMethod.Both)
      {
        changeLoginVisibility = View.VISIBLE;
      }
      else
      {
        changeLoginVisibility = View.GONE;
      }
      this.changeLoginContainer.setVisibility(changeLoginVisibility);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    if (wedgeOptions.isScannerEnabled() && scanner != null)
    {
      // Saved for onStart, which applies it to the next scanner it builds.
      savedScannerMode = scanner.scanMode;
    }
  }

  @Override
  public void onStop()
  {
    // A ValtaLor scanner is kept across stop. Other scanners are released.
    if (wedgeOptions.isScannerEnabled() && wedgeOptions.isValtalorEnabled() == false)
    {
      releaseScanner();
    }
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    releaseScanner();
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Logging and orientation preferences are read again on every resume, not just at creation.
    configureLogging();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // A new scanner is created when none exists, or when wedge scanning is on without ValtaLor.
    // The saved mode is applied both before and after the scanners start.
    if (scanner == null || (wedgeOptions.isScannerEnabled() == true && wedgeOptions.isValtalorEnabled() == false))
    {
      // Only mode 3 is applied to the old scanner before it is replaced.
      if (savedScannerMode == 3 && scanner != null)
      {
        scanner.setScanMode(savedScannerMode);
      }
      scanner = new ScannerManager(this);
      scanner.setScanMode(savedScannerMode);
      scanner.startScanners();
      scanner.setScanMode(savedScannerMode);
    }
  }
}
