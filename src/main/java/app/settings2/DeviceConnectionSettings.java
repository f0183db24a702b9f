/*
 * Keeps connection timing settings in device_connection.settings: read, connect and handshake
 * timeouts and a heartbeat interval, queued as defaults on first run and written in one save().
 */
package app.settings2;

import android.content.Context;

public final class DeviceConnectionSettings extends SettingsStore {
	@Override
	public final void initDefaults() {
		// Stored as strings; read them back with getInt(defaultValue, key), whose argument order
		// is the reverse of getBoolean.
		if (!this.settings.containsKey("preferences_read_timeout")) {
			 this.setInt("preferences_read_timeout", 60000, false);
		}

		if (!this.settings.containsKey("preferences_connect_timeout")) {
			 this.setInt("preferences_connect_timeout", 15000, false);
		}

		if (!this.settings.containsKey("preferences_handshake_timeout")) {
			 this.setInt("preferences_handshake_timeout", 300000, false);
		}

		if (!this.settings.containsKey("preferences_heartbeat_interval")) {
			 this.setInt("preferences_heartbeat_interval", 1, false);
		}

		this.save();
	}

	@Override
	public final void onLoaded() {
	}

	public DeviceConnectionSettings(Context context) {
        super(context, "device_connection.settings");
    }
}
