/*
 * Handles clicks on the settings login screen. Action 0 sets result 0 and closes the screen. Any
 * other code grants access only when the typed text exactly equals the stored
 * password_settings_access value.
 */
package app.ui;

import android.view.View;

import e.client.SettingsAccessLoginActivity;

public final class SettingsAccessClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsAccessLoginActivity activity;

    public SettingsAccessClickListener(SettingsAccessLoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.setResult(0);
                activity.finish();
                return;
            default:
                // A non-matching password does nothing: no message is shown and the screen stays
                // open.
                if (activity.passwordField.getText().toString().equals(activity.settingsStore.settings.getProperty("password_settings_access", ""))) {
                    SettingsAccessLoginActivity.grantAccess(activity);
                }
                return;
        }
    }
}
