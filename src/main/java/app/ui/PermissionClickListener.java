/*
 * Handles clicks on PermissionsActivity. Mode 0 requests all of requiredPermissions under
 * requestCode. Any other mode opens the system Settings screen that matches deniedPermission, and
 * does nothing when that screen cannot apply. Unlisted permissions are logged and shown in a toast
 * instead.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.consafelogistics.x2client.R;

import app.log.FileLog;
import e.client.PermissionsActivity;

public final class PermissionClickListener implements View.OnClickListener
{
    public final int mode;
    public final PermissionsActivity activity;

    public PermissionClickListener(PermissionsActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        if (mode == 0)
        {
            // Targets of API 23 or later call the activity's own requestPermissions, while older
            // targets go through ActivityCompat. Both paths report results under the same
            // requestCode.
            boolean useNewStyle = activity.targetSdkVersion >= Build.VERSION_CODES.M;
            int requestCode = activity.requestCode;

            if (useNewStyle)
            {
                activity.requestPermissions(activity.requiredPermissions, requestCode);
            }
            else
            {
                ActivityCompat.requestPermissions(activity, activity.requiredPermissions, requestCode);
            }
        }
        else
        {
            String permission = activity.deniedPermission;
            String action;

            switch (permission)
            {
            case "android.permission.WRITE_EXTERNAL_STORAGE":
            case "android.permission.READ_EXTERNAL_STORAGE":
            // API 33 and up ask for these instead (PermissionsActivity.requiredPermissions)
            case "android.permission.READ_MEDIA_AUDIO":
            case "android.permission.READ_MEDIA_IMAGES":
            case "android.permission.READ_MEDIA_VIDEO":
                // Storage and media permissions send the user to this app's details page in
                // Settings.
                action = "android.settings.APPLICATION_DETAILS_SETTINGS";
                break;

            case "android.permission.MANAGE_EXTERNAL_STORAGE":
                // The all-files-access screen is opened only on Android 11 and later. On older
                // releases the click does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    action = "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION";
                    break;
                }

                return;

            default:
                // The message takes the form "[permission notice] ", and the same text goes to
                // both the log and a long toast.
                String errorMessage = String.format(
                        "[%s %s] ",
                        new Object[] {
                                permission,
                                activity.getString(R.string.permission_Not_Handled)
                        });

                FileLog.error("PermissionsActivity", errorMessage);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // The "package:" URI points Settings at this app's own entry. FLAG_ACTIVITY_NEW_TASK
            // starts that screen in its own task.
            Intent intent = new Intent(action, Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
