/*
 * Seeds four orientation flags with portrait on and the rest off, filling each only if its key is
 * absent, and then saves.
 */
package app.settings2;

import android.content.Context;

public final class ScreenSettings extends SettingsStore {

	public ScreenSettings(Context context) {
		super(context, "device_screen.settings");
	}

	@Override
	public final void onLoaded() {
	}

	@Override
	public final void initDefaults() {
		// Nothing here makes the flags exclusive: a stored file with several true values keeps
		// them, since only missing keys are filled.
		if (!settings.containsKey("preferences_orientation_force_landscape_mode")) {
			setBoolean("preferences_orientation_force_landscape_mode", false, false);
		}
		if (!settings.containsKey("preferences_orientation_force_portrait_mode")) {
			setBoolean("preferences_orientation_force_portrait_mode", true, false);
		}
		if (!settings.containsKey("preferences_orientation_force_reverse_landscape_mode")) {
			setBoolean("preferences_orientation_force_reverse_landscape_mode", false, false);
		}
		if (!settings.containsKey("preferences_orientation_force_reverse_portrait_mode")) {
			setBoolean("preferences_orientation_force_reverse_portrait_mode", false, false);
		}
		save();
	}
}
