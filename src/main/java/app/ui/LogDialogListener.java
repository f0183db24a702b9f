/*
 * Handles dialog clicks for three actions chosen by the code given at construction. Action 0 opens
 * the log file at path in a text viewer through a FileProvider content URI; if the file is missing
 * it shows a toast and calls onResume again. Action 1 deletes the file and reopens logging at the
 * same path. Any other code opens the system screen for allowing unknown app sources, and logs a
 * failure to start it.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import e.client.AboutActivity;

import java.io.File;

import app.log.FileLog;

public final class LogDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;
    /**
     * Actions 0 and 1 use path as the log file; the default branch uses it only as the log tag.
     */
    public final String path;

    public LogDialogListener(Activity activity, String path, int action) {
        this.action = action;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (action) {
            case 0:
                // Action 0 needs the activity to be an AboutActivity, or this cast throws.
                final AboutActivity aboutActivity = (AboutActivity) activity;
                aboutActivity.currentView = 0;
                final File file = new File(path);
                final Intent intent = new Intent("android.intent.action.VIEW");
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths, and it runs before the existence check.
                final Uri uriForFile = FileProvider.getUriForFile(aboutActivity, "com.consafelogistics.x2client.provider", file);
                // The URI is built first, but the viewer starts only if the file exists. The last
                // flag grants read access to the content URI.
                if (file.exists()) {
                    intent.setDataAndType(uriForFile, "text/plain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(524288);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    aboutActivity.startActivity(intent);
                    return;
                }
                Toast.makeText(aboutActivity.getApplicationContext(), "The log file does not exist. Make sure logging is enabled in the Preferences menu", Toast.LENGTH_SHORT).show();
                aboutActivity.onResume();
                return;
            case 1:
                final AboutActivity aboutActivity2 = (AboutActivity) activity;
                final String message = android.support.v4.media.StringHelpers.concat("Deleting ", path);
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(aboutActivity2.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                new File(path).delete();
                // Logging is reopened at verbose level right after the delete, so later log lines
                // go to the same path again.
                FileLog.open(path, Log.VERBOSE, 1000000);
                return;
            default:
                try {
                    // From Android 8.0 (API 26) unknown sources are allowed per app, so that
                    // screen is opened; older versions get the security settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"));
                    } else {
                        activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                    }
                } catch (Exception e) {
                    // A failure to start the settings screen, such as ActivityNotFoundException,
                    // is logged rather than thrown out of the click.
                    FileLog.errorWithException(path, "Error in alertUserToChangeUnknownSourcesSetting() start activity", e);
                }
        }
    }
}
