/*
 * Keeps general settings in general.settings; initDefaults seeds password_settings_access only
 * when absent, then saves every time.
 */
package app.settings2;

import android.content.Context;

public final class GeneralSettings extends SettingsStore
{
    public GeneralSettings(Context context)
    {
        super(context, "general.settings");
    }

    @Override
    public final void initDefaults()
    {
        if(!settings.containsKey("password_settings_access"))
            setString("password_settings_access", "PLACEHOLDER_PASSWORD", false);
        save();
    }

    @Override
    public final void onLoaded() { }
}
