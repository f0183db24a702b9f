/*
 * Shows the configured systems for the user to pick and connect to, applies any administrator
 * configuration found in the application restrictions, and routes the options menu to the
 * settings, about and barcode test screens. onCreate sets up the views and the five menu entries.
 * onResume does most of the work each time the screen returns: it refreshes the scanner entry,
 * reports a cancelled update, stages settings files, reopens logging, loads the systems, applies
 * the restrictions and decides managedByAdmin, then rebinds the list. openScreen turns an action
 * code into a screen; for a password-protected screen it starts a login whose request code is that
 * same action code, and onActivityResult hands it back to openScreen. Tapping a row starts a login
 * screen for that system.
 */
package e.client;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.consafelogistics.x2client.R;

import app.drawable.FormUtils;
import app.log.FileLog;
import app.model.LoginMethod;
import app.nav.BaseMenuActivity;
import app.nav.ConfigLoader;
import app.nav.MenuEntry;
import app.settings2.AstroSettingsAdapter;
import app.settings2.AutoDetectPreferences;
import app.settings2.DefaultSystem;
import app.settings2.DeviceConfig;
import app.settings2.DeviceConfigView;
import app.settings2.LoggingSettings;
import app.settings2.SystemListAdapter;
import app.settings2.SystemSettingsAdapter;
import app.settings2.SystemSettingsManager;
import app.update.AutoUpdateUtil;
import app.update.UpdateException;

import java.io.File;
import java.util.ArrayList;

