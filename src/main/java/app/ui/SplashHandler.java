/*
 * Handles messages for the splash screen and reacts only to message 100. It opens the system
 * chooser when IsX2Package passes and the permissions screen otherwise.
 */
package app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import e.client.ChooseSystemsActivity;
import e.client.PermissionsActivity;
import e.client.SplashActivity;
import e.client.X2App;

public final class SplashHandler extends Handler {
    public final SplashActivity splashActivity;

    public SplashHandler(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 100) {
            if (X2App.IsX2Package(splashActivity)) {
                splashActivity.startActivity(new Intent(splashActivity.getBaseContext(), ChooseSystemsActivity.class));
            } else {
                splashActivity.startActivity(new Intent(splashActivity, PermissionsActivity.class));
            }
            // The splash activity finishes in both cases, so it is not left on the back stack.
            splashActivity.finish();
        }
    }
}
