/*
 * Keeps Valtalor scanner settings in device_scanner_valtalor.settings: an enable flag, default
 * false, and an extra display info flag, default true.
 */
package app.settings2;

import android.content.Context;

public final class ValtalorScannerSettings extends SettingsStore {
	@Override
	public final void initDefaults() {
		// Off by default. SystemSettingsManager reads this key in both isScannerEnabled() and
		// isValtalorEnabled().
		if (!this.settings.containsKey("preferences_valtalor_scanner_enabled")) {
			this.setBoolean("preferences_valtalor_scanner_enabled", false, false);
		}
		// Both defaults are queued and then written to disk together by the single save() below.
		if (!this.settings.containsKey("preferences_valtalor_show_extra_display_info_enabled")) {
			this.setBoolean("preferences_valtalor_show_extra_display_info_enabled", true, false);
		}
		this.save();
	}

	@Override
	public final void onLoaded() {
	}

	public ValtalorScannerSettings(Context context) {
		super(context, "device_scanner_valtalor.settings");
	}
}
