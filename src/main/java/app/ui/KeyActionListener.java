/*
 * The outer object is cast to a different activity type in each mode. Passing the wrong activity
 * for a mode throws ClassCastException when a key arrives. Mode 0 shows the pressed key's name,
 * mode 1 logs on with Enter, and mode 2 checks a settings password with Enter. Mode 3 and all
 * other modes consume only the release of Enter.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import e.client.EditFunctionKeyActivity;
import e.client.LoginUserPasswordActivity;
import e.client.SettingsAccessLoginActivity;

public final class KeyActionListener implements View.OnKeyListener
{
    public final int mode;
    public final Object outer;

    public KeyActionListener(Object outer, int mode)
    {
        this.mode = mode;
        this.outer = outer;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        switch (mode)
        {
        case 0:
            // On key down the field is cleared, and on any other action it shows the key's name,
            // so releasing A leaves "KEYCODE_A". Returning false lets the view still receive the
            // event.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                ((EditFunctionKeyActivity) outer).shortcutKeyCodeEdit.setText("");
            }
            else
            {
                ((EditFunctionKeyActivity) outer).shortcutKeyCodeEdit.setText(
                        KeyEvent.keyCodeToString(event.getKeyCode()));
            }

            return false;

        case 1:
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
            {
                ((LoginUserPasswordActivity) outer).logon();
                return true;
            }

            return false;

        case 2:
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
            {
                SettingsAccessLoginActivity activity = (SettingsAccessLoginActivity) outer;

                // The typed text is compared with the password_settings_access setting. A mismatch
                // falls through to return false, so the key is not consumed.
                if (activity.passwordField.getText().toString()
                        .equals(activity.settingsStore.settings.getProperty(
                                "password_settings_access", "")))
                {
                    SettingsAccessLoginActivity.grantAccess(activity);
                    return true;
                }
            }

            return false;

        case 3:
            // Only the release of Enter returns true. The press of Enter and every other key
            // return false.
            if (keyCode != KeyEvent.KEYCODE_ENTER)
            {
                return false;
            }

            return event.getAction() == KeyEvent.ACTION_UP;

        default:
            if (keyCode != KeyEvent.KEYCODE_ENTER)
            {
                return false;
            }

            return event.getAction() == KeyEvent.ACTION_UP;
        }
    }
}
