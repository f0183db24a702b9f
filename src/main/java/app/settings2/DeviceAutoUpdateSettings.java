/*
 * Keeps the auto-update settings in device_autoupdate.settings and records, at construction,
 * whether the application allows auto-update. The context must be an Activity whose application is
 * an X2App; any other context is logged and rejected with a RuntimeException.
 */
package app.settings2;

import android.app.Activity;
import android.content.Context;

import e.client.X2App;
import app.log.FileLog;

public final class DeviceAutoUpdateSettings extends SettingsStore {
    /**
     * Set from IsX2Package only when the context is an Activity.
     */
    public final boolean autoUpdateAllowed;

	/**
	 * Auto-update defaults to enabled with the profile "Android.default"; both values reach disk
	 * through one save().
	 */
	@Override
	public final void initDefaults() {
		if (!this.settings.containsKey("preferences_autoupdate_enabled")) {
			this.setBoolean("preferences_autoupdate_enabled", true, false);
		}

		if (!this.settings.containsKey("preferences_autoupdate_profile")) {
			this.setString("preferences_autoupdate_profile", "Android.default", false);
		}

		this.save();
	}

	@Override
	public final void onLoaded() {
	}

    public DeviceAutoUpdateSettings(Context context) {
        // super() has already read the file or written the defaults before the Activity check
        // runs, so a rejected context can still leave a settings file behind.
        super(context, "device_autoupdate.settings");
        if(context instanceof Activity) {
                X2App application = (X2App)((Activity) context).getApplication();
                autoUpdateAllowed = application.IsX2Package(context);
        } else {
                FileLog.error("DeviceSettingsAutoUpdate", "Unexpected Error. Context expected to be of type Activity");
                throw new RuntimeException("Unexpected Error. Context expected to be of type Activity");
        }


    }
}
