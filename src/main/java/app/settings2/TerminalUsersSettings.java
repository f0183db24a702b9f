/*
 * Keeps the recent users value under terminal_recent_users in a file named by the caller; on first
 * run it is written as an empty string.
 */
package app.settings2;

import android.content.Context;

public final class TerminalUsersSettings extends SettingsStore {

    public TerminalUsersSettings(Context context, String filename) {
        super(context, filename);
    }

    @Override
    public final void initDefaults() {
        // Default settings are written here
        if (!settings.containsKey("terminal_recent_users")) {
            setString("terminal_recent_users", "", false);
        }
        save();
    }

    @Override
    public final void onLoaded() {
    }
}
