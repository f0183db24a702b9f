/*
 * Hosts the client screen: it turns each screen's action items into menu or button bar entries,
 * fills the action bar navigation list with the screen's sessions, shows or hides the soft
 * keyboard, and runs a wedge scanner. onCreate must run first, as it creates systemRegistry,
 * inputMethodManager and spinnerAdapter, which the other methods read. The scanner is built in
 * onStart, its scan mode is saved in onPause and reapplied on the next build, it is stopped in
 * onStop unless ValtaLor is enabled and in every case in onDestroy, and dispatchKeyEvent offers
 * key events to it before the views. An orientation change sets pendingRefresh, and the next
 * setCurrentScreen recreates the activity.
 */
package e.client;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.media.session.SettingsLoader;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.consafelogistics.x2client.R;

import app.base3.BaseView;
import app.grid.SessionItem;
import app.layout.UpperCaseAdapter;
import app.log.FileLog;
import app.model.ActionItem;
import app.model.DataItem;
import app.model.LoginMethod;
import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;
import app.nav.NavigationListener;
import app.scanner.ValtaLorScanner;
import app.scanner.ScannerManager;
import app.settings2.KeyboardSettings;
import app.settings2.ValtalorScannerSettings;
import app.settings2.SystemSettingsManager;
import app.settings2.WedgePreferences;
import app.tree.ExtraInfoRegistry;
import app.ui.ActivityHolder;
import app.ui.AttributeIds;
import app.ui.BaseEClientActivity;

import e.client.view.ClientLayout;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

public class EClientActivity extends BaseEClientActivity{
	/**
	 * Created in onCreate; its scanner and ValtaLor flags decide key handling and the scanner's
	 * lifecycle.
	 */
	public SystemSettingsManager systemRegistry;
	public KeyboardSettings keyboardSettings;

	/**
	 * The wedge scanner manager
	 */
	public ScannerManager wedgeScanner;
	/**
	 * Starts at 0 and is updated only in onPause while a scanner exists and scanning is enabled.
	 */
	public int savedScannerMode;

	/**
	 * Sets the inherited flags to idle values; with pendingRefresh false, setCurrentScreen shows
	 * screens normally until an orientation change.
	 */
	public EClientActivity() {
		sessionExtendMode = false;
		authStarted = false;
		loginMode = LoginMethod.Both;
		orientation = Configuration.ORIENTATION_UNDEFINED;
		pendingRefresh = false;
	}

	@Override
	public final void onDownloadFiles() {
	}

	@Override
	public final void onCheckingForUpdate() {
	}

	@Override
	public final void onNoUpdate() {
	}

	@Override
	public final void onCancelDownload() {
	}

	@Override
	public final void onError(String string) {
	}

	@Override
	public final void onStartInstall() {
	}

