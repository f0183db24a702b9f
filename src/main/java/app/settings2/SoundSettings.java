/*
 * Defaults the success and failure sounds to on for any missing key, then saves whether or not
 * anything was added.
 */
package app.settings2;

import android.content.Context;

public final class SoundSettings extends SettingsStore {

	public SoundSettings(Context context) {
		super(context, "device_sounds.settings");
	}

	@Override
	public final void onLoaded() {
	}

	@Override
	public final void initDefaults() {
		if (!settings.containsKey("preferences_sounds_success")) {
			setBoolean("preferences_sounds_success", true, false);
		}
		if (!settings.containsKey("preferences_sounds_failure")) {
			setBoolean("preferences_sounds_failure", true, false); 
		}
		save();
	}
}
