/*
 * Application object holding the process-wide settings-access flag and installing a crash reporter
 * as the default uncaught-exception handler.
 */
package e.client;

import android.app.Application;
import android.content.Context;

import app.settings2.GeneralSettings;
import app.ui.AppExceptionHandler;

/** extended Application data and functionality */
public class X2App extends Application {
	/**
	 * True when no settings password is stored, and set to true by
	 * SettingsAccessLoginActivity.grantAccess.
	 */
	public boolean hasNoSettingsPassword;

    public final AppExceptionHandler crashReporter = new AppExceptionHandler(this);
    /**
     * Keeps the handler that was in place before crashReporter replaced it.
     */
    public java.lang.Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * True only for the release package name or its test variant.
     */
    public static boolean IsX2Package(Context context){
        return ("com.consafelogistics.x2client".equals(context.getPackageName()) ||
                "com.consafelogistics.x2client_test".equals(context.getPackageName()));
    }

    public X2App() {
	    hasNoSettingsPassword=false;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // registers custom exception handler
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashReporter);

		// settings are open when no settings access password is set
		GeneralSettings generalSettings = new GeneralSettings(this);
		// A missing or empty password property leaves settings open.
		hasNoSettingsPassword = generalSettings.settings.getProperty("password_settings_access", "").isEmpty();
	}
}
