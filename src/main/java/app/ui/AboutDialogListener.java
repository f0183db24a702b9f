/*
 * Handles clicks on the about screen's dialogs, picking a branch from the action code given at
 * construction. Action 0 sets the activity's currentView to 0 and calls onResume again. Action 1
 * deletes the auto-update APK and its info file, deletes each settings file from the base and
 * custom directories, and renames each system settings file to a scrap name. It then shows a toast
 * and finishes the activity. Any other code makes a click do nothing.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.consafelogistics.x2client.R;

import e.client.AboutActivity;

import java.io.File;
import java.util.ArrayList;

import app.settings2.DefaultSystem;
import app.settings2.SettingsStore;
import app.settings2.SystemSettingsAdapter;
import app.settings2.DeviceConfig;
import app.update.AutoUpdateUtil;

public final class AboutDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AboutActivity activity;

    public AboutDialogListener(AboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (action) {
            case 0:
                activity.currentView = 0;
                activity.onResume();
                return;
            case 1:
                final Context applicationContext = activity.getApplicationContext();
                AutoUpdateUtil.deleteApk(activity);
                // The path is the auto-update directory, a file separator and autoupdateinfo.xml;
                // the boolean from delete is ignored, so a missing file is passed over.
                new File(android.support.v4.media.StringHelpers.appendToString(new StringBuilder().append(AutoUpdateUtil.getAutoUpdateDir(activity)), File.separator, "autoupdateinfo.xml")).delete();
                for (String fileName : (ArrayList<String>) SettingsStore.getSettingsFileNames()) {
                    StringBuilder builder = new StringBuilder().append(SettingsStore.getBaseDir(activity));
                    String separator = File.separator;
                    String basePath = android.support.v4.media.StringHelpers.appendToString(builder, separator, fileName);
                    new File(basePath).delete();
                    // device_autoupdate.settings is deleted only from the base directory; every
                    // other settings file is also deleted from the custom directory.
                    if (!fileName.equals("device_autoupdate.settings")) {
                        final String customPath = SettingsStore.getCustomDir(activity) + separator + fileName;
                        new File(customPath).delete();
                    }
                }
                // Each entry's payload is cast to DefaultSystem to get its file name, which is
                // looked up under a system_settings subdirectory.
                for (DeviceConfig entry : new SystemSettingsAdapter(activity, false).loadAllSettings()) {
                    String separator = File.separator;
                    final String relativePath = "system_settings" + separator + ((DefaultSystem) entry.payload).fileName;
                    final String systemPath = SettingsStore.getBaseDir(activity) + separator + relativePath;
                    File systemFile = new File(systemPath);
                    // The scrap name lower-cases the relative path and turns .awc into scrap.awc,
                    // e.g. system_settings/Main.awc becomes system_settings/mainscrap.awc; a name
                    // without .awc is only lower-cased.
                    final String scrapPath = SettingsStore.getBaseDir(activity) + separator + relativePath.toLowerCase().replace(".awc", "scrap.awc");
                    File scrapFile = new File(scrapPath);
                    // Any earlier scrap file is removed before the rename, so the current file
                    // takes that name; the rename's result is not checked.
                    if (scrapFile.exists()) {
                        scrapFile.delete();
                    }
                    systemFile.renameTo(scrapFile);
                    final String customSystemPath = SettingsStore.getCustomDir(activity) + separator + relativePath;
                    // The custom copy is deleted outright rather than kept as scrap.
                    new File(customSystemPath).delete();
                }
                // The toast is built on the application context because the activity finishes on
                // the next line.
                Toast.makeText(applicationContext, activity.getString(R.string.update_at_next_login), Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            default:
        }
    }
}
