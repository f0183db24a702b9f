/*
 * Holds one Zebra intent setting, defaulting it from a string resource when the key is missing and
 * then saving in every case.
 */
package app.settings2;

import android.content.Context;

import com.consafelogistics.x2client.R;

public final class ZebraPreferences extends SettingsStore {

	public ZebraPreferences(Context context) {
		super(context, "device_scanner_zebra.settings");
	}

	@Override
	public final void onLoaded() {
	}

	@Override
	public final void initDefaults() {
		if (!settings.containsKey("preferences_zebra_intent_value")) {
			setString("preferences_zebra_intent_value", context.getString(R.string.preferences_zebra_intent_defaultvalue),
					false);
		}
		save();
	}

}
