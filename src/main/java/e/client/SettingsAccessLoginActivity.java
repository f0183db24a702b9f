/*
 * Screen that guards access to the settings with a password field and two buttons. Their listeners
 * and the key listener receive this activity with distinct codes. grantAccess is the success path,
 * and pressing back returns RESULT_CANCELED to the caller.
 */
package e.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.consafelogistics.x2client.R;

import app.settings2.GeneralSettings;
import app.ui.KeyActionListener;
import app.ui.SettingsAccessClickListener;

public class SettingsAccessLoginActivity extends Activity {
	public GeneralSettings settingsStore;
	public Button loginButton;
	public Button cancelButton;
	public EditText passwordField;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_access_login_screen);

		this.settingsStore=new GeneralSettings(this);
		
		this.loginButton = findViewById(R.id.buttonSettingsAccessLogin);
		this.cancelButton = findViewById(R.id.buttonSettingsAccessLoginCancel);
		this.passwordField = findViewById(R.id.editTextTextPasswordSettingsAccessLogin);

		// set listeners
		this.cancelButton.setOnClickListener(new SettingsAccessClickListener(this, 0));
		this.loginButton.setOnClickListener(new SettingsAccessClickListener(this, 1));
		this.passwordField.setOnKeyListener(new KeyActionListener(this, 2));
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Sets the application-wide hasNoSettingsPassword flag to true, so the rest of the app treats
	 * settings as open. It then shows a centered toast, returns RESULT_OK with an empty Intent and
	 * closes the screen.
	 */
	public static void grantAccess(SettingsAccessLoginActivity ctx) {
		X2App app = (X2App) ctx.getApplication();
		app.hasNoSettingsPassword=true;

		Toast toastSuccess = Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.settings_access_login_access_granted),Toast.LENGTH_SHORT);
		toastSuccess.setGravity(Gravity.CENTER, 0, 0);
		toastSuccess.show();

		// send a result to caller
		ctx.setResult(RESULT_OK,new Intent());
		ctx.finish();
	}
}
