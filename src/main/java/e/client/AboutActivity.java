/*
 * Shows an About screen as a list whose rows depend on currentView: the default view holds
 * version, scanner support, log, settings and folder rows plus links into the display metrics and
 * internal information sub-views. Tapping a row whose position holds a view code switches
 * currentView and rebuilds the list through refreshList, and back returns to the default view
 * before finishing. currentView survives recreation under the "currview" bundle key. The log row
 * does not open a sub-view: refreshList resets to the default list and offers a dialog to open or
 * delete the log file.
 */
package e.client;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import app.drawable.FormUtils;
import app.log.FileLog;
import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;
import app.settings2.DeviceAutoUpdateSettings;
import app.settings2.SettingsStore;
import app.ui.AboutDialogListener;
import app.ui.LogDialogListener;
import ui.about.AboutAdapter;
import ui.about.AboutItem;

public class AboutActivity extends BaseMenuActivity implements AdapterView.OnItemClickListener {
   /**
    * View codes kept in currentView and also stored in AboutItem.position, where onItemClick
    * matches them to pick the next view.
    */
   public static final int DEFAULT_VIEW = 0;
   private static final int DISPLAYMETRICS_VIEW = 3;
   private static final int SHOW_LOG_VIEW = 4;
   private static final int INTERNALINFO_VIEW = 5;

