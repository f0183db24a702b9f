/*
 * Keeps scanner-choice flags in their own settings file, where picking the disabled or the Zebra
 * option through its setter clears the competing flags. Defaults are written only for keys that
 * are missing, and onLoaded then reconciles the disabled flag with the Honeywell and Zebra flags.
 */
package app.settings2;

import android.content.Context;

public final class AutoDetectPreferences extends SettingsStore {

	public AutoDetectPreferences(Context context) {
		super(context, "device_scanner_use.settings");
	}

	@Override
	public final void initDefaults() {
		if (!settings.containsKey("preferences_autodetect_as_scanner")) {
			setBoolean("preferences_autodetect_as_scanner", true, false);
		}

		if (!settings.containsKey("preferences_disabled_scanner_use_value")) {
			setDisabledScanner(false, false);
		}
		if (!settings.containsKey("preferences_zebra_use_value")) {
			setZebraScanner(false);
		}
		if (!settings.containsKey("preferences_honeywell_use_value")) {
			setBoolean("preferences_honeywell_use_value", false, false);
		}
		save();
	}

	@Override
	public final void onLoaded() {

		// A missing Honeywell or Zebra key reads as true here, so only two explicit falses count
		// as no scanner; for example, both false with disabled false sets disabled to true and
		// requests an update.
		if (!getBoolean("preferences_honeywell_use_value", true) && !getBoolean("preferences_zebra_use_value", true)) {
			if (!getBoolean("preferences_disabled_scanner_use_value", false)) {
				setDisabledScanner(true, true);
			}
		} else {
			// If either scanner is on while disabled is true, or its key is missing, disabled is
			// cleared and the scanner flags stay as they are.
			if (getBoolean("preferences_disabled_scanner_use_value", true)) {
				setDisabledScanner(false, true);
			}
		}
	}

	public final void setDisabledScanner(boolean value, boolean update) {
		setBoolean("preferences_disabled_scanner_use_value", value, update);
		if (value) {
			setBoolean("preferences_honeywell_use_value", false, update);
			setBoolean("preferences_zebra_use_value", false, update);
		}
	}

	public final void setZebraScanner(boolean value) {
		setBoolean("preferences_zebra_use_value", value, false);
		if (value) {
			setBoolean("preferences_disabled_scanner_use_value", false, false);
			setBoolean("preferences_honeywell_use_value", false, false);
		}
	}

	/**
	 * Never requests an update; save() writes it.
	 */
	public final void setAutoDetectEnabled(boolean value) {
		setBoolean("preferences_autodetect_as_scanner", value, false);
	}

}
