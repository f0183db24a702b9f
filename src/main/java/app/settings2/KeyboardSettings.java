/*
 * Keeps two software keyboard flags in device_keyboard.settings; both default to true and are
 * written together by the save() at the end of initDefaults.
 */
package app.settings2;

import android.content.Context;

public final class KeyboardSettings extends SettingsStore {
	@Override
	public final void initDefaults() {
		// During construction settings is still empty here, so each check passes and both values
		// are queued.
		if(!this.settings.containsKey("preferences_keyboard_auto_show_software_keyboard")) {
			this.setBoolean("preferences_keyboard_auto_show_software_keyboard", true, false);
		}

		if (!this.settings.containsKey("preferences_keyboard_hide_if_hardware_one_exists")) {
			this.setBoolean("preferences_keyboard_hide_if_hardware_one_exists", true, false);
		}

		this.save();
	}

	@Override
	public final void onLoaded() {
	}

	public KeyboardSettings(Context context) {
        super(context, "device_keyboard.settings");
    }
}
