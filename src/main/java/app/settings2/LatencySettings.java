/*
 * Supplies defaults for latency-testing settings: testing off, response-time display on, the mode
 * taken from a string resource, and a time of 500.
 */
package app.settings2;

import android.content.Context;

import com.consafelogistics.x2client.R;

public final class LatencySettings extends SettingsStore {

	public LatencySettings(Context context) {
		super(context, "device_testing_latency.settings");
	}

	@Override
	public final void onLoaded() {
	}

	@Override
	public final void initDefaults() {

		if (!settings.containsKey("preferences_testing_latency_enabled")) {
			setBoolean("preferences_testing_latency_enabled", false, false);
		}

		if (!settings.containsKey("preferences_testing_latency_display_response_time_enabled")) {
			setBoolean("preferences_testing_latency_display_response_time_enabled", true, false);
		}

		if (!settings.containsKey("preferences_testing_latency_mode")) {
			setString(
					"preferences_testing_latency_mode",
					context.getString(R.string.preferences_testing_latency_mode_defaultvalue),
					false);
		}

		// The time goes in as the text "500" through setString, and like every default here it is
		// written only when its key is absent.
		if (!settings.containsKey("preferences_testing_latency_time")) {
			setString("preferences_testing_latency_time", String.valueOf(500), false);
		}

		save();
	}

}
