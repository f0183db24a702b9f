/*
 * Handles clicks for several screens. The action code picks a branch, and target is cast to the
 * type that branch expects, so pairing an action with the wrong target throws ClassCastException.
 * Action 1 checks a URL field and starts a background settings download. Actions 3 and 5 mark a
 * row-edit dialog changed and dismiss it, and action 4 shows a date dialog. Any code above 5
 * forwards the clicked view's tag to every holder of an action row.
 */
package app.ui;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.consafelogistics.x2client.R;

import e.client.AvailableShortcutsActivityDetailed;
import e.client.ImportSettingsActivity;
import e.client.TestBarcodeActivity;

import java.util.Vector;

import app.grid.DateField;
import app.grid.RowEditDialog;
import app.grid.RowEditDialogB;
import app.settings.SettingsDownloadTask;
import app.settings.SettingsUrls;
import app.ui.buttons.ActionButtonRow;
import app.nav.MenuEntry;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ActionClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ((AvailableShortcutsActivityDetailed) target).onBackPressed();
                return;
            case 1:
                final ImportSettingsActivity importSettingsActivity = (ImportSettingsActivity) target;
                // The text is trimmed only for this test; a blank or whitespace-only URL shows a
                // long toast and starts no download.
                if (importSettingsActivity.urlInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(importSettingsActivity, importSettingsActivity.getString(R.string.import_system_missing_url_value), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Toast.makeText(importSettingsActivity, importSettingsActivity.getString(R.string.import_system_fetching_settings_please_wait), Toast.LENGTH_SHORT).show();
                    String readText = ViewHelpers.readText(importSettingsActivity.urlInput);
                    SettingsUrls settingsUrls = new SettingsUrls();
                    // The typed URL is the primary address, and the activity's four stored URLs
                    // are filled in as the fallbacks in this order.
                    settingsUrls.primaryUrl = readText;
                    settingsUrls.fallbackUrl = importSettingsActivity.idpUrl;
                    settingsUrls.secondFallbackUrl = importSettingsActivity.profileIdpUrl;
                    settingsUrls.thirdFallbackUrl = importSettingsActivity.hostIdpUrl;
                    settingsUrls.fourthFallbackUrl = importSettingsActivity.xmlUrl;
                    final android.support.v4.media.session.SettingsLoader taskHolder = new android.support.v4.media.session.SettingsLoader();
                    androidx.constraintlayout.core.state.TokenRefreshCallback callback = new androidx.constraintlayout.core.state.TokenRefreshCallback(importSettingsActivity);
                    SettingsDownloadTask settingsDownloadTask = new SettingsDownloadTask(taskHolder, callback);
                    // The holder and task refer to each other: the task receives the holder in its
                    // constructor, and the holder is given the task afterwards.
                    taskHolder.a = settingsDownloadTask;
                    // execute takes a varargs array, here holding the single SettingsUrls bundle.
                    settingsDownloadTask.execute(new SettingsUrls[]{settingsUrls});
                    return;
                }
            case 2:
                TestBarcodeActivity testBarcodeActivity = (TestBarcodeActivity) target;
                // The list is cleared and a new adapter is built over that same list;
                // DialogRunnable with code 2 is then run on the UI thread.
                testBarcodeActivity.barcodes.clear();
                testBarcodeActivity.barcodeAdapter = new ArrayAdapter<>(testBarcodeActivity, android.R.layout.simple_list_item_1, testBarcodeActivity.barcodes);
                testBarcodeActivity.runOnUiThread(new DialogRunnable(testBarcodeActivity, 2));
                return;
            case 3:
                RowEditDialog rowEditDialog = (RowEditDialog) target;
                // changed is set before dismissing, so anything that reads it after the dismissal
                // sees true.
                rowEditDialog.changed = true;
                rowEditDialog.getDialog().dismiss();
                return;
            case 4:
                ((DateField) target).dialog.show();
                return;
            case 5:
                RowEditDialogB rowEditDialogB = (RowEditDialogB) target;
                rowEditDialogB.changed = true;
                rowEditDialogB.getDialog().dismiss();
                return;
            default:
                // Every holder in the row's buttons gets the same MenuEntry, taken from the
                // clicked view's tag, which must therefore be a MenuEntry.
                for (ActivityHolder menuButton : (Vector<ActivityHolder>) ((ActionButtonRow) target).buttons) {
                    menuButton.activity.onEntrySelected((MenuEntry) view.getTag());
                }
                return;
        }
    }
}
