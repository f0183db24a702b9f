/*
 * Base for the function-key screens. On creation it reads the function-key settings file and
 * writes default values on the first run. It then parses the key list into shortcuts and takes the
 * key-id map from the launching intent.
 */
package app.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;

import app.layout.KeyedEntry;
import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;
import app.settings2.FunctionKeyEntry;
import app.settings2.ShortcutSettings;

public abstract class FunctionKeysBaseActivity extends BaseMenuActivity {
    public FunctionKeysBaseActivity parent;
    public ArrayList pending;
    public ArrayList<FunctionKeyEntry> shortcuts;
    public HashMap<String, KeyedEntry> funcKeyIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShortcutSettings shortcutSettings = new ShortcutSettings(this, "device_functionkeys.settings");
        // -99 is the default returned when the interval is unset. In that case defaults are
        // written: shortcuts disabled, an interval of 500 and a key list.
        int repeatInterval = shortcutSettings.getInt(-99, "preferences_fc_max_repeat_interval");
        if (repeatInterval == -99) {
            shortcutSettings.setBoolean("preferences_fc_enable_shortcuts", false, true);
            shortcutSettings.setInt("preferences_fc_max_repeat_interval", 500, true);
            // The default list is name;keys entries joined by a bar, with keys joined by commas:
            // OpenShortcutDialog;KEYCODE_F2|back;KEYCODE_BACK,KEYCODE_ESCAPE.
            shortcutSettings.setString("preferences_fc_function_keys",
                    "OpenShortcutDialog;" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F2) + "|back;" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK) + ","
                    + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ESCAPE), true);
        }
        this.shortcuts = android.support.v4.media.FunctionKeyStore.parseFunctionKeys(shortcutSettings.settings.getProperty("preferences_fc_function_keys", ""));
        // The extra is cast unchecked to a HashMap; getSerializableExtra yields null when the
        // intent has no funcskeyid.
        this.funcKeyIds = (HashMap) getIntent().getSerializableExtra("funcskeyid");
    }

    @Override
    public final boolean onEntrySelected(MenuEntry menuEntry) {
        // Always returns false, so menu selections are not handled on these screens.
        return false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
