/*
 * Holds the app on a permissions screen until storage access is granted, then moves on to system
 * selection. onCreate picks the permission list for the running API level and reads the target
 * SDK. Each onResume checks that list in order and shows the request panel for the first
 * permission missing. When every permission is held, it starts ChooseSystemsActivity or shows the
 * unknown-sources dialog. onRequestPermissionsResult moves on the same way after a full grant, and
 * after a denial either shows a toast or switches to the settings panel. awaitingSettingsReturn
 * makes the next resume skip its checks, so the same step is not run twice.
 */
package e.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.consafelogistics.x2client.R;

import app.log.FileLog;
import app.settings2.DeviceAutoUpdateSettings;
import app.ui.FinishOnCancelListener;
import app.ui.LogDialogListener;
import app.ui.PermissionClickListener;

public class PermissionsActivity extends Activity {
    /**
     * Only permission results carrying this code are handled in onRequestPermissionsResult;
     * results with any other code go to the superclass.
     */
    public final int requestCode = 1;
    public Button grantButton, settingsButton;
    public int targetSdkVersion;
    public LinearLayout openSettingsContainer, requestPermissionContainer;
    /**
     * Set when the settings prompt is shown or a permission request was fully granted; the next
     * onResume only clears it.
     */
    public boolean awaitingSettingsReturn;

    public static final int DEFAULT_RESULT = 0;
    public String[] requiredPermissions = new String[0];
    /**
     * Holds the first permission found missing by onResume, or the first one denied in a result;
     * it is an empty string when onResume finds none.
     */
    public String deniedPermission;
    public boolean autoUpdateDisabled;

