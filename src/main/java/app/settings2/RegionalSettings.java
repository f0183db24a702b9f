/*
 * Keeps number formatting settings in device_regional.settings: whether to override the system
 * decimal separator, plus decimal and group separator values.
 */
package app.settings2;

import android.content.Context;

import com.consafelogistics.x2client.R;

public final class RegionalSettings extends SettingsStore {
	@Override
	public final void initDefaults() {
		if (!this.settings.containsKey("preferences_decimal_separator_override_system_default")) {
			this.setBoolean("preferences_decimal_separator_override_system_default", false, false);
		}

		if (!this.settings.containsKey("preferences_decimal_separator_value")) {
			// Both separator defaults come from string resources, using the context SettingsStore
			// assigns before load() runs; the override flag starts false.
			this.setString("preferences_decimal_separator_value", this.context.getString(R.string.preferences_decimal_separator_defaultvalue), false);
		}

		if (!this.settings.containsKey("preferences_group_separator_value")) {
			this.setString("preferences_group_separator_value", this.context.getString(R.string.preferences_group_separator_defaultvalue), false);
		}

		this.save();
	}

	@Override
	public final void onLoaded() {
	}

	public RegionalSettings(Context context) {
        super(context, "device_regional.settings");
    }
}
