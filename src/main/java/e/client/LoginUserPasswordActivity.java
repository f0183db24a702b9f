package e.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.consafelogistics.x2client.R;

import app.base.ClickableActivity;
import app.drawable.FormUtils;
import app.log.FileLog;
import app.login.LoginInfo;
import app.model.LoginMethod;
import app.scanner.BarcodeConsumer;
import app.scanner.LoginBarcode;
import app.scanner.ValtaLorScanner;
import app.scanner.ScannerManager;
import app.settings2.DeviceConfig;
import app.settings2.LoggingSettings;
import app.settings2.SystemSettingsManager;
import app.ui.KeyActionListener;
import app.ui.ViewHelpers;

import java.io.File;

/**
 * USER_PASSWORD Login UI
 */
public class LoginUserPasswordActivity extends ClickableActivity implements BarcodeConsumer {

	public SystemSettingsManager scannerDevice;
	public ScannerManager scannerSession;
	/**
	 * Scan mode captured in onPause and reapplied to the new session in onStart; it is 0 until the
	 * first pause with a live session.
	 */
	public int savedScannerMode;

	public LinearLayout loginContainer;
	public EditText usernameField, passwordField;
	public DeviceConfig systemInfo;

	public static final int NO_RESULT = 0;
	// Activity Lifecycle Methods
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_user_password);

		scannerDevice = new SystemSettingsManager(this, 3);

		// load settings
		configureLogging();

		// set title
		this.setTitle(R.string.logon_caption);

		// set listener
		findViewById(R.id.imageButtonLogon).setOnClickListener(this);
	    findViewById(R.id.imageButtonCancel).setOnClickListener(this);
	    findViewById(R.id.imageButtonChange).setOnClickListener(this);

	    loginContainer = findViewById(R.id.changeLoginContainer);

	 // get input fields
	    this.usernameField = findViewById(R.id.editTextTextLogin);
	    this.passwordField = findViewById(R.id.editTextTextPassword);

	    // set focus
	    usernameField.requestFocus();
	    passwordField.setOnKeyListener(new KeyActionListener(this, 1));
        
        // get settings
		Intent intent = getIntent();
	    systemInfo = (DeviceConfig)intent.getSerializableExtra("SystemInfo");

		// SystemInfo may be absent. Then the container keeps its layout visibility and logon
		// passes a null SystemInfo on.
		if (systemInfo != null) {

            if (systemInfo.loginMode == LoginMethod.Both){
                loginContainer.setVisibility(View.VISIBLE);
            }else{
                loginContainer.setVisibility(View.GONE);
            }
		}
	}


	@Override
	public final void onPause() {
		super.onPause();

		// The mode is saved only while a session exists, so onStart can reapply it to the session
		// it creates.
		if (scannerDevice.isScannerEnabled() && scannerSession != null)
			savedScannerMode = scannerSession.scanMode;

	}

	@Override
	public final void onResume(){
		super.onResume();
		configureLogging();
	}

	/**
	 * With the glove scanner enabled the session is kept across stop; onDestroy releases it in
	 * every case.
	 */
	@Override
	public final void onStop() {

		// stop the scanners if appropriate
		if ((scannerDevice.isScannerEnabled()) //valtalor activties enabled
			&& (!scannerDevice.isValtalorEnabled())) //valtalor is not enabled
		{
			releaseSession();
		}

		super.onStop();
	}

	@Override
	public final void onDestroy() {
		releaseSession();
		super.onDestroy();
	}

	/**
	 * called for key events. If the event is a scan and
	 * scanning is enabled, sends the event over to the scannerSession.
	 *
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		if ((scannerDevice.isScannerEnabled()) && (scannerSession != null) && (scannerSession.wedgePreferences.getBoolean("preferences_Wedge_scanner_value", false)) && (scannerSession.onKeyEvent(event) == true)) {
			//If we've now read in a barcode (return true from onKeyEvent)
			// signal dispatchKeyEvent consumption by returning false
			return false;
		}
		return super.dispatchKeyEvent(event);
	}


	@Override
	public final void onStart() {
		super.onStart();

		//resume scanner if applicable
		if ((scannerSession == null) || ((scannerDevice.isScannerEnabled()) && (!scannerDevice.isValtalorEnabled()))) {
			if ((savedScannerMode == 3) && (scannerSession != null))
				scannerSession.setScanMode(savedScannerMode);

			// create new session when coming from background or when activity is created
			this.scannerSession = new ScannerManager(this);
			// The saved mode is set both before and after starting, so the started scanners end up
			// in that mode.
			this.scannerSession.setScanMode(savedScannerMode);

			this.scannerSession.startScanners();
			scannerSession.setScanMode(savedScannerMode);

		}
	}

	/**
	 * Does nothing when there is no session, so onStop, onDestroy and logon may each call it. It
	 * also clears the scanner class's static externalButtonAction.
	 */
	public final void releaseSession() {
		if (this.scannerSession != null) {
			//when activity no longer visible, stop and release scanner session.

			this.scannerSession.stopScanners();

			ValtaLorScanner.externalButtonAction = "";
			this.scannerSession = null;
		}
	}

	/**
	 * Runs from onCreate and onResume, so changed logging and orientation preferences apply on
	 * return. Logging defaults to on; when off, minLevel is raised to 99 instead.
	 */
	public final void configureLogging() {
		// configure logging
		LoggingSettings logSettings = new LoggingSettings(this);
		boolean logFlag = logSettings.getBoolean("preferences_log_enable_logging", true);

		if(logFlag)
			FileLog.open(this.getExternalFilesDir("") + File.separator + "log.txt", 2, 1000000);
		else
			FileLog.minLevel = 99;

		FormUtils.applyOrientationPreference(this);
	}

	// Menu Actions
    @Override
    public void onClick(View target) {
		// get raised event
		switch(target.getId()) {
			case R.id.imageButtonLogon: //OK
				logon();
				break;

			// Result 20 tells the caller the user cancelled.
			case R.id.imageButtonCancel: //Cancel
				// set result value and close activity
				setResult(20);
				// finishActivity(500) also closes any activity this one started with request code
				// 500.
				finish();

				// finish the activity started with request code 500 as well
				finishActivity(500);
				break;

			case R.id.imageButtonChange: // Add another system button
				// Result 30 separates the change-system button from cancel (20).
				setResult(30);
				finish();
				finishActivity(500);
				break;
		}
	}

	/**
     * check login parameters
     */
	public final String validateInput() {

		// prepare error message
		String error = "";

        // Only the first failing rule is reported; an empty string means valid. The username is
        // trimmed before both checks, so over 100 characters after trimming fails. The password
        // needs one non-space character.
        if(this.usernameField.getText().toString().trim().isEmpty())
			error =  "Enter username!";
		else if (this.usernameField.getText().toString().trim().length() > 100)
			error = "The username is unreasonably long!";
		else if(this.passwordField.getText().toString().trim().isEmpty())
			error = "Enter password!";

		return error;
	}

	public final void logon() {
		String error = validateInput();
		if (!error.isEmpty())
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
		else {
            // publish action
			Intent i = new Intent(this, EClientActivity.class);

			Bundle extras = new Bundle();

			// build login info
			String username = ViewHelpers.readText(this.usernameField);
			// The password is read untrimmed, so surrounding spaces are sent as typed.
			String password = passwordField.getText().toString();

			LoginInfo loginInfo = new LoginInfo();
			loginInfo.version = 1;
			loginInfo.userName = username;
			loginInfo.password = password;
			// The session and OpenID tokens stay null for the user/password method.
			loginInfo.sessionToken = null;
			loginInfo.openIdToken = null;
			loginInfo.loginMode = LoginMethod.UserPassword;

			// SystemInfo is forwarded as received, possibly null.
			extras.putSerializable("SystemInfo", this.systemInfo);
			extras.putSerializable("LoginInfo", loginInfo);

			i.putExtras(extras);

			// wait for connection status
            startActivityForResult(i, 600);

			// The session is stopped after the client starts, so scans no longer reach this
			// screen.
			releaseSession();
		}
	}

	

	// connection status processing
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Any result from request 600 other than 10 closes this screen. Result 10, or any other
        // request code, clears both fields and refocuses the username.
        if (requestCode == 600 && resultCode != 10) {
            finish();
        } else {
            passwordField.setText("");
            usernameField.setText("");
            usernameField.requestFocus();
        }
	}
	
	@Override
	public final void onBarcodeRead(String barcode){
		LoginBarcode loginData = ScannerManager.parseLoginBarcode(barcode);
		// Each non-empty part fills one field, and the last one set takes focus. A barcode
		// carrying both parts logs on at once.
		if (!loginData.login.isEmpty()){
			// Set Login
			usernameField.setText(loginData.login);
			usernameField.requestFocus();
		}

		//Set password
		if (!loginData.password.isEmpty()){
			passwordField.setText(loginData.password);
			passwordField.requestFocus();
		}

		// Login if complete
		if (validateInput() == "") {
			logon();
		}
	}

}
