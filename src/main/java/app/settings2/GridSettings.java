/*
 * Keeps grid settings in device_grid.settings: a tap-action flag, default true, and a row height,
 * default 100, queued on first run and written by one save().
 */
package app.settings2;

import android.content.Context;

public final class GridSettings extends SettingsStore {
	@Override
	public final void initDefaults() {
		if (!this.settings.containsKey("preferences_action_on_tap_value")) {
			this.setBoolean("preferences_action_on_tap_value", true, false);
		}

		if (!this.settings.containsKey("preferences_appearance_grid_row_height")) {
			this.setInt("preferences_appearance_grid_row_height", 100, false);
		}

		this.save();
	}

	@Override
	public final void onLoaded() {
	}

	public GridSettings(Context context) {
        super(context, "device_grid.settings");
    }
}