   public int currentView = DEFAULT_VIEW;
   public ListView listView;
   public AboutAdapter adapter;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.about);
      state.trackScreen("About");

      // An option to reset the installation of the app should be available if
      // autoupdate
      // is disabled but was enabled in the past.
      DeviceAutoUpdateSettings deviceAutoUpdateSettings = new DeviceAutoUpdateSettings(this);
      // The reset entry appears only when auto-update is not allowed now but the stored
      // "preferences_autoupdate_enabled" flag is still true.
      if (!deviceAutoUpdateSettings.autoUpdateAllowed
            && deviceAutoUpdateSettings.getBoolean("preferences_autoupdate_enabled", false)) {
         MenuEntry item = new MenuEntry();
         // actionType 1 is the value onEntrySelected tests for to show the reset confirmation
         // dialog.
         item.actionType = 1;
         item.title = getString(R.string.reset_installation);
         state.addEntry(item);
      }

      this.listView = this.findViewById(R.id.ListView1);
      adapter = new AboutAdapter(this, android.R.layout.two_line_list_item);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);

      // The saved view is restored before the first refreshList, so a recreated activity reopens
      // the same sub-view.
      if (savedInstanceState != null) {
         currentView = savedInstanceState.getInt("currview", DEFAULT_VIEW);
      }
      refreshList();
   }

   @Override
   public boolean onEntrySelected(MenuEntry entry) {
      // Only the reset entry (actionType 1) is handled; returning false leaves any other entry
      // unhandled.
      if (entry.actionType == 1) {
         AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
         confirmDialog.setCancelable(true);
         confirmDialog.setMessage(getString(R.string.reset_installation_msg));
         confirmDialog.setTitle(getString(R.string.reset_installation));
         confirmDialog.setPositiveButton(getString(R.string.reset_installation_confirm_yes),
               new AboutDialogListener(this, 1));
         confirmDialog.setNegativeButton(getString(R.string.reset_installation_confirm_no),
               new AboutDialogListener(this, 2));
         AlertDialog dialog = confirmDialog.create();
         dialog.show();
         return true;
      }
      return false;
   }

   /**
    * Regenerate current list.
    */
   public void refreshList() {
      // Every branch appends rows, and refreshList runs on each click, back press and resume, so
      // the adapter must be emptied first or rows would pile up.
      adapter.clear();

      final Resources res = getResources();
      if (currentView == DEFAULT_VIEW) {// default view
         AboutItem version = new AboutItem();
         version.title = res.getString(R.string.extend_version_title);
         // The version shown is a fixed string, not read from the package.
         version.summary = "100.0.0.5";
         adapter.add(version);

         AboutItem supportedScanners = new AboutItem();
         supportedScanners.title = res.getString(R.string.scanner_support_title);
         supportedScanners.summary = res.getString(R.string.scanner_support);
         adapter.add(supportedScanners);

         AboutItem log = new AboutItem();
         // Marking this row with SHOW_LOG_VIEW makes a tap on it go to the log branch below.
         log.position = SHOW_LOG_VIEW;
         log.title = res.getString(R.string.log_file_title);
         // A null or empty log path counts as logging disabled.
         if (FileLog.logPath == null || FileLog.logPath.isEmpty()) {
            log.summary = res.getString(R.string.logging_is_disabled);
         } else {
            log.summary = FileLog.logPath;
         }
         adapter.add(log);

         AboutItem settingsFolder = new AboutItem();
         settingsFolder.title = res.getString(R.string.settings_file_title);
         settingsFolder.summary = SettingsStore.getBaseDir(getApplicationContext());
         adapter.add(settingsFolder);

         // The public folder row is added only when X2App.IsX2Package returns false.
         if (!X2App.IsX2Package(this)) {
            AboutItem publicX2Folder = new AboutItem();
            publicX2Folder.title = res.getString(R.string.public_x2_folder_title);
            publicX2Folder.summary = FormUtils.getX2Folder().getPath();
            adapter.add(publicX2Folder);
         }

         AboutItem displayMetrics = new AboutItem();
         // Rows with an empty summary act as links; their position code selects the sub-view.
         displayMetrics.position = DISPLAYMETRICS_VIEW;
         displayMetrics.title = res.getString(R.string.display_metrics_more);
         displayMetrics.summary = "";
         adapter.add(displayMetrics);

         AboutItem internalInfo = new AboutItem();
         internalInfo.position = INTERNALINFO_VIEW;
         internalInfo.title = res.getString(R.string.internal_information_more);
         internalInfo.summary = "";
         adapter.add(internalInfo);

      } else if (currentView == DISPLAYMETRICS_VIEW) {// Display metrics
         String metrics = "";

         DisplayMetrics dm = new DisplayMetrics();
         // Reads the metrics of the window's default display into dm.
         getWindowManager().getDefaultDisplay().getMetrics(dm);

         metrics += "Resolution: " + dm.widthPixels + "x" + dm.heightPixels + "\n";
         metrics += "Exact ppi:" + dm.xdpi + "x" + dm.ydpi + "\n";
         metrics += "Dpi: " + dm.densityDpi + "\n";
         metrics += "Density: " + dm.density + "\n";
         metrics += "Density name: ";

         // Buckets are tested from highest down and the first match wins; e.g. density 2.625 fails
         // 4.0 and 3.0, passes 2.0 and gives "xhdpi", while 0.75 falls through to "ldpi".
         if (dm.density >= 4.0) {
            metrics += "xxxhdpi";
         } else if (dm.density >= 3.0) {
            metrics += "xxhdpi";
         } else if (dm.density >= 2.0) {
            metrics += "xhdpi";
         } else if (dm.density >= 1.5) {
            metrics += "hdpi";
         } else if (dm.density >= 1) {
            metrics += "mdpi";
         } else {
            metrics += "ldpi";
         }
         metrics += "\n";

         AboutItem displayMetrics = new AboutItem();
         displayMetrics.title = res.getString(R.string.display_metrics);
         displayMetrics.summary = metrics;
         adapter.add(displayMetrics);

      } else if (currentView == INTERNALINFO_VIEW) {// Extract local info
         String string = "";
         string += "Internal version count: 1000000005\n";

         AboutItem internals = new AboutItem();
         // Keeping INTERNALINFO_VIEW on this row means a tap on it stays in the same view and only
         // redraws.
         internals.position = INTERNALINFO_VIEW;
         internals.title = res.getString(R.string.internal_information);
         internals.summary = string;
         adapter.add(internals);

      } else if (currentView == SHOW_LOG_VIEW) {// View Log
         // The log view is never kept: currentView goes back to default and onResume runs
         // refreshList again, which rebuilds the default list under the dialog.
         currentView = DEFAULT_VIEW;
         onResume();

         final String logFile = FileLog.logPath;
         // With logging disabled no dialog is shown and the user just sees the default list again.
         if (logFile != null && !logFile.isEmpty()) {
            // Prompt for action to perform with current log file.
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setTitle("Log file");
            confirmDialog.setMessage("Choose log file action. The file is located here: \n" + logFile);
            confirmDialog.setPositiveButton("Open", new LogDialogListener(this, logFile, 0));
            confirmDialog.setNeutralButton("Delete", new LogDialogListener(this, logFile, 1));
            confirmDialog.setNegativeButton("Cancel", new AboutDialogListener(this, 0));
            AlertDialog dialog = confirmDialog.create();
            dialog.show();
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Written under the same key onCreate reads; SHOW_LOG_VIEW is never saved because
      // refreshList resets it at once.
      outState.putInt("currview", currentView);
   }

   @Override
   public void onBackPressed() {
      // Back from a sub-view returns to the default list instead of closing the activity.
      if (currentView != DEFAULT_VIEW) {
         currentView = DEFAULT_VIEW;
         refreshList();
      } else {
         finish();
      }
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      // The click position indexes the adapter, while item.position holds a view code; rows with
      // any other code leave currentView unchanged and only redraw.
      AboutItem item = (AboutItem) adapter.getItem(position);
      if (item.position == DISPLAYMETRICS_VIEW) {
         currentView = DISPLAYMETRICS_VIEW;
      } else if (item.position == INTERNALINFO_VIEW) {
         currentView = INTERNALINFO_VIEW;
      } else if (item.position == SHOW_LOG_VIEW) {
         currentView = SHOW_LOG_VIEW;
      }
      refreshList();
   }

   @Override
   public void onResume() {
      // The list is rebuilt on every resume, so values such as the log path are read fresh.
      refreshList();
      super.onResume();
   }

}