public class ChooseSystemsActivity
extends BaseMenuActivity 
implements AdapterView.OnItemClickListener
{
	/**
     * Menu entry for scan barcode
     */
	public MenuEntry testBarcodeEntry;
	
	/**
	 * Holds the system settings; its isScannerEnabled result decides whether the barcode test
	 * entry is enabled.
	 */
	public SystemSettingsManager store;
	/**
	 * Stays false until onResume has checked the restrictions; openScreen reads it to refuse the
	 * manage systems action.
	 */
	public boolean managedByAdmin;
	
	public ListView systemList;
	public TextView managedConfigText;
	public TextView noSystemsText;
	/**
	 * Loads the stored systems as DeviceConfig entries; onResume calls it before the administrator
	 * configuration is applied and again after it.
	 */
	public AstroSettingsAdapter astroAdapter;
	
	
	@Override
	public final boolean onEntrySelected(MenuEntry entry) {
		// The action code set on each entry in onCreate selects the screen; the selection is
		// always reported as handled.
		this.openScreen(entry.actionType);
		return true;
	}
	
	/**
	 * Called from onCreate and again in each onResume, so a logging or orientation preference
	 * changed elsewhere takes effect when this screen returns. With logging enabled, which is the
	 * default when the preference is unset, it opens log.txt in the app's external files folder,
	 * passing 2 and 1000000; otherwise it only sets FileLog.minLevel to 99.
	 */
	public final void initLogging() {
		LoggingSettings logPrefs = new LoggingSettings(this);
		if(logPrefs.getBoolean("preferences_log_enable_logging", true)) {
			FileLog.open(getExternalFilesDir("") + File.separator + "log.txt", 2, 1000000);
		}
		else {
			FileLog.minLevel = 99;
		}
		FormUtils.applyOrientationPreference(this);
	}
	
	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initLogging();
		store = new SystemSettingsManager(this, 3);
		setTitle(R.string.system_connect_caption);
		this.setContentView(R.layout.choose_system);
		systemList = findViewById(R.id.systems);
		// Tints the list selector with the pressed colour using SRC_IN, so the highlight keeps the
		// selector's shape but takes that colour.
		systemList.getSelector().setColorFilter(getResources().getColor(R.color.pressed), PorterDuff.Mode.SRC_IN);
		managedConfigText = findViewById(R.id.textManagedConfiguration);
		noSystemsText = findViewById(R.id.textNoSystems);
		astroAdapter = new AstroSettingsAdapter(this);
		systemList.setOnItemClickListener(this);
		
		// Starts false; only onResume sets the real value, after reading the restrictions.
		managedByAdmin = false;
		
		// Define items to show in menu
		MenuEntry openEntry = new MenuEntry();
		// The actionType values are what openScreen switches on: 1 manage systems, 5 function
		// keys, 2 about, 3 preferences, 4 barcode test.
		openEntry.actionType = 1;
		openEntry.title = getResources().getString(R.string.manage_systems);
		
		MenuEntry openEntryFunctionKeys = new MenuEntry();
		openEntryFunctionKeys.actionType = 5;
		openEntryFunctionKeys.title= getResources().getString(R.string.manage_function_keys);
		
		MenuEntry aboutEntry = new MenuEntry();
		aboutEntry.actionType = 2;
		aboutEntry.title = getResources().getString(R.string.about);
		
		MenuEntry prefEntry = new MenuEntry();
		prefEntry.actionType = 3;
		prefEntry.title = getResources().getString(R.string.preferences);
		
		// Kept in a field because onResume toggles its enabled flag later.
		testBarcodeEntry = new MenuEntry();
		testBarcodeEntry.actionType = 4;
		testBarcodeEntry.title = getResources().getString(R.string.test_barcode);
		
		// Entries are added in this order, not in action code order; openScreen uses only
		// actionType, so reordering here does not change which screen opens.
		state.addEntry(openEntry);
		state.addEntry(openEntryFunctionKeys);
		state.addEntry(prefEntry);
		state.addEntry(testBarcodeEntry);
		state.addEntry(aboutEntry);
		
		// If the intent preference is set, auto detection is switched on and saved; this runs on
		// each creation, and a false or missing value leaves auto detection as it was.
		AutoDetectPreferences ap = new AutoDetectPreferences(this);
		if (ap.getBoolean("preferences_zebra_intent_use_value", false)){
			ap.setAutoDetectEnabled(true);
			ap.save();
		}
	}
	
	public void onClick(View v) {
	}
	
	@Override
	public final void onResume()
	{
		super.onResume();
		// Re-evaluated on each resume because the scanner setting can change on the preferences
		// screen. The menu is then invalidated so it picks up the new enabled state. The settings
		// stores are read again for it, as they hold the values read when they were made.
		store = new SystemSettingsManager(this, 3);
		if (store.isScannerEnabled()) {
			testBarcodeEntry.enabled = true;
		}
		else {
			testBarcodeEntry.enabled = false;
		}
		this.invalidateOptionsMenu();
    	
		//Send a message to user if the update had been cancelled
        if (AutoUpdateUtil.busy) {
            AutoUpdateUtil.busy = false;
            AutoUpdateUtil.deleteApk(this);
            String msg = getString(R.string.update_logged_out_due_to_cancel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        
        // Staging runs only on Android 8.0 (API 26) and later.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	try {
				//Check for updated settings files if the application is not the X2 package
				if (!X2App.IsX2Package(this)) {
					FormUtils.stageUpdateFiles(this);
				}
			} 
        	catch (UpdateException e) {
				// Both failure paths log the error and show a short notice, then the resume
				// carries on, so a failed staging does not stop the system list from loading.
				FileLog.errorWithException("ChooseSystemsActivity", "Error when checking and updating for updated settings files in X2 public folder.", e);
				Toast.makeText(this,"Error checking update!",Toast.LENGTH_LONG).show();
			}
        	catch (Exception e) {
				FileLog.errorWithException("ChooseSystemsActivity", "Unexpected Error when checking and updating for updated settings files in X2 public folder.", e);
				Toast.makeText(this,"Unexpected Error checking update!",Toast.LENGTH_LONG).show();
			}
        }
		
		// Logging is reopened after staging so its setting is read at this point of the resume.
		initLogging();
		
		// Loaded before the restrictions are applied; reloaded below when the restrictions bundle
		// is non-empty, so the list shows deleted and newly loaded systems.
		ArrayList<DeviceConfig> entryList = astroAdapter.loadAllSettings();
		// This starting value never reaches managedByAdmin on its own; the check after the
		// restrictions block decides it.
		boolean managed = true;
		
		// Apply the managed configuration (AppConfig) given by the administrator
		ConfigLoader configLoader = new ConfigLoader();
		configLoader.logTag = "AppConfig";
		configLoader.entries = entryList;
		RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		// activity holds the RestrictionsManager, which the managed check below reads again, and
		// actionBar holds this activity, used as the Context when systems are deleted.
		configLoader.activity = restrictionsManager;
		configLoader.actionBar = this;
		if (restrictionsManager != null) {
			Bundle restrictions = restrictionsManager.getApplicationRestrictions();
			if (restrictions != null) {
				FileLog.debug((String) configLoader.logTag, "Restrictions size: " + restrictions.size());
				if (restrictions.size() > 0) {
					FileLog.debug((String) configLoader.logTag, "AppConfig is found");
					FileLog.debug((String) configLoader.logTag, "Applying AppConfig");
					Bundle appRestrictions = ((RestrictionsManager) configLoader.activity).getApplicationRestrictions();
					if (appRestrictions == null) {
						FileLog.debug((String) configLoader.logTag, "Error appRestrictions not found");
					}
					else {
						FileLog.debug((String) configLoader.logTag, "Start reading configuration option: OPT_EnableManagedSystems");
						// Bundle.getBoolean returns false for a missing key, so an unset option
						// skips loading and deleting altogether.
						boolean enableManagedSystems = appRestrictions.getBoolean(configLoader.prefixedKey("OPT_", "EnableManagedSystems"));
						FileLog.debug((String) configLoader.logTag, "Finished reading configuration option: OPT_EnableManagedSystems. Value: " + enableManagedSystems);
						if (enableManagedSystems) {
							FileLog.debug((String) configLoader.logTag, "Start reading configuration option: OPT_NumberOfSystems");
							// A missing value is null, which Integer.valueOf rejects with
							// NumberFormatException, leaving the default of 1. The result is
							// clamped to 1..2: "5" becomes 2, "0" becomes 1, "abc" stays 1.
							String numberOfSystemsValue = appRestrictions.getString(configLoader.prefixedKey("OPT_", "NumberOfSystems"));
							int numberOfSystems = 1;
							try {
								numberOfSystems = Integer.valueOf(numberOfSystemsValue);
								if (numberOfSystems < 1) {
									FileLog.debug((String) configLoader.logTag, "Error numberOfSystems is less than 1, defaulting to 1 instead");
									numberOfSystems = 1;
								}
								else if (numberOfSystems > 2) {
									FileLog.debug((String) configLoader.logTag, "Error numberOfSystems is more than 2, defaulting to 2 instead");
									numberOfSystems = 2;
								}
							}
							catch (NumberFormatException e) {
								FileLog.debug((String) configLoader.logTag, "Error converting string to integer for: OPT_NumberOfSystems. Value: " + numberOfSystemsValue);
							}
							FileLog.debug((String) configLoader.logTag, "Finished reading configuration option: OPT_NumberOfSystems. Value: " + numberOfSystems);
							FileLog.debug((String) configLoader.logTag, "Start reading configuration option: OPT_DeleteAllExistingSystems");
							boolean deleteAllExistingSystems = appRestrictions.getBoolean(configLoader.prefixedKey("OPT_", "DeleteAllExistingSystems"));
							FileLog.debug((String) configLoader.logTag, "Finished reading configuration option: OPT_DeleteAllExistingSystems. Value: " + deleteAllExistingSystems);
							if (deleteAllExistingSystems) {
								// Every stored system is removed by deleting the file at its
								// payload path; each payload must be a DefaultSystem or the cast
								// fails.
								FileLog.debug((String) configLoader.logTag, "Starting to delete every system...");
								SystemSettingsAdapter settingsAdapter = new AstroSettingsAdapter((Context) configLoader.actionBar);
								ArrayList<DeviceConfig> existingSystems = settingsAdapter.loadAllSettings();
								for (DeviceConfig system : existingSystems) {
									FileLog.debug((String) configLoader.logTag, "Deleting system: " + system.name);
									DefaultSystem payload = (DefaultSystem) system.payload;
									SystemSettingsManager.deleteFile(payload.path);
								}
								FileLog.debug((String) configLoader.logTag, existingSystems.size() + " number of systems deleted");
								FileLog.debug((String) configLoader.logTag, "Deleting every system finished");
							}
							// After the clamp numberOfSystems is 1 or 2, so the SYS1_ keys are
							// always loaded and the SYS2_ keys only when it is 2.
							if (numberOfSystems > 0) {
								configLoader.loadConfig("SYS1_", appRestrictions);
							}
							managed = true;
							if (numberOfSystems > 1) {
								configLoader.loadConfig("SYS2_", appRestrictions);
							}
						}
						FileLog.debug((String) configLoader.logTag, "Finished applying AppConfig");
					}
					// Reloaded so the list reflects the deletions and the systems just written
					// from the restrictions.
					entryList = astroAdapter.loadAllSettings();
				}
				else {
					FileLog.debug((String) configLoader.logTag, "AppConfig is not found");
				}
			}
			else {
				FileLog.debug((String) configLoader.logTag, "AppConfig is not found");
			}
		}
		else {
			FileLog.debug((String) configLoader.logTag, "AppConfig is not found");
		}
		
		// Systems count as managed only if both options are set
		Bundle managedRestrictions = configLoader.activity == null ? null : ((RestrictionsManager) configLoader.activity).getApplicationRestrictions();
		if (managedRestrictions != null) {
			FileLog.debug((String) configLoader.logTag, "Start reading configuration option: OPT_EnableManagedSystems");
			boolean enableManagedSystems = managedRestrictions.getBoolean(configLoader.prefixedKey("OPT_", "EnableManagedSystems"));
			FileLog.debug((String) configLoader.logTag, "Finished reading configuration option: OPT_EnableManagedSystems. Value: " + enableManagedSystems);
			FileLog.debug((String) configLoader.logTag, "Start reading configuration option: OPT_DeleteAllExistingSystems");
			boolean deleteAllExistingSystems = managedRestrictions.getBoolean(configLoader.prefixedKey("OPT_", "DeleteAllExistingSystems"));
			FileLog.debug((String) configLoader.logTag, "Finished reading configuration option: OPT_DeleteAllExistingSystems. Value: " + deleteAllExistingSystems);
			if (!enableManagedSystems || !deleteAllExistingSystems) {
				managed = false;
			}
		}
		else {
			managed = false;
		}
		
		// Managed mode shows the managed notice and hides the empty notice; otherwise the empty
		// notice shows only when no systems were loaded.
		managedByAdmin = managed;
		if(managedByAdmin) {
			managedConfigText.setVisibility(View.VISIBLE); 
			noSystemsText.setVisibility(View.GONE);
		}
		else {
			managedConfigText.setVisibility(View.GONE);
			if(entryList.size() == 0) {
				noSystemsText.setVisibility(View.VISIBLE);
			}
			else {
				noSystemsText.setVisibility(View.GONE);
			}
		}
		
		// A new adapter is built on each resume from the latest list, so systems changed on other
		// screens or by the restrictions appear.
		ListAdapter adpt = new  SystemListAdapter(this, entryList, "(tap to connect)", 2);
		systemList.setAdapter(adpt);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Codes 1, 3 and 5 open their screen directly only when the application's
	 * hasNoSettingsPassword flag is set; otherwise they start SettingsAccessLoginActivity for a
	 * result with the action code as request code and return. Code 1 is refused with a notice
	 * while managedByAdmin is true. Codes 2 and 4 open directly, and any other code starts
	 * nothing.
	 */
	public final void openScreen(int actionType) {
		Intent it = null;
		if(actionType == 1) {
			if(managedByAdmin) {
				String msg = "Systems are managed by your administrator and cannot be changed";
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			else if (((X2App) getApplication()).hasNoSettingsPassword) {
				it = new Intent(this, EditSystemOverviewActivity.class);
			} 
			else {
				it = new Intent(this, SettingsAccessLoginActivity.class);
	            this.startActivityForResult(it, 1);
	            return;
			}
		}
		else if(actionType == 5) {
			if(((X2App) getApplication()).hasNoSettingsPassword)
			{
				it = new Intent(this, EditFunctionKeysOverviewActivity.class);
			} 
			else {
				it = new Intent(this, SettingsAccessLoginActivity.class);
	            this.startActivityForResult(it, 5);
	            return;
			}
		} 
		else if(actionType == 2) {
			it = new Intent(this, AboutActivity.class);
		}
		else if(actionType == 3) {
			if(((X2App) getApplication()).hasNoSettingsPassword)
			{
				it = new Intent(this, PreferencesActivity.class);
			} 
			else {
				it = new Intent(this, SettingsAccessLoginActivity.class);
	            this.startActivityForResult(it, 3);
	            return;
			}
		} 
		else if(actionType == 4) {
			it = new Intent(this, TestBarcodeActivity.class);
		}
		
	    // Stays null when code 1 was refused in managed mode or the code is unknown.
	    if (it != null) {
	    	this.startActivity(it);
	    }
	}
	
	@Override  
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK goes on; the request code is the original action code, so openScreen runs
        // the same branch again. A cancelled login leaves the user on this list.
        if (resultCode == RESULT_OK) {
            // password is confirmed, open selected entry
            this.openScreen(requestCode);
        }
    }
	
	@Override 
    public final void onBackPressed() { 
        // Back sends the user to the home screen; the default back handling is never called, so
        // this activity is not finished.
        Intent i = new Intent(Intent.ACTION_MAIN); 
        i.addCategory(Intent.CATEGORY_HOME); 
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        startActivity(i); 
    }
	
	@Override
	public final void onItemClick(AdapterView av, View v, int position, long id){
		// Each row must be a DeviceConfigView. UserPassword goes to the password login, and every
		// other login mode goes to the OpenID login. The system is passed under the "SystemInfo"
		// key.
		DeviceConfigView sv = (DeviceConfigView)v;
		Intent it = null;
		if (sv.getSystem().loginMode == LoginMethod.UserPassword ){
			it = new Intent(this, LoginUserPasswordActivity.class);
		}
		else{
			it = new Intent(this, LoginOpenIdActivity.class);
		}
		Bundle b = new Bundle();
		b.putSerializable("SystemInfo", sv.getSystem());
		it.putExtras(b);
		this.startActivity(it);
	}
}
