/*
 * Keeps the Honeywell scanner profile setting in device_scanner_honeywell.settings.
 */
package app.settings2;

import android.content.Context;

import com.consafelogistics.x2client.R;

public final class HoneywellScannerSettings extends SettingsStore {
	@Override
	public final void initDefaults() {
		// The default comes from a string resource; this works because SettingsStore sets context
		// before load() can call this method.
		if (!this.settings.containsKey("preferences_honeywell_profiles")) {
			this.setString("preferences_honeywell_profiles", this.context.getString(R.string.preferences_honeywell_profile_name_defaultvalue), false);
		}

		this.save();
	}

	@Override
	public final void onLoaded() {
	}


	public HoneywellScannerSettings(Context context) {
		super(context, "device_scanner_honeywell.settings");
	}
}