	@Override
	public final void onHasUpdate() {
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
        // A key is taken by the scanner only when scanning is enabled, a scanner exists, the wedge
        // preference is on (off when unset) and onKeyEvent accepts it; then false is returned
        // without passing the event on, so no view receives it.
        if(systemRegistry.isScannerEnabled() && wedgeScanner != null && 
        		wedgeScanner.wedgePreferences.getBoolean("preferences_Wedge_scanner_value", false) && wedgeScanner.onKeyEvent(event)){
            return false;
        }
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onStart(){
		super.onStart();
		// A new scanner is built when none exists, or when scanning is on without ValtaLor.
		// savedScannerMode holds the scan mode saved in onPause.
		if(wedgeScanner == null || (systemRegistry.isScannerEnabled() && !systemRegistry.isValtalorEnabled())) {
			if(savedScannerMode == 3 && wedgeScanner != null)
				wedgeScanner.setScanMode(savedScannerMode);

			ClientLayout layout = clientLayout;
			ExtraInfoRegistry extraInfo = layout.getExtraInformationRegistrar();
			// Fields are set by hand: both clientLayout and targetLayout get the current layout,
			// and the pending input starts empty.
			ScannerManager scanner = new ScannerManager();
			scanner.scanners = new ArrayList<>();
			scanner.pendingInput = "";
			scanner.activity = this;
			scanner.clientLayout = layout;
			scanner.extraInfoRegistry = extraInfo;
			scanner.targetLayout = layout;
			WedgePreferences wedgePreferences = new WedgePreferences(this);
			scanner.wedgePreferences = wedgePreferences;
			scanner.valtalorSettings = new ValtalorScannerSettings(this);
			String prefixDefault = getString(R.string.preferences_wedge_prefix_defaultvalue);
			// Prefix and suffix come from the wedge preferences, falling back to the resource
			// defaults when unset.
			scanner.prefix = wedgePreferences.settings.getProperty("preferences_wedge_prefix_value", prefixDefault);
			String suffixDefault = getString(R.string.preferences_wedge_suffix_defaultvalue);
			scanner.suffix = wedgePreferences.settings.getProperty("preferences_wedge_suffix_value", suffixDefault);
			wedgeScanner = scanner;
			// The mode saved in onPause is applied before the scanners start, so a rebuilt scanner
			// resumes in the same mode.
			scanner.setScanMode(savedScannerMode);

			wedgeScanner.startScanners();
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();
	}

	@Override
	public final void onPause(){
		super.onPause();
		// The mode is saved only while a scanner exists and scanning is enabled; otherwise the
		// earlier saved value is kept.
		if(systemRegistry.isScannerEnabled() && wedgeScanner != null) {
			savedScannerMode = wedgeScanner.scanMode;
		}
	}

	@Override
	public final void onStop(){
		// With ValtaLor enabled the scanner is kept across stop and start and is released only in
		// onDestroy. onStart then does not rebuild it.
		if(systemRegistry.isScannerEnabled() && !systemRegistry.isValtalorEnabled() && wedgeScanner != null) {
			wedgeScanner.stopScanners();
			// Cleared whenever the scanner is dropped, so no ValtaLor button action carries over.
			ValtaLorScanner.externalButtonAction = "";
			wedgeScanner = null;
		}
		super.onStop();
	}

	@Override
	public final void onDestroy() {
		// Runs whatever the settings, so a scanner kept through onStop because of ValtaLor is
		// released here.
		if(wedgeScanner != null) {
			wedgeScanner.stopScanners();
			ValtaLorScanner.externalButtonAction = "";
			wedgeScanner = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before onStart, which reads it.
		systemRegistry = new SystemSettingsManager(this, 3);

		inputMethodManager = (InputMethodManager) getSystemService(
				Activity.INPUT_METHOD_SERVICE);

		UpperCaseAdapter adapter = new UpperCaseAdapter(this, android.R.layout.simple_spinner_dropdown_item);
		adapter.owner = this;
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Index 3 of the drop-down styleable gives the drop-down layout, 0 when the theme lacks
		// it; the TypedArray is recycled right after, as the platform requires.
		TypedArray attributes = adapter.getContext().getTheme().obtainStyledAttributes(null, AttributeIds.dropDownStyleable, -1, 0);
		adapter.dropDownResId = attributes.getResourceId(3, 0);
		attributes.recycle();
		this.spinnerAdapter = adapter;
		// Automatic notify is off, so the many adds in setCurrentScreen cause one refresh, from
		// its finally block.
		adapter.setNotifyOnChange(false);

		((ActionBar) state.actionBar).setDisplayShowHomeEnabled(true);
		// Title and list navigation stay hidden until setCurrentScreen decides which one the
		// screen needs.
		state.setListNavigation(false);
		state.setShowTitle(false);

		state.logTag = new SettingsLoader((KeyEvent.Callback) this);
		((ActionBar) state.actionBar).setListNavigationCallbacks(spinnerAdapter, new NavigationListener(state));
		
		keyboardSettings = new KeyboardSettings(this);

        buttonBar.setOptions(new ActivityHolder(this));
	}

	@Override
	public final boolean onEntrySelected(MenuEntry entry) {
		// Only ActionItem targets are run, with a null view; anything else is ignored, and the
		// selection is reported as handled either way.
		if (entry.target instanceof ActionItem) {
			entry.target.onClick(null);
		}
		return true;
	}
	

	@Override
	public final void setScreenItems(ArrayList newScreenItems) {
		// The menu and the button bar are both emptied first so no action from the previous screen
		// survives; a null list leaves both empty.
		state.entries.clear();
		buttonBar.clear();

		if(newScreenItems != null) {
			for(ActionItem menuItem : (ArrayList<ActionItem>)newScreenItems) {
				String name = ((BaseView)menuItem).style.name;
				
				MenuEntry entry = new MenuEntry();
				entry.title = menuItem.getLabel();
				entry.icon = menuItem.getImage();
				entry.target = menuItem;
				// Only position 2 gives showAsAction false, which sends the entry to the menu. Every
				// other position goes to the button bar.
				entry.showAsAction = menuItem.getPosition() != 2;
				entry.enabled = menuItem.isEnabled();
				
				// Entries not shown as actions go to the menu, the others to the button bar
				if(!entry.showAsAction) {
					state.addEntry(entry);
				} 
				else {
					buttonBar.addItem(entry);
				}
			}
		}
		
		// Update menu (drawer or overflow)
		((BaseMenuActivity)state.activity).invalidateOptionsMenu();
	}

	
	public UpperCaseAdapter spinnerAdapter = null;

	@Override
	public final void setCurrentScreen(DataItem item) {
		// Set by onConfigurationChanged; the first screen to arrive after a rotation recreates the
		// activity instead of being shown.
		if(pendingRefresh) {
	        pendingRefresh = false;
			// Restart activity to apply the orientation change
			this.recreate();
			return;
		}
		
		// A null screen goes to the superclass without touching the session list or the action
		// bar.
		if(item == null) {
			FileLog.debug("ICSActivity", "New screen NULL");
			super.setCurrentScreen(item);
			return;
		}

		FileLog.debug("ICSActivity", "New screen "+item.getName());
		
		try {
			super.setCurrentScreen(item);
			
			int count;
			spinnerAdapter.clear();
			if(item.getStyle() != null) {
				for(int i=0; i<item.getStyle().sessions.size(); i++) {
				    SessionItem it = (SessionItem)item.getStyle().sessions.get(i);
					spinnerAdapter.add(it);
				}
			}
			count = spinnerAdapter.getCount();
			// With sessions, the action bar shows them as a navigation list with the screen label
			// as subtitle, and moves the selection only when it differs from selectedIndex;
			// without sessions it shows the label as a plain title.
			if(count > 0) {
				spinnerAdapter.subtitle = item.getLabel();
				state.setShowTitle(false);
				state.setListNavigation(true);
				if(((ActionBar) state.actionBar).getSelectedNavigationIndex() != item.getStyle().selectedIndex) {
					((ActionBar) state.actionBar).setSelectedNavigationItem(item.getStyle().selectedIndex);
				}
			} 
			else {
				state.setShowTitle(true);
				state.setTitle(item.getLabel());
				state.setListNavigation(false);
			}
			
			((ActionBar) state.actionBar).setDisplayHomeAsUpEnabled(false);
			
			// Soft Input Keyboard
			if(item.hasChildren()) {
				// The keyboard is toggled only for a screen with children, when auto show is on
				// (default true) and either the device has no hardware keyboard or
				// hide-if-hardware is off (default on). For example, a device with a hardware
				// keyboard and default settings gets no toggle.
				if(keyboardSettings.getBoolean("preferences_keyboard_auto_show_software_keyboard", true) && 
						(getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS || //If there is no hardware keyboard for this device.
								!keyboardSettings.getBoolean("preferences_keyboard_hide_if_hardware_one_exists", true))) 
				{ 
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
			}
		}
		finally {
			// Notify list change
			spinnerAdapter.notifyDataSetChanged();
			
			// The finally block refreshes the session list even if the superclass throws; item is
			// never null here.
			FileLog.debug("ICSActivity", "New screen "+item.getName()+" handled");
		}
	}

	public InputMethodManager inputMethodManager = null;

	@Override
	public final void setBusy(boolean b) {
		// Hides the soft keyboard from the focused view whenever the input method is active.
		if (inputMethodManager.isActive()) {
			if(getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// When b is false the title and spinner subtitle are set to the loading text; the notify
		// after it redraws the spinner in both cases.
		if(!b) {
			state.setTitle(getResources().getString(R.string.loading));
			spinnerAdapter.subtitle = getResources().getString(R.string.loading);
		}
		spinnerAdapter.notifyDataSetChanged();
	}
	
    @Override 
    public final void onBackPressed() {
        // The layout handles back; the default back handling is never called, so back does not
        // finish this activity.
        clientLayout.handleBackKey();
		if (inputMethodManager.isActive()) {
			if(getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
    }

    
    /**
     * Orientation
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reacts only when the new orientation differs from the stored one and no refresh is
        // pending. pendingRefresh is set before the orientation is sent, so it stays set if
        // sending fails, and setCurrentScreen then still recreates the activity.
        if(orientation != newConfig.orientation) {
			if(!pendingRefresh){
				try {
					pendingRefresh = true;
					clientLayout.sendOrientation(newConfig.orientation);
				} catch (ParserConfigurationException e) {
					FileLog.error("ConfigurationChanged",e.toString());
				}
			}
       }
    }
}
