/*
 * Keeps shortcut key settings in a file named by the caller: an enable flag, default false, a
 * maximum repeat interval of 500, and a function-key string.
 */
package app.settings2;

import android.content.Context;
import android.view.KeyEvent;

public final class ShortcutSettings extends SettingsStore {

    public ShortcutSettings(Context context, String path) {
        super(context, path);
    }

    @Override
    public final void initDefaults() {
        // Default settings are written here
        if (!settings.containsKey("preferences_fc_enable_shortcuts")) {
            setBoolean("preferences_fc_enable_shortcuts", false, false);
        }

        if (!settings.containsKey("preferences_fc_max_repeat_interval")) {
            setInt("preferences_fc_max_repeat_interval", 500, false);
        }

        if (!settings.containsKey("preferences_fc_function_keys")) {
            // With KeyEvent.keyCodeToString names this builds
            // "OpenShortcutDialog;KEYCODE_F2|back;KEYCODE_BACK,KEYCODE_ESCAPE".
            String defaultShortcutsSetting = "OpenShortcutDialog;" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F2) + "|back;" +
                    KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK) + "," + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ESCAPE);

            setString("preferences_fc_function_keys", defaultShortcutsSetting, false);
        }

        save();
    }

    @Override
    public final void onLoaded() {
    }
}
