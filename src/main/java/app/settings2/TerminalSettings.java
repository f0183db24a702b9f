/*
 * Keeps terminal identity settings in terminal.settings: a terminal name, default empty, and a
 * device-name flag, default false, queued on first run and written by one save().
 */
package app.settings2;

import android.content.Context;

public final class TerminalSettings extends SettingsStore {
    @Override
    public final void initDefaults() {
        if (!settings.containsKey("preferences_terminal_information_name")) {
            setString("preferences_terminal_information_name", "", false);
        }

        if (!settings.containsKey("preferences_terminal_information_use_device_name")) {
            setBoolean("preferences_terminal_information_use_device_name", false, false);
        }

        save();
    }

    @Override
    public final void onLoaded() {
    }

    public TerminalSettings(Context context) {
        super(context, "terminal.settings");
    }
}