    /**
     * Builds a cancelable dialog asking the user to allow installs from unknown sources. parent
     * and parentName go to the positive-button listener, and finishOnCancel goes to the cancel
     * listener. Any exception while building or showing the dialog is logged under parentName and
     * swallowed, so the caller carries on.
     */
    public static void showUnknownSourcesDialog(final Activity parent, final boolean finishOnCancel, final String parentName) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);

            builder.setCancelable(true);
            builder.setMessage(parent.getString(R.string.update_allow_unknown_sources_message));
            builder.setTitle(parent.getString(R.string.update_allow_unknown_sources_title));
            builder.setPositiveButton(parent.getString(R.string.update_allow_unknown_sources_button), new LogDialogListener(parent, parentName, 2));
            builder.setOnCancelListener(new FinishOnCancelListener(parent, finishOnCancel));

            builder.create().show();
        } catch (Exception e) {
            FileLog.errorWithException(parentName, "Error in alertUserToChangeUnknownSourcesSetting()", e);
        }
    }

    public static boolean canInstallUnknownSources(Activity parent, String callingMethod) {
        try {
            Context context = parent.getApplicationContext();

            // From Android O the permission is per app, so the package manager answers for this
            // package. Older versions read the global INSTALL_NON_MARKET_APPS setting, where 1
            // counts as allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return context.getPackageManager().canRequestPackageInstalls();

            int security = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);

            return security == 1;
        } catch (Settings.SettingNotFoundException e) {
            FileLog.errorWithException(callingMethod, "Error in unknownSourcesPermitted()", e);
            // A missing setting counts as permitted, so callers move on to the next screen instead
            // of showing the dialog.
            return true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        awaitingSettingsReturn = false;
        setContentView(R.layout.permissions_layout);
        grantButton = findViewById(R.id.buttonPermission);
        settingsButton = findViewById(R.id.buttonSetting);
        openSettingsContainer = findViewById(R.id.openSettingsLayout);
        requestPermissionContainer = findViewById(R.id.requestPermissionLayout);

        openSettingsContainer.setVisibility(View.GONE);
        requestPermissionContainer.setVisibility(View.GONE);

        DeviceAutoUpdateSettings aUpdSettings = new DeviceAutoUpdateSettings(this);

        // Trace: when autoUpdateAllowed is true, the ternary yields false and autoUpdateDisabled
        // becomes true. Otherwise it is the negation of the stored enabled preference, whose
        // default of false gives true. While this is true, both resume and result handling skip
        // the unknown-sources check.
        autoUpdateDisabled = !(aUpdSettings.autoUpdateAllowed
                ? false
                : aUpdSettings.getBoolean("preferences_autoupdate_enabled", false));

        // get permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // From Android 13, storage read access is split into three media permissions, and
            // these replace the generic read and write ones.
            requiredPermissions = new String[]{
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
            };
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // From Android R, MANAGE_EXTERNAL_STORAGE is added; onResume tests it through
            // Environment.isExternalStorageManager.
            requiredPermissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
            };
        }
        else {
            requiredPermissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }

        grantButton.setOnClickListener(new PermissionClickListener(this, 0));
        settingsButton.setOnClickListener(new PermissionClickListener(this, 1));

        try {
            // Read once and used in onResume and in the denial handling to choose between the
            // platform and compat permission APIs. A failed lookup stores -1, which sends both
            // onto the compat path.
            targetSdkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            FileLog.errorWithException("PermissionsActivity", "Could not fetch target SDK version!", e);
            targetSdkVersion = -1;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onRequestPermissionsResult(int apiReqCode, String[] perms, int[] grantResults) {
        if (apiReqCode == requestCode) {
            // An empty grantResults array leaves this false, so it is handled as a denial.
            boolean requiredPermissionsGranted = false;
            if (grantResults.length > 0) {
                // Each granted entry sets the flag to true, and the first entry not granted resets
                // it and stops the loop. The flag therefore ends true only when every entry is
                // granted; for example, [granted, denied] ends false.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        requiredPermissionsGranted = false;
                        break;
                    }
                    // if reach here, means all permissions were granted
                    requiredPermissionsGranted = true;
                }
            }
            // required permissions granted; the resume that follows the permission dialog only
            // clears the flag, so it does not open the same screen or dialog again
            if (requiredPermissionsGranted) {
                if (autoUpdateDisabled || canInstallUnknownSources(this, "PermissionsActivity")) {
                    startActivity(new Intent(getBaseContext(), ChooseSystemsActivity.class));
                } else
                    showUnknownSourcesDialog(this, true, "PermissionsActivity");
                awaitingSettingsReturn = true;
            } else {
                String currentPermissionDenied = "";
                // i starts at -1 and is incremented before the test, so it always equals the index
                // of result and perms[i] names that result's permission. For example, [granted,
                // denied] picks perms[1].
                int i = -1;
                // get first denied permission, match it to perms array, and store it in denied
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        i++;
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            currentPermissionDenied = perms[i];
                            break;
                        }

                    }
                }

                deniedPermission = currentPermissionDenied;
                boolean userDenied = false;

                // A true rationale means the user denied without blocking further prompts, so a
                // short toast is enough and the request panel stays. False after a denial sends
                // the user to the settings panel instead.
                if (this.targetSdkVersion >= Build.VERSION_CODES.M)
                    userDenied = shouldShowRequestPermissionRationale(deniedPermission);
                else
                    userDenied = ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermission);

                if (userDenied)
                    Toast.makeText(this, this.getString(R.string.permission_Denied), Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(this, this.getString(R.string.permission_Go_To_Settings_And_Enable), Toast.LENGTH_LONG).show();
                    requestPermissionContainer.setVisibility(View.GONE);
                    openSettingsContainer.setVisibility(View.VISIBLE);
                    // The activity resumes when the permission dialog closes; this flag makes that
                    // resume keep the settings panel rather than rerun the checks.
                    awaitingSettingsReturn = true;
                }
            }
        } else
            super.onRequestPermissionsResult(apiReqCode, perms, grantResults);

    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onResume() {
        // The first resume after the settings prompt (or after a fully granted request, whose
        // result already moved on) leaves the screen as it is; the checks run again on the next
        // resume.
        if (awaitingSettingsReturn) {
            // first resume after settings editing
            awaitingSettingsReturn = false;
        } else {
            // Cleared first so it names only a permission found missing on this pass.
            deniedPermission = "";
            if (requiredPermissions != null) {
                for (String p : requiredPermissions) {
                    // The all-files grant is read from Environment.isExternalStorageManager on R
                    // and later, rather than from checkSelfPermission.
                    if (p.equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                        boolean isAllFiles;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            isAllFiles = Environment.isExternalStorageManager();
                        } else {
                            int res = this.checkSelfPermission(p);
                            isAllFiles = (res == PackageManager.PERMISSION_GRANTED);
                        }

                        if (!isAllFiles) {
                            // The first missing permission ends the pass: it is recorded, the
                            // request panel replaces the settings panel, and super.onResume still
                            // runs before the early return.
                            deniedPermission = p;
                            requestPermissionContainer.setVisibility(View.VISIBLE);
                            openSettingsContainer.setVisibility(View.GONE);
                            super.onResume();
                            return;
                        }
                    } else if (this.targetSdkVersion >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) // check if permission has been granted
                        {
                            deniedPermission = p;
                            requestPermissionContainer.setVisibility(View.VISIBLE);
                            openSettingsContainer.setVisibility(View.GONE);
                            super.onResume();
                            return;
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                            deniedPermission = p;
                            requestPermissionContainer.setVisibility(View.VISIBLE);
                            openSettingsContainer.setVisibility(View.GONE);
                            super.onResume();
                            return;
                        }
                    }
                }
            }

            // Every permission is held at this point. The app moves on to system selection when
            // auto-update is off or unknown-source installs are allowed; otherwise it shows the
            // dialog with finishOnCancel set to true.
            if ((autoUpdateDisabled || canInstallUnknownSources(this, "PermissionsActivity"))) {
                startActivity(new Intent(getBaseContext(), ChooseSystemsActivity.class));
            } else
                showUnknownSourcesDialog(this, true, "PermissionsActivity");

        }
        super.onResume();
    }
}
