/*
 * Keeps the logging flag in device_logging.settings; logging starts off until the setting is
 * changed and saved.
 */
package app.settings2;

import android.content.Context;

public final class LoggingSettings extends SettingsStore {
	@Override
	public final void initDefaults() {
		if(!this.settings.containsKey("preferences_log_enable_logging")) {
			this.setBoolean("preferences_log_enable_logging", false, false);
		}

		this.save();
	}

	@Override
	public final void onLoaded() {
	}

	public LoggingSettings(Context context) {
        super(context, "device_logging.settings");
    }
}
