/*
 * Fills wedge defaults: the scanner flag off, with the prefix and suffix taken from string
 * resources through the store's context. Each default is written only if its key is missing, and
 * save runs afterward in every case.
 */
package app.settings2;

import android.content.Context;

import com.consafelogistics.x2client.R;

public final class WedgePreferences extends SettingsStore {

	public WedgePreferences(Context context) {
		super(context, "device_scanner_wedge.settings");
	}

	@Override
	public final void onLoaded() {
	}

	@Override
	public final void initDefaults() {
		if (!settings.containsKey("preferences_Wedge_scanner_value")) {
			setBoolean("preferences_Wedge_scanner_value", false, false);
		}

		if (!settings.containsKey("preferences_wedge_prefix_value")) {
			setString("preferences_wedge_prefix_value", context.getString(R.string.preferences_wedge_prefix_defaultvalue),
					false);
		}

		if (!settings.containsKey("preferences_wedge_suffix_value")) {
			setString("preferences_wedge_suffix_value", context.getString(R.string.preferences_wedge_suffix_defaultvalue),
					false);
		}

		save();
	}

}
