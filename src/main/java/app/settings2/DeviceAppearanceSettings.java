/*
 * Holds the device appearance settings in device_appearance.settings, using SettingsStore for
 * reading and writing.
 */
package app.settings2;

import android.content.Context;

public final class DeviceAppearanceSettings extends SettingsStore {
	/**
	 * Runs from load() when neither settings file exists: each missing key is queued in
	 * pendingSettings, and the single save() at the end writes them together and reloads.
	 */
	@Override
	public final void initDefaults() {
		if (!this.settings.containsKey("preferences_appearance_use_generic_splash_screen")) {
			this.setBoolean("preferences_appearance_use_generic_splash_screen", false, false);
		}

		if (!this.settings.containsKey("preferences_appearance_use_force_button_bar_to_the_bottom")) {
			this.setBoolean("preferences_appearance_use_force_button_bar_to_the_bottom", false, false);
		}

		if (!this.settings.containsKey("preferences_appearance_image_quality")) {
			this.setInt("preferences_appearance_image_quality", 0, false);
		}

		this.save();
	}

	@Override
	public final void onLoaded() {
	}

	public DeviceAppearanceSettings(Context context) {
        super(context, "device_appearance.settings");
    }
}
