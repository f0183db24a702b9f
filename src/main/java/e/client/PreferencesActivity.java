/*
 * A settings screen that shows the values held in sixteen settings stores, lets the user change
 * them, and saves every store when the user leaves with the back key. onCreate builds the stores,
 * binds each widget and fills it from its store. After that, check boxes, radio buttons and
 * spinners write to their store as soon as they are tapped or selected. Text and number values are
 * edited in a dialog: onClick(View) builds an EditText with a fixed id, and the dialog's OK button
 * calls onClick(DialogInterface, int), which looks up that id and writes the new value to both the
 * text view and the store. A reset menu entry deletes each store's custom file and reopens the
 * screen, and onResume starts the Honeywell scanner manager once.
 */
package e.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.consafelogistics.x2client.R;
import com.honeywell.aidc.AidcManager;

import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;

import app.scanner.HoneywellScanner;
import app.scanner.ScannerListener;
import app.scanner.ProfileSpinnerLoader;

import java.io.File;
import java.util.ArrayList;

import app.settings2.AutoDetectPreferences;
import app.settings2.DeviceAppearanceSettings;
import app.settings2.DeviceAutoUpdateSettings;
import app.settings2.DeviceConnectionSettings;
import app.settings2.GridSettings;
import app.settings2.HoneywellScannerSettings;
import app.settings2.KeyboardSettings;
import app.settings2.LatencySettings;
import app.settings2.LoggingSettings;
import app.settings2.ScreenSettings;
import app.settings2.ValtalorScannerSettings;
import app.settings2.RegionalSettings;
import app.settings2.SettingsStore;
import app.settings2.SoundSettings;
import app.settings2.TerminalSettings;
import app.settings2.WedgePreferences;
import app.settings2.ZebraPreferences;

/**
 * One class handles every kind of event on the screen. View.OnClickListener handles taps on
 * widgets and edit icons, DialogInterface.OnClickListener handles the input dialog's buttons, and
 * the item-selected listener serves both spinners.
 */
public class PreferencesActivity extends BaseMenuActivity implements
        View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, ScannerListener {

    /**
     * Created in the first onResume and kept for the life of this activity instance. It is null
     * until then, and the null check in onResume stops a second scanner from being created on
     * later resumes.
     */
    public HoneywellScanner aidcHelper = null;

    /**
     * Ids given to the EditText inside the input dialog, one per editable field.
     * onClick(DialogInterface, int) looks up each id in the dialog to tell which field was edited,
     * so the values must differ from one another. For example, an editor given id 50 is written
     * back to the connect timeout, and one given id 100 to the latency time.
     */
    public final int decimalSeparatorViewId = 20; 
    public final int groupSeparatorViewId = 30; 
    public final int terminalNameViewId = 40; 
    public final int connectTimeoutViewId = 50; 
    public final int gridRowHeightViewId = 55; 
    public final int readTimeoutViewId = 60; 	
    public final int handshakeTimeoutViewId = 65; 
    public final int heartbeatIntervalViewId = 66;
    public final int autoUpdateProfileViewId = 70; 
    public final int wedgePrefixViewId = 80;
    public final int wedgeSuffixViewId = 90;
    public final int latencyTimeViewId = 100;
    public final int zebraIntentViewId = 110;
    public final int imageQualityViewId = 120;

    /**
     * One store per settings group. onCreate creates each one and also adds it to
     * preferenceStores, which is the list that save and reset walk over. A new store therefore has
     * to be assigned to its field and added to the list.
     */
    public AutoDetectPreferences			scannerStore;
    public HoneywellScannerSettings 		honeywellStore;
    public ZebraPreferences 				zebraStore;
    public WedgePreferences 				wedgeStore;
    public ValtalorScannerSettings 		valtalorStore;
    public RegionalSettings 				decimalStore;
    public LoggingSettings 				loggingStore;
    public SoundSettings 					soundStore;
    public ScreenSettings 			orientationStore;
    public GridSettings 					displayStore;
    public DeviceConnectionSettings 		timeoutStore;
    public DeviceAutoUpdateSettings		autoUpdateStore;
    public DeviceAppearanceSettings 		appearanceStore;
    public TerminalSettings 				terminalStore;
    public KeyboardSettings 				keyboardStore;
    public LatencySettings 				latencyStore;

    // Settings Hub Views
    public CheckBox autodetectCheckBox;
    public CheckBox wedgeUseCheckBox;
    /**
     * The title, value and edit icon triples for the wedge prefix, wedge suffix and both
     * separators are switched on and off as groups by setWedgeControlsEnabled and
     * setDecimalControlsEnabled, never one by one.
     */
    public TextView wedgePrefixTitle;
    public TextView wedgePrefixText;
    public ImageView wedgePrefixEditIcon;
    public TextView wedgeSuffixTitle;
    public TextView wedgeSuffixText;
    public ImageView wedgeSuffixEditIcon;
    public CheckBox valtalorEnabledCheckBox;
    public CheckBox valtalorExtraInfoCheckBox;
    public RadioButton disabledScannerRadio;
    public RadioButton honeywellRadio;
    public Spinner honeywellProfilesSpinner;
    public RadioButton zebraRadio;
    public ImageView zebraIntentEditIcon;
    public TextView zebraIntentText;
    public CheckBox decimalOverrideCheckBox;
    public TextView decimalSeparatorTitle;
    public ImageView decimalSeparatorEditIcon;
    public TextView decimalSeparatorText;
    public TextView groupSeparatorTitle;
    public ImageView groupSeparatorEditIcon;
    public TextView groupSeparatorText;
    public CheckBox loggingCheckBox;
    public CheckBox soundsSuccessCheckBox;
    public CheckBox soundsFailureCheckBox;
    public TextView terminalInfoNameText;
    public CheckBox useDeviceNameCheckBox;
    public TextView connectTimeoutText;
    public TextView readTimeoutText;
    public TextView handshakeTimeoutText;
    public TextView heartbeatIntervalText;
    public CheckBox landscapeCheckBox;
    public CheckBox portraitCheckBox;
    public CheckBox reverseLandscapeCheckBox;
    public CheckBox reversePortraitCheckBox;
    public CheckBox actionOnTapCheckBox;
    public TextView gridRowHeightText;
    public CheckBox autoUpdateCheckBox;
    public TextView autoUpdateProfileText;
    public ImageView autoUpdateProfileImage;
    /**
     * A copy of the auto update edit icon at about a quarter of full opacity. onCreate builds it,
     * and it is shown in place of the normal icon only when the X2 package check disables the auto
     * update controls.
     */
    public Bitmap dimmedBitmap;
    public TextView autoUpdateDeviceTypeTitle;
    public CheckBox genericSplashCheckBox;
    public CheckBox forceButtonBarCheckBox;
    public TextView imageQualityText;
    public CheckBox autoShowKeyboardCheckBox;
    public CheckBox hideSoftKeyboardCheckBox;
    public CheckBox	latencyEnabledCheckBox;
    public CheckBox	latencyResponseTimeCheckBox;
    /**
     * Filled from the latency mode string array. The text of the selected entry, not its position,
     * is what the latency store keeps.
     */
    public Spinner		latencyModeSpinner;
    public TextView	latencyTimeText;

    // Setting store references
    public ArrayList<SettingsStore> preferenceStores;

    
    /**
     * Callback from the base menu. Only actionType 1, the reset entry that onCreate registers, is
     * handled: this method returns true for it and false for any other entry, leaving that entry
     * unhandled here.
     */
    @Override
    public final boolean onEntrySelected(MenuEntry entry) {
    	if (entry.actionType == 1) {
            // delete the stored settings files
            for(SettingsStore store : preferenceStores) {
                // Each store's custom copy (read first, written on save) is deleted, then the
                // activity is recreated so the new instance loads the base copy an update
                // installed, or else the defaults. finish() does not go through onBackPressed, so the
                // in-memory values are not saved back over the deleted files. A failed delete is
                // ignored.
                new File(store.customPath).delete();
            }

            // recreate activity
            finish();
            // Started right after finish() with this activity's own intent, so the screen reopens
            // in place of the one that was closed and runs onCreate again from the start.
            startActivity(getIntent());
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Builds the dialog's editor, starting from the text the view currently shows. A non-empty
     * digits string limits which characters the keyboard accepts. Null or an empty string leaves
     * input open, which is how names, profiles, prefixes, suffixes and the intent value are
     * edited. With "1234567890" no sign or decimal point can be typed, so numeric fields take only
     * non-negative whole numbers, although the text can still be empty or too long.
     */
    public final EditText createEditor(TextView textView, String digits) {
    	EditText inputValue = new EditText(this);
    	inputValue.setText(textView.getText());
    	
    	// Copies whatever input filters the text view carries, so the editor enforces the same
    	// limits as the view it edits.
    	if (textView.getFilters() != null) {
    	    inputValue.setFilters(textView.getFilters());
    	}

        if (digits != null && !digits.isEmpty()) {
            inputValue.setKeyListener(DigitsKeyListener.getInstance(digits));
        }

        return inputValue;
    }

    /**
     * True when the text parses as an int, or as a long when isLong. The numeric dialogs take
     * digits only, so this is false for an empty text or one past the range.
     */
    public static boolean isNumber(String text, boolean isLong) {
        try {
            // For example, "2147483647" passes as an int but "2147483648" fails and returns false.
            // As a long it passes, which is why the latency field, checked with isLong, accepts
            // longer values than the int fields.
            if (isLong) {
                Long.parseLong(text);
            } else {
                Integer.parseInt(text);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Shown when a numeric field's dialog is confirmed with an empty value, or one past the range.
     */
    public final void showEmptyValueWarning() {
        // A long toast. It does not block, so the caller goes on to write its fallback value
        // straight after showing it.
        Toast toast = Toast.makeText(this, getString(R.string.value_not_empty), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Enables or greys out the title, value and edit icon of both separators together. It is
     * called from onCreate with the stored override flag and whenever the override check box is
     * tapped. The enabled state of the edit icons is also the check that onClick makes before it
     * opens either separator dialog.
     */
    public final void setDecimalControlsEnabled(boolean enabled) {
    	decimalSeparatorTitle.setEnabled(enabled);
		decimalSeparatorText.setEnabled(enabled);
		decimalSeparatorEditIcon.setEnabled(enabled);
		groupSeparatorTitle.setEnabled(enabled);
		groupSeparatorText.setEnabled(enabled);
		groupSeparatorEditIcon.setEnabled(enabled);
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        // Only the OK button writes anything. Cancel also reaches this listener, with a different
        // which value, and leaves both the text view and the store as they were.
        if (which == DialogInterface.BUTTON_POSITIVE) {
        	AlertDialog alert = (AlertDialog)dialog;

        	// The dialog holds exactly one editor, the view passed to showInputDialog, so at most
        	// one of the lookups below finds a view. The others return null and are skipped. Text
        	// fields are stored as typed, including an empty value, and the text view is updated
        	// first so the screen matches the store.
        	View wedgePrefixValueEdit = alert.findViewById(wedgePrefixViewId);
        	if (wedgePrefixValueEdit != null) {
        		String wedgePrefixValue = ((EditText)wedgePrefixValueEdit).getText().toString();
        		wedgePrefixText.setText(wedgePrefixValue);
        		wedgeStore.setString("preferences_wedge_prefix_value", wedgePrefixValue, false);
        	}

        	View wedgeSuffixValueEdit = alert.findViewById(wedgeSuffixViewId);
        	if (wedgeSuffixValueEdit != null) {
        		String wedgeSuffixValue = ((EditText)wedgeSuffixValueEdit).getText().toString();
        		wedgeSuffixText.setText(wedgeSuffixValue);
        		wedgeStore.setString("preferences_wedge_suffix_value", wedgeSuffixValue, false);
        	}
        	
        	// Separators are stored as typed. The editor only accepted characters from the
        	// separator digits resource, but an empty value is still written.
        	View decimalSeparatorValueEdit = alert.findViewById(decimalSeparatorViewId);
        	if (decimalSeparatorValueEdit != null) {
        		String decimalSeparatorValue = ((EditText)decimalSeparatorValueEdit).getText().toString();
        		decimalSeparatorText.setText(decimalSeparatorValue);
        		decimalStore.setString("preferences_decimal_separator_value", decimalSeparatorValue, false);
        	}
        	
        	View groupSeparatorValueEdit = alert.findViewById(groupSeparatorViewId);
        	if (groupSeparatorValueEdit != null) {
        		String groupSeparatorValue = ((EditText)groupSeparatorValueEdit).getText().toString();
        		groupSeparatorText.setText(groupSeparatorValue);
        		decimalStore.setString("preferences_group_separator_value", groupSeparatorValue, false);
        	}
        	
        	// Any text is accepted as the terminal name, including an empty one, because its
        	// editor has no digits limit.
        	View terminalInfoNameValueEdit = alert.findViewById(terminalNameViewId);
        	if (terminalInfoNameValueEdit != null) {
        		String terminalInfoNameValue = ((EditText)terminalInfoNameValueEdit).getText().toString();
        		terminalInfoNameText.setText(terminalInfoNameValue);
        		terminalStore.setString("preferences_terminal_information_name", terminalInfoNameValue, false);
        	}

        	View gridRowHeightValueEdit = alert.findViewById(gridRowHeightViewId);
        	if (gridRowHeightValueEdit != null) {
        		String gridRowHeightValue = ((EditText)gridRowHeightValueEdit).getText().toString();
        		// An empty entry, or one past the int range, is refused. A warning is shown, the
        		// text view keeps its previous value, and the value already in the store is
        		// written back unchanged (100 when none is stored; the first getInt argument is
        		// the default). The timeout, heartbeat and image quality fields below follow the
        		// same rule with their own defaults.
        		if (isNumber(gridRowHeightValue, false)) {
        			gridRowHeightText.setText(gridRowHeightValue);
        			displayStore.setInt("preferences_appearance_grid_row_height", Integer.parseInt(gridRowHeightValue), false);	
        		} else {
        			showEmptyValueWarning();
        			displayStore.setInt("preferences_appearance_grid_row_height", displayStore.getInt(100, "preferences_appearance_grid_row_height"), false);	
        		}
        	}

        	View readTimeoutValueEdit = alert.findViewById(readTimeoutViewId);
        	if (readTimeoutValueEdit != null) {
        		String readTimeoutValue = ((EditText)readTimeoutValueEdit).getText().toString();
        		// For example, "0045" passes. It is parsed to 45 and stored as 45, while the text
        		// view shows "0045" as typed until onCreate next builds the screen and shows the
        		// stored 45.
        		if (isNumber(readTimeoutValue, false)) {
        			readTimeoutText.setText(readTimeoutValue);
        			timeoutStore.setInt("preferences_read_timeout", Integer.parseInt(readTimeoutValue), false);	
        		} else {
        			showEmptyValueWarning();
        			timeoutStore.setInt("preferences_read_timeout", timeoutStore.getInt(60000, "preferences_read_timeout"), false);	
        		}
        	}

        	// The fallback default here is 15000, the same default onCreate shows. The two must
        	// change together, or an empty entry would restore a different value from the one
        	// first shown.
        	View connectTimeoutValueEdit = alert.findViewById(connectTimeoutViewId);
        	if (connectTimeoutValueEdit != null) {
        		String connectTimeoutValue = ((EditText)connectTimeoutValueEdit).getText().toString();
        		if (isNumber(connectTimeoutValue, false)) {
        			connectTimeoutText.setText(connectTimeoutValue);
        			timeoutStore.setInt("preferences_connect_timeout", Integer.parseInt(connectTimeoutValue), false);
            	} else {
                    showEmptyValueWarning();
        			timeoutStore.setInt("preferences_connect_timeout", timeoutStore.getInt(15000, "preferences_connect_timeout"), false);
            	}
        	}

        	// The fallback default here is 300000, which also matches the value onCreate shows
        	// when nothing is stored.
        	View handshakeTimeoutValueEdit = alert.findViewById(handshakeTimeoutViewId);
        	if (handshakeTimeoutValueEdit != null) {
        		String handshakeTimeoutValue = ((EditText)handshakeTimeoutValueEdit).getText().toString();
                if (isNumber(handshakeTimeoutValue, false)) {
                    handshakeTimeoutText.setText(handshakeTimeoutValue);
                    timeoutStore.setInt("preferences_handshake_timeout", Integer.parseInt(handshakeTimeoutValue), false);
                } else {
                    showEmptyValueWarning();
                    timeoutStore.setInt("preferences_handshake_timeout", timeoutStore.getInt(300000, "preferences_handshake_timeout"), false);
                }        		
        	}
        	
        	// The fallback default here is 1. As with every numeric field, zero and any other
        	// non-negative int are accepted, because only parsing is checked.
        	View heartbeatIntervalValueEdit = alert.findViewById(heartbeatIntervalViewId);
        	if (heartbeatIntervalValueEdit != null) {
        		String heartbeatIntervalValue = ((EditText)heartbeatIntervalValueEdit).getText().toString();
                if (isNumber(heartbeatIntervalValue, false)) {
                    heartbeatIntervalText.setText(heartbeatIntervalValue);
                    timeoutStore.setInt("preferences_heartbeat_interval", Integer.parseInt(heartbeatIntervalValue), false);
                } else {
                    showEmptyValueWarning();
                    timeoutStore.setInt("preferences_heartbeat_interval", timeoutStore.getInt(1, "preferences_heartbeat_interval"), false);
                }        		
        	}
        	
        	// The profile name is stored as typed. onCreate shows "Android.default" when no
        	// profile is stored.
        	View autoUpdateProfileValueEdit = alert.findViewById(autoUpdateProfileViewId);
        	if (autoUpdateProfileValueEdit != null) {
        		String autoUpdateProfileValue = ((EditText)autoUpdateProfileValueEdit).getText().toString();
        		autoUpdateProfileText.setText(autoUpdateProfileValue);
        		autoUpdateStore.setString("preferences_autoupdate_profile", autoUpdateProfileValue, false);
        	}

        	// Any non-negative int passes, because no upper bound is checked here. The fallback
        	// default is 0, the same default onCreate uses.
        	View imageQualityValueEdit = alert.findViewById(imageQualityViewId);
        	if (imageQualityValueEdit != null) {
        		String imageQualityValue = ((EditText)imageQualityValueEdit).getText().toString();
                if (isNumber(imageQualityValue, false)) {
                    imageQualityText.setText(imageQualityValue);
                    appearanceStore.setInt("preferences_appearance_image_quality", Integer.parseInt(imageQualityValue), false);
                } else {
                    showEmptyValueWarning();
                    appearanceStore.setInt("preferences_appearance_image_quality", appearanceStore.getInt(0, "preferences_appearance_image_quality"), false);
                }        		
        	}
        	
        	View latencyTimeValueEdit = alert.findViewById(latencyTimeViewId);
        	if (latencyTimeValueEdit != null) {
        		String latencyTimeValue = ((EditText)latencyTimeValueEdit).getText().toString();
                // Latency time is kept in the store as a string. Parsing through Long and back
                // normalises the digits, e.g. "0500" is stored and shown as "500". On empty input,
                // or one past the long range, only the text view is reset from the store (default
                // 500); unlike the int fields, the store is not written at all.
                if (isNumber(latencyTimeValue, true)) {
        			latencyTimeText.setText(latencyTimeValue);
        			latencyStore.setString("preferences_testing_latency_time", String.valueOf(Long.parseLong(latencyTimeValue)), false);
                } else {
                    showEmptyValueWarning();
                    // This reads the raw stored string and normalises it through Long in the same
                    // way onCreate does, so the view goes back to the form it had when the screen
                    // was built.
                    latencyTimeText.setText(String.valueOf(Long.parseLong(latencyStore.settings.getProperty("preferences_testing_latency_time", String.valueOf(500L)))));
                }        		
        	}
        	
        	// The intent value is stored as typed. onCreate falls back to a string resource when
        	// nothing is stored.
        	View zebraIntentValueEdit = alert.findViewById(zebraIntentViewId);
        	if (zebraIntentValueEdit != null) {
        		String zebraIntentValue = ((EditText)zebraIntentValueEdit).getText().toString();
        		zebraIntentText.setText(zebraIntentValue);
        		zebraStore.setString("preferences_zebra_intent_value", zebraIntentValue, false);
        	}
        	
        }
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Order matters here. The reset entry is registered, the stores are built, every widget is
        // bound and given its listener, the widgets are filled from the stores, and finally the
        // enable states are set from the values just loaded. Filling a widget before it is bound,
        // or before its store exists, would throw.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

    	// MENU
    	MenuEntry menuEntry = new MenuEntry();
    	// onEntrySelected tests for actionType 1, so these two values must match.
    	menuEntry.actionType = 1;
    	menuEntry.title = getString(R.string.reset_defaults);

    	state.addEntry(menuEntry); // register this action on base class
        
        // store references to setting hub stuff
        preferenceStores = new ArrayList<SettingsStore>();
        // Each store is built with this activity as its context and added to preferenceStores in
        // this order, which is also the order in which onBackPressed saves them and the reset
        // deletes their files.
        this.scannerStore = new AutoDetectPreferences(this);
        preferenceStores.add(scannerStore);
        this.honeywellStore = new HoneywellScannerSettings(this);
        preferenceStores.add(honeywellStore);
        this.zebraStore = new ZebraPreferences(this);
        preferenceStores.add(zebraStore);
        this.decimalStore = new RegionalSettings(this);
        preferenceStores.add(decimalStore);
        this.loggingStore = new LoggingSettings(this);
        preferenceStores.add(loggingStore);
        this.soundStore = new SoundSettings(this);
        preferenceStores.add(soundStore);
        this.orientationStore = new ScreenSettings(this);
        preferenceStores.add(orientationStore);
        this.displayStore = new GridSettings(this);
        preferenceStores.add(displayStore);
        this.timeoutStore = new DeviceConnectionSettings(this);
        preferenceStores.add(timeoutStore);
        this.autoUpdateStore = new DeviceAutoUpdateSettings(this);
        preferenceStores.add(autoUpdateStore);
        this.wedgeStore = new WedgePreferences(this);
        preferenceStores.add(wedgeStore);
        this.valtalorStore = new ValtalorScannerSettings(this);
        preferenceStores.add(valtalorStore);
        this.appearanceStore = new DeviceAppearanceSettings(this);
        preferenceStores.add(appearanceStore);
        this.terminalStore = new TerminalSettings(this);
        preferenceStores.add(terminalStore);
        this.keyboardStore = new KeyboardSettings(this);
        preferenceStores.add(keyboardStore);
        this.latencyStore = new LatencySettings(this);
        preferenceStores.add(latencyStore);

        // bind views and click events
      	//scanners.
        autodetectCheckBox = findViewById(R.id.pref_autodetect_as_scanner_value);
        // Widgets that change a value directly get this activity as their click listener. Plain
        // text value views get no listener; their edit icon opens the dialog instead.
        autodetectCheckBox.setOnClickListener(this);
        wedgeUseCheckBox = findViewById(R.id.pref_wedge_scanner_use_value);
        wedgeUseCheckBox.setOnClickListener(this);
        wedgePrefixTitle = findViewById(R.id.pref_wedge_scanner_prefix_name_title);
        wedgePrefixEditIcon = findViewById(R.id.image_view_edit_wedge_prefix_name_value);
        wedgePrefixEditIcon.setOnClickListener(this);
        wedgePrefixText = findViewById(R.id.pref_wedge_scanner_prefix_name_value);;
        wedgeSuffixTitle = findViewById(R.id.pref_wedge_scanner_suffix_name_title);
        wedgeSuffixEditIcon = findViewById(R.id.image_view_edit_wedge_suffix_name_value);
        wedgeSuffixEditIcon.setOnClickListener(this);
        wedgeSuffixText = findViewById(R.id.pref_wedge_scanner_suffix_name_value);
        valtalorEnabledCheckBox = findViewById(R.id.pref_valtalor_scanner_enabled);
        valtalorEnabledCheckBox.setOnClickListener(this);
        valtalorExtraInfoCheckBox = findViewById(R.id.pref_valtalor_show_extra_display_info_enabled);
        valtalorExtraInfoCheckBox.setOnClickListener(this);
        disabledScannerRadio = findViewById(R.id.pref_disabled_scanner_use_value);
        disabledScannerRadio.setOnClickListener(this);
        honeywellRadio = findViewById(R.id.pref_honeywell_use_value);
        honeywellRadio.setOnClickListener(this);
        honeywellProfilesSpinner = findViewById(R.id.pref_honeywell_profiles);
        honeywellProfilesSpinner.setOnItemSelectedListener(this);
        // The edit icon beside the profile spinner only opens the spinner's list; see the matching
        // case in onClick.
        findViewById(R.id.image_view_edit_honeywell_profile_name_value).setOnClickListener(this);
        zebraRadio = findViewById(R.id.pref_zebra_use_value);
        zebraRadio.setOnClickListener(this);
        zebraIntentEditIcon = findViewById(R.id.image_view_edit_zebra_intent_value);
        zebraIntentEditIcon.setOnClickListener(this);
        zebraIntentText = findViewById(R.id.pref_zebra_intent_value);
        decimalOverrideCheckBox = findViewById(R.id.pref_decimal_separator_override_system_default);
        decimalOverrideCheckBox.setOnClickListener(this);
        decimalSeparatorTitle = findViewById(R.id.pref_decimal_separator_title);
        decimalSeparatorEditIcon = findViewById(R.id.image_view_edit_decimal_separator_value);
        decimalSeparatorEditIcon.setOnClickListener(this);
        decimalSeparatorText = findViewById(R.id.pref_decimal_separator_value);
        groupSeparatorTitle = findViewById(R.id.pref_group_separator_title);
        groupSeparatorEditIcon = findViewById(R.id.image_view_edit_group_separator_value);
        groupSeparatorEditIcon.setOnClickListener(this);
        groupSeparatorText = findViewById(R.id.pref_group_separator_value);
        loggingCheckBox = findViewById(R.id.pref_log_enable_logging_value);
        loggingCheckBox.setOnClickListener(this);
        soundsSuccessCheckBox = findViewById(R.id.pref_sounds_success);
        soundsSuccessCheckBox.setOnClickListener(this);
        soundsFailureCheckBox = findViewById(R.id.pref_sounds_failure);
        soundsFailureCheckBox.setOnClickListener(this);
        findViewById(R.id.image_view_edit_terminal_information_name_value).setOnClickListener(this);
        terminalInfoNameText = findViewById(R.id.pref_terminal_information_name_value);
        useDeviceNameCheckBox = findViewById(R.id.pref_terminal_information_use_device_name_value);
        useDeviceNameCheckBox.setOnClickListener(this);
        landscapeCheckBox = findViewById(R.id.pref_orientation_force_landscape_mode);
        landscapeCheckBox.setOnClickListener(this);
        portraitCheckBox = findViewById(R.id.pref_orientation_force_portrait_mode);
        portraitCheckBox.setOnClickListener(this);
        reverseLandscapeCheckBox = findViewById(R.id.pref_orientation_force_reverse_landscape_mode);
        reverseLandscapeCheckBox.setOnClickListener(this);
        reversePortraitCheckBox = findViewById(R.id.pref_orientation_force_reverse_portrait_mode);
        reversePortraitCheckBox.setOnClickListener(this);
        actionOnTapCheckBox = findViewById(R.id.pref_action_on_tap_value);
        actionOnTapCheckBox.setOnClickListener(this);
        findViewById(R.id.image_view_edit_grid_row_height_value).setOnClickListener(this);
        gridRowHeightText = findViewById(R.id.pref_grid_row_height_value);
        findViewById(R.id.image_view_edit_read_timeout_value).setOnClickListener(this);
        readTimeoutText = findViewById(R.id.pref_read_timeout_value);
        findViewById(R.id.image_view_edit_connect_timeout_value).setOnClickListener(this);
        connectTimeoutText = findViewById(R.id.pref_connect_timeout_value);
        findViewById(R.id.image_view_edit_handshake_timeout_value).setOnClickListener(this);
        handshakeTimeoutText = findViewById(R.id.pref_handshake_timeout_value);
        findViewById(R.id.image_view_edit_heartbeat_interval_value).setOnClickListener(this);
        heartbeatIntervalText = findViewById(R.id.pref_heartbeat_interval_value);
        autoUpdateCheckBox = findViewById(R.id.pref_autoupdate_enabled);
        autoUpdateCheckBox.setOnClickListener(this);
        
        autoUpdateProfileImage = findViewById(R.id.image_view_edit_autoupdate_profile_value);

    	// The cast assumes the layout gives this icon a bitmap drawable. Any other drawable type
    	// throws ClassCastException here and stops onCreate.
    	BitmapDrawable drawable = (BitmapDrawable) autoUpdateProfileImage.getDrawable();
        Bitmap sourceBitmap = drawable.getBitmap();
        // A blank ARGB_8888 bitmap of the same size. Drawing the source through a paint whose
        // alpha is 64 out of 255 leaves it at about 25% opacity. When a normal bitmap is drawn,
        // only the paint's alpha is applied, so the white colour does not tint it.
        Bitmap dimmedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dimmedBitmap);
        Paint paint = new Paint();

        paint.setColor(Color.argb(64, 255, 255, 255));
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        this.dimmedBitmap = dimmedBitmap;
        
        autoUpdateProfileImage.setOnClickListener(this);
        autoUpdateProfileText = findViewById(R.id.pref_autoupdate_profile_value);
        autoUpdateDeviceTypeTitle = findViewById(R.id.pref_autoupdate_device_type_profile_title);
        genericSplashCheckBox = findViewById(R.id.pref_appearance_use_generic_splash_screen);
        genericSplashCheckBox.setOnClickListener(this);
        forceButtonBarCheckBox = findViewById(R.id.pref_appearance_use_force_button_bar_to_the_bottom);
        forceButtonBarCheckBox.setOnClickListener(this);
        findViewById(R.id.image_view_edit_image_quality_value).setOnClickListener(this);
        imageQualityText = findViewById(R.id.pref_appearance_image_quality_value);
        autoShowKeyboardCheckBox = findViewById(R.id.pref__auto_show_soft_keyboard);
        autoShowKeyboardCheckBox.setOnClickListener(this);
        hideSoftKeyboardCheckBox = findViewById(R.id.pref__hide_soft_keyboard_if_hardware_exists);
        hideSoftKeyboardCheckBox.setOnClickListener(this);
        latencyEnabledCheckBox = findViewById(R.id.pref_testing_latency_enabled);
        latencyEnabledCheckBox.setOnClickListener(this);
        latencyResponseTimeCheckBox = findViewById(R.id.pref_testing_latency_display_response_time_enabled);
        latencyResponseTimeCheckBox.setOnClickListener(this);
        latencyModeSpinner = findViewById(R.id.pref_latency_modes);
        ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(this, R.array.zebra_testing_latency_mode_entries, R.layout.spinner_item);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        latencyModeSpinner.setAdapter(modeAdapter);
        latencyModeSpinner.setOnItemSelectedListener(this);

        findViewById(R.id.image_view_edit_latency_mode_value).setOnClickListener(this);
        findViewById(R.id.image_view_edit_latency_time_value).setOnClickListener(this);
        latencyTimeText = findViewById(R.id.pref_latency_time_value);

        // populate widget values from backing stores:
      	//scanners.
        autodetectCheckBox.setChecked(scannerStore.getBoolean("preferences_autodetect_as_scanner", true));
        // getBoolean takes the key first and the default second; getInt, below, takes the default
        // first. For example, auto detect defaults to on and the wedge scanner to off when their
        // keys are absent.
        wedgeUseCheckBox.setChecked(wedgeStore.getBoolean("preferences_Wedge_scanner_value", false));
        // String values are read with a default from string resources, so a key that is absent
        // shows the resource's text rather than an empty field.
        wedgePrefixText.setText(wedgeStore.settings.getProperty("preferences_wedge_prefix_value", getString(R.string.preferences_wedge_prefix_defaultvalue)));
        wedgeSuffixText.setText(wedgeStore.settings.getProperty("preferences_wedge_suffix_value", getString(R.string.preferences_wedge_suffix_defaultvalue)));        
        valtalorEnabledCheckBox.setChecked(valtalorStore.getBoolean("preferences_valtalor_scanner_enabled", false));
        valtalorExtraInfoCheckBox.setChecked(valtalorStore.getBoolean("preferences_valtalor_show_extra_display_info_enabled", true));
        
        // scanner selection
        disabledScannerRadio.setChecked(scannerStore.getBoolean("preferences_disabled_scanner_use_value", true));
        honeywellRadio.setChecked(scannerStore.getBoolean("preferences_honeywell_use_value", false));
        zebraRadio.setChecked(scannerStore.getBoolean("preferences_zebra_use_value", false));
        zebraIntentText.setText(zebraStore.settings.getProperty("preferences_zebra_intent_value", getString(R.string.preferences_zebra_intent_defaultvalue)));
        
        // decimalStore
        decimalOverrideCheckBox.setChecked(decimalStore.getBoolean("preferences_decimal_separator_override_system_default", false));
        decimalSeparatorText.setText(decimalStore.settings.getProperty("preferences_decimal_separator_value", getString(R.string.preferences_decimal_separator_defaultvalue)));
        groupSeparatorText.setText(decimalStore.settings.getProperty("preferences_group_separator_value", getString(R.string.preferences_group_separator_defaultvalue)));
        
        loggingCheckBox.setChecked(loggingStore.getBoolean("preferences_log_enable_logging", false));
        soundsSuccessCheckBox.setChecked(soundStore.getBoolean("preferences_sounds_success", true));
        soundsFailureCheckBox.setChecked(soundStore.getBoolean("preferences_sounds_failure", true));
        
        // terminalStore
        terminalInfoNameText.setText(terminalStore.settings.getProperty("preferences_terminal_information_name", ""));
        useDeviceNameCheckBox.setChecked(terminalStore.getBoolean("preferences_terminal_information_use_device_name", false));

        // timeoutStore
        readTimeoutText.setText(String.valueOf(timeoutStore.getInt(60000, "preferences_read_timeout")));
        connectTimeoutText.setText(String.valueOf(timeoutStore.getInt(15000, "preferences_connect_timeout")));
        handshakeTimeoutText.setText(String.valueOf(timeoutStore.getInt(300000, "preferences_handshake_timeout")));
        heartbeatIntervalText.setText(String.valueOf(timeoutStore.getInt(1, "preferences_heartbeat_interval")));
        landscapeCheckBox.setChecked(orientationStore.getBoolean("preferences_orientation_force_landscape_mode", false));
        portraitCheckBox.setChecked(orientationStore.getBoolean("preferences_orientation_force_portrait_mode", false));
        reverseLandscapeCheckBox.setChecked(orientationStore.getBoolean("preferences_orientation_force_reverse_landscape_mode", false));
        reversePortraitCheckBox.setChecked(orientationStore.getBoolean("preferences_orientation_force_reverse_portrait_mode", false));
        actionOnTapCheckBox.setChecked(displayStore.getBoolean("preferences_action_on_tap_value", true));
        // The grid row height defaults to 100, matching the fallback in the dialog handler.
        gridRowHeightText.setText(String.valueOf(displayStore.getInt(100, "preferences_appearance_grid_row_height")));
        
        autoUpdateCheckBox.setChecked(autoUpdateStore.autoUpdateAllowed ? false : autoUpdateStore.getBoolean("preferences_autoupdate_enabled", false));
        autoUpdateProfileText.setText(autoUpdateStore.settings.getProperty("preferences_autoupdate_profile", "Android.default"));
        
        genericSplashCheckBox.setChecked(appearanceStore.getBoolean("preferences_appearance_use_generic_splash_screen", false));
        forceButtonBarCheckBox.setChecked(appearanceStore.getBoolean("preferences_appearance_use_force_button_bar_to_the_bottom", false));
        imageQualityText.setText(String.valueOf(appearanceStore.getInt(0, "preferences_appearance_image_quality")));
        autoShowKeyboardCheckBox.setChecked(keyboardStore.getBoolean("preferences_keyboard_auto_show_software_keyboard", true));
        hideSoftKeyboardCheckBox.setChecked(keyboardStore.getBoolean("preferences_keyboard_hide_if_hardware_one_exists", true));
        
        latencyEnabledCheckBox.setChecked(latencyStore.getBoolean("preferences_testing_latency_enabled", false));
        latencyResponseTimeCheckBox.setChecked(latencyStore.getBoolean("preferences_testing_latency_display_response_time_enabled", false));
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) latencyModeSpinner.getAdapter();
        // getPosition looks up the stored mode text in the adapter and returns -1 when no entry
        // equals it. The spinner then falls back to the first entry, and onItemSelected may later
        // store that entry's text.
        int modeIndex = adapter.getPosition(latencyStore.settings.getProperty("preferences_testing_latency_mode", getString(R.string.preferences_testing_latency_mode_defaultvalue)));
        latencyModeSpinner.setSelection(modeIndex > -1 ? modeIndex : 0);
        // The stored latency time is a string. It is parsed as a long and shown back in plain
        // decimal, with 500 used when nothing is stored.
        latencyTimeText.setText(String.valueOf(Long.parseLong(latencyStore.settings.getProperty("preferences_testing_latency_time", String.valueOf(500L)))));        
        
        // enable/disable options based on last settings
        disabledScannerRadio.setEnabled(!scannerStore.getBoolean("preferences_autodetect_as_scanner", true));
        honeywellRadio.setEnabled(!scannerStore.getBoolean("preferences_autodetect_as_scanner", true));
        zebraRadio.setEnabled(!scannerStore.getBoolean("preferences_autodetect_as_scanner", true));
        setDecimalControlsEnabled(decimalStore.getBoolean("preferences_decimal_separator_override_system_default", false));
        // The wedge prefix and suffix controls follow the stored wedge flag, in the same way that
        // the separators follow the override flag on the line above.
        setWedgeControlsEnabled(wedgeStore.getBoolean("preferences_Wedge_scanner_value", false));

        // X2 packages: switch off autoupdate and disable / dim its options
        
        if (X2App.IsX2Package(this)) {
        	autoUpdateStore.setBoolean("preferences_autoupdate_enabled", false, false);
        	autoUpdateCheckBox.setEnabled(false);
            autoUpdateProfileText.setEnabled(false);
            autoUpdateProfileImage.setEnabled(false);
            autoUpdateProfileImage.setImageBitmap(dimmedBitmap);
            autoUpdateDeviceTypeTitle.setEnabled(false);
        }
    }

	/**
	 * There is nothing to do here: an empty selection leaves the stored values unchanged.
	 */
	@Override
	public final void onNothingSelected(AdapterView parent) {
		
	}
	
    /**
     * Both spinners share this listener, and the spinner's view id picks the store and key. The
     * item's text is stored, not its position. A spinner also reports its initial selection after
     * layout, so this can run without a user tap and write back the value already shown. Any other
     * view id is ignored.
     */
    @Override
    public final void onItemSelected(AdapterView parent, View v, int position, long id) {
    	int parentId = parent.getId();
    	String selectedValue;
    	switch (parentId) {
    	    case R.id.pref_honeywell_profiles:
                // The text comes from toString on the item at that position. For the latency
                // spinner, that is the entry text from the array resource.
                selectedValue = parent.getItemAtPosition(position).toString();
                honeywellStore.setString("preferences_honeywell_profiles", selectedValue, false);
				break;
    		case R.id.pref_latency_modes:
    			selectedValue = parent.getItemAtPosition(position).toString();
    			latencyStore.setString("preferences_testing_latency_mode", selectedValue, false);
    			break;
    	}
    }

    @Override
	public final void onResume() {
        X2App.IsX2Package(this);

        // This runs only on the first resume, because aidcHelper stays set afterwards.
        // AidcManager.create connects to the scanner service asynchronously and reports back
        // through the ProfileSpinnerLoader, which receives the same scanner object that is kept in
        // aidcHelper.
        if (aidcHelper == null) {
            HoneywellScanner scanner = new HoneywellScanner();
            ProfileSpinnerLoader listener = new ProfileSpinnerLoader(scanner, this);
            AidcManager.create(this, listener);
            aidcHelper = scanner;
            // This activity becomes the scanner's listener, set after creation has started, since
            // the connection result arrives later through the callback.
            aidcHelper.listener = this;
        }

	    super.onResume();
	}

    /**
     * Enables or greys out the prefix and suffix title, value and edit icon as one group. The
     * state of the edit icons is what onClick checks before it opens either wedge dialog. It is
     * called from onCreate with the stored wedge flag and whenever the wedge check box is tapped.
     */
    public final void setWedgeControlsEnabled(boolean enabled) {
    	wedgeSuffixTitle.setEnabled(enabled);
    	wedgeSuffixText.setEnabled(enabled);
    	wedgeSuffixEditIcon.setEnabled(enabled);
    	
    	wedgePrefixTitle.setEnabled(enabled);
    	wedgePrefixText.setEnabled(enabled);
    	wedgePrefixEditIcon.setEnabled(enabled);
    }

    /**
     * Saves every store in preferenceStores, in list order, before the default back handling
     * closes the screen. Leaving the screen any other way, such as with the home key, does not run
     * this loop.
     */
    @Override
    public final void onBackPressed() {
    	//save all settings
        for (SettingsStore store : preferenceStores) {
            // A store that throws here stops the loop, leaving the later stores unsaved and
            // skipping the call that would close the screen.
            store.save();
        }
    	super.onBackPressed();
    }
    
	/**
	 * Opens a dialog around the given editor. OK and cancel labels are required; a null or empty
	 * one throws. A null or empty title leaves the dialog without a title.
	 */
	public final void showInputDialog(EditText view, String title, String okButtonText, String cancelButtonText, DialogInterface.OnClickListener listener) {
        if (okButtonText == null || okButtonText.isEmpty()) {
            throw new IllegalArgumentException("okButtonText");
        }

        if (cancelButtonText == null || cancelButtonText.isEmpty()) {
            throw new IllegalArgumentException("cancelButtonText");
        }
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
     
        if (title != null && !title.isEmpty()) {
        	alert.setTitle(title);	
        }        
        
        // The editor becomes the dialog's only content view, which is why the handler can find it
        // by id inside the dialog.
        alert.setView(view);
     
        // Both buttons share one listener, which tells them apart by its which argument. Every
        // call in this class passes this activity.
        alert.setPositiveButton(okButtonText, listener);
        alert.setNegativeButton(cancelButtonText, listener);
     
        alert.show();
	}

    @Override
    public void onClick(View v) {

        String title;
        EditText inputValue;
        
        // Dispatches on the tapped view's id. Toggles write their store at once and return. Edit
        // icons create an editor, give it its dialog id and a title, then break out to the shared
        // showInputDialog call at the end. Icons for fields that can be disabled return without
        // opening a dialog while they are disabled.
        switch (v.getId()) {
	        // The separator editors accept only the characters in their digits resource. They open
	        // only while the decimal override is on, because that is when the icon is enabled.
	        case R.id.image_view_edit_decimal_separator_value:
                if (decimalSeparatorEditIcon.isEnabled()) {
                    inputValue = createEditor(decimalSeparatorText, getString(R.string.preferences_decimal_separator_digitsvalue));
                    inputValue.setId(decimalSeparatorViewId);
                    title = getString(R.string.preferences_decimal_separator_title);
                    break;
                } else {
                    return;
                }
	        case R.id.image_view_edit_group_separator_value:
		    	if (groupSeparatorEditIcon.isEnabled()) {
		    		inputValue = createEditor(groupSeparatorText, getString(R.string.preferences_group_separator_digitsvalue));
		    		inputValue.setId(groupSeparatorViewId);
		    		title = getString(R.string.preferences_group_separator_title);
		    		break;
		    	} else {
		    		return;
		    	}
	        // The name, profile, prefix, suffix and intent editors pass an empty digits string,
	        // which leaves input open.
	        case R.id.image_view_edit_terminal_information_name_value:
		    	inputValue = createEditor(terminalInfoNameText, "");
		    	inputValue.setId(terminalNameViewId);
		    	title = getString(R.string.terminal_information_name_title);
		    	break;
	        // Numeric editors accept only the digits 0 to 9. An empty or too long value is still
	        // caught when OK is pressed, where a warning is shown and the previous value kept.
	        case R.id.image_view_edit_connect_timeout_value:
		    	inputValue = createEditor(connectTimeoutText, "1234567890");
		    	inputValue.setId(connectTimeoutViewId);
		    	title = getString(R.string.connect_timeout_title);
		    	break;
            case R.id.image_view_edit_grid_row_height_value:
                inputValue = createEditor(gridRowHeightText, "1234567890");
                inputValue.setId(gridRowHeightViewId);
                title = getString(R.string.grid_row_height);
                break;
	        case R.id.image_view_edit_read_timeout_value:
		    	inputValue = createEditor(readTimeoutText, "1234567890");
		    	inputValue.setId(readTimeoutViewId);
		    	title = getString(R.string.read_timeout_title);
		    	break;
            case R.id.image_view_edit_handshake_timeout_value:
                inputValue = createEditor(handshakeTimeoutText, "1234567890");
                inputValue.setId(handshakeTimeoutViewId);
                title = getString(R.string.handshake_timeout_title);
                break;
            case R.id.image_view_edit_heartbeat_interval_value:
                inputValue = createEditor(heartbeatIntervalText, "1234567890");
                inputValue.setId(heartbeatIntervalViewId);
                title = getString(R.string.heartbeat_interval_title);
                break;
	        case R.id.image_view_edit_autoupdate_profile_value:	        	
		    	inputValue = createEditor(autoUpdateProfileText, "");
		    	inputValue.setId(autoUpdateProfileViewId);
		    	title = getString(R.string.autoupdate_profile_title);
		    	break;
	        case R.id.pref_disabled_scanner_use_value:
            	// Turning the disabled choice on or off goes through setDisabledScanner rather than
            	// a plain boolean write.
            	scannerStore.setDisabledScanner(disabledScannerRadio.isChecked(), false);
            	return;
	        // Checking Honeywell also clears the disabled and zebra flags in the store, so none of
	        // the other scanner choices stays set beside it. Unchecking only clears the Honeywell
	        // flag.
	        case R.id.pref_honeywell_use_value:
				scannerStore.setBoolean("preferences_honeywell_use_value", honeywellRadio.isChecked(), false);
				if(honeywellRadio.isChecked()) { // exclude other options
					scannerStore.setBoolean("preferences_disabled_scanner_use_value", false, false);
					scannerStore.setBoolean("preferences_zebra_use_value", false, false);
				}
            	return;
	        case R.id.image_view_edit_honeywell_profile_name_value:
	        	// performClick on a spinner opens its selection list, so the icon gives a second
	        	// way to pick a profile.
	        	honeywellProfilesSpinner.performClick();
            	return;
	        case R.id.pref_zebra_use_value:
            	// Unlike the Honeywell case, this hands the checked state to the store's own
            	// setter. That setter takes only the state, not the flag that the other setters
            	// pass.
            	scannerStore.setZebraScanner(zebraRadio.isChecked());
            	return;
	        case R.id.image_view_edit_zebra_intent_value:
	        	if (zebraIntentEditIcon.isEnabled()) {
	        		inputValue = createEditor(zebraIntentText, "");
	        		inputValue.setId(zebraIntentViewId);
	        		title = getString(R.string.preferences_intent_title);
		        	break;
	        	} else {
	        		return;
	        	}
	        case R.id.pref_sounds_success:
        		// Both sound toggles store the box's new state directly, with no link between
        		// success and failure sounds.
        		soundStore.setBoolean("preferences_sounds_success", soundsSuccessCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_sounds_failure:
        		soundStore.setBoolean("preferences_sounds_failure", soundsFailureCheckBox.isChecked(), false);
            	return;
	        case R.id.image_view_edit_wedge_prefix_name_value:
	        	if (wedgePrefixEditIcon.isEnabled()) {
	        		inputValue = createEditor(wedgePrefixText, "");
		        	inputValue.setId(wedgePrefixViewId);
		        	title = getString(R.string.preferences_wedge_scanner_prefix_title);
		        	break;
	        	} else {
	        		return;
	        	}
	        case R.id.image_view_edit_wedge_suffix_name_value:
	        	if (wedgeSuffixEditIcon.isEnabled()) {
	        		inputValue = createEditor(wedgeSuffixText, "");
		        	inputValue.setId(wedgeSuffixViewId);
		        	title = getString(R.string.preferences_wedge_scanner_suffix_title);
		        	break;
	        	} else {
	        		return;
	        	}
	        // The prefix and suffix controls are switched before the flag is stored, so the edit
	        // icons follow the check box at once.
	        case R.id.pref_wedge_scanner_use_value:
            	setWedgeControlsEnabled(wedgeUseCheckBox.isChecked());
        		wedgeStore.setBoolean("preferences_Wedge_scanner_value", wedgeUseCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_autodetect_as_scanner_value:
            	// Auto detect and manual choice exclude each other on screen: while auto detect is
            	// checked, none of the three scanner radios can be tapped.
            	disabledScannerRadio.setEnabled(!autodetectCheckBox.isChecked());
            	honeywellRadio.setEnabled(!autodetectCheckBox.isChecked());
            	zebraRadio.setEnabled(!autodetectCheckBox.isChecked());
        		scannerStore.setBoolean("preferences_autodetect_as_scanner", autodetectCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_decimal_separator_override_system_default:
				setDecimalControlsEnabled(decimalOverrideCheckBox.isChecked());
        		decimalStore.setBoolean("preferences_decimal_separator_override_system_default", decimalOverrideCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_log_enable_logging_value:
	        	loggingStore.setBoolean("preferences_log_enable_logging", loggingCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_terminal_information_use_device_name_value:
	        	terminalStore.setBoolean("preferences_terminal_information_use_device_name", useDeviceNameCheckBox.isChecked(), false);
            	return;
	        // The four orientation boxes allow at most one forced orientation. Checking one clears
	        // the other three on screen and in the store, and unchecking it leaves none forced.
	        // setChecked does not raise onClick, so clearing the others does not re-enter this
	        // method. For example, with landscape on, tapping reverse landscape stores false for
	        // landscape, portrait and reverse portrait, then true for reverse landscape.
	        case R.id.pref_orientation_force_reverse_landscape_mode:
	        	if (reverseLandscapeCheckBox.isChecked()) {
					landscapeCheckBox.setChecked(false);
					portraitCheckBox.setChecked(false);
					reversePortraitCheckBox.setChecked(false);
					orientationStore.setBoolean("preferences_orientation_force_landscape_mode", false, false);
					orientationStore.setBoolean("preferences_orientation_force_portrait_mode", false, false);
					orientationStore.setBoolean("preferences_orientation_force_reverse_portrait_mode", false, false);
	        	}
				orientationStore.setBoolean("preferences_orientation_force_reverse_landscape_mode", reverseLandscapeCheckBox.isChecked(), false);
            	return;
	        // This follows the same rule as reverse landscape, with landscape as the box that
	        // stays checked.
	        case R.id.pref_orientation_force_landscape_mode:
	        	if (landscapeCheckBox.isChecked()) {
					reverseLandscapeCheckBox.setChecked(false);
					portraitCheckBox.setChecked(false);
					reversePortraitCheckBox.setChecked(false);
					orientationStore.setBoolean("preferences_orientation_force_reverse_landscape_mode", false, false);
					orientationStore.setBoolean("preferences_orientation_force_portrait_mode", false, false);
					orientationStore.setBoolean("preferences_orientation_force_reverse_portrait_mode", false, false);
	        	}
				orientationStore.setBoolean("preferences_orientation_force_landscape_mode", landscapeCheckBox.isChecked(), false);
            	return;
	        // This follows the same rule as reverse landscape, with reverse portrait as the box
	        // that stays checked.
	        case R.id.pref_orientation_force_reverse_portrait_mode:
	        	if (reversePortraitCheckBox.isChecked()) {
					reverseLandscapeCheckBox.setChecked(false);
					landscapeCheckBox.setChecked(false);
					portraitCheckBox.setChecked(false);
					orientationStore.setBoolean("preferences_orientation_force_reverse_landscape_mode", false, false);
					orientationStore.setBoolean("preferences_orientation_force_landscape_mode", false, false);
					orientationStore.setBoolean("preferences_orientation_force_portrait_mode", false, false);
	        	}
				orientationStore.setBoolean("preferences_orientation_force_reverse_portrait_mode", reversePortraitCheckBox.isChecked(), false);
            	return;
	        // This follows the same rule as reverse landscape, with portrait as the box that stays
	        // checked.
	        case R.id.pref_orientation_force_portrait_mode:
	        	if (portraitCheckBox.isChecked()) {
					reverseLandscapeCheckBox.setChecked(false);
					landscapeCheckBox.setChecked(false);
					reversePortraitCheckBox.setChecked(false);
					orientationStore.setBoolean("preferences_orientation_force_reverse_landscape_mode", false, false);
					orientationStore.setBoolean("preferences_orientation_force_landscape_mode", false, false);
					orientationStore.setBoolean("preferences_orientation_force_reverse_portrait_mode", false, false);
	        	}
				orientationStore.setBoolean("preferences_orientation_force_portrait_mode", portraitCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_action_on_tap_value:
        		displayStore.setBoolean("preferences_action_on_tap_value", actionOnTapCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_autoupdate_enabled:
	        	// isChecked already holds the new state, because a check box toggles itself before
	        	// its click listener runs.
	        	boolean isTurningOn = autoUpdateCheckBox.isChecked();
	        	
	        	if (isTurningOn) {
	        		// Turning auto update on needs permission to install from unknown sources.
	        		// Without it, the box is unchecked again, the permission dialog is shown, and
	        		// the store keeps whatever value it had. Turning auto update off never needs
	        		// this check.
	        		if (!PermissionsActivity.canInstallUnknownSources(this, "PreferencesActivity")) {
	        			autoUpdateCheckBox.setChecked(false);
	                	PermissionsActivity.showUnknownSourcesDialog(this, false, "PreferencesActivity");
	                	return;
	        		}
	        	}

	        	autoUpdateStore.setBoolean("preferences_autoupdate_enabled", isTurningOn, false);
            	return;
	        case R.id.pref_appearance_use_generic_splash_screen:
            	appearanceStore.setBoolean("preferences_appearance_use_generic_splash_screen", genericSplashCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_appearance_use_force_button_bar_to_the_bottom:
            	appearanceStore.setBoolean("preferences_appearance_use_force_button_bar_to_the_bottom", forceButtonBarCheckBox.isChecked(), false);
            	return;
	        case R.id.image_view_edit_image_quality_value:
	        	// The image quality editor accepts digits only. Its value is checked and stored by
	        	// the dialog handler with 0 as the fallback.
	        	inputValue = createEditor(imageQualityText, "1234567890");
	        	inputValue.setId(imageQualityViewId);
	        	title = getString(R.string.preferences_appearance_image_quality_title);
	        	break;
	        case R.id.pref__auto_show_soft_keyboard:
            	keyboardStore.setBoolean("preferences_keyboard_auto_show_software_keyboard", autoShowKeyboardCheckBox.isChecked(), false);
            	return;
	        case R.id.pref__hide_soft_keyboard_if_hardware_exists:
            	keyboardStore.setBoolean("preferences_keyboard_hide_if_hardware_one_exists", hideSoftKeyboardCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_testing_latency_enabled:
            	latencyStore.setBoolean("preferences_testing_latency_enabled", latencyEnabledCheckBox.isChecked(), false);
            	return;
	        case R.id.pref_testing_latency_display_response_time_enabled:
            	latencyStore.setBoolean("preferences_testing_latency_display_response_time_enabled", latencyResponseTimeCheckBox.isChecked(), false);
            	return;
	        case R.id.image_view_edit_latency_mode_value:
	        	// Like the profile icon, this only opens the latency mode spinner's list, and the
	        	// choice is stored by onItemSelected.
	        	latencyModeSpinner.performClick();
            	return;
	        case R.id.image_view_edit_latency_time_value:
	        	// The latency time editor takes digits only, but the dialog handler checks it as a
	        	// long, so it accepts values beyond the int range.
	        	inputValue = createEditor(latencyTimeText, "1234567890");
	        	inputValue.setId(latencyTimeViewId);
	        	title = getString(R.string.latency_time_title);
	        	break;
	        case R.id.pref_valtalor_scanner_enabled:
	            // Both of the last two toggles store their box's new state directly.
	            valtalorStore.setBoolean("preferences_valtalor_scanner_enabled", valtalorEnabledCheckBox.isChecked(), false);
	            return;
	        case R.id.pref_valtalor_show_extra_display_info_enabled:
	            valtalorStore.setBoolean("preferences_valtalor_show_extra_display_info_enabled", valtalorExtraInfoCheckBox.isChecked(), false);
	            return;
    		default:
    			// Any id without a case does nothing.
    			return;
        }

        // Reached only from cases that broke out of the switch, each of which set both inputValue
        // and title; every other path has already returned. The OK and cancel labels come from
        // string resources and must be non-empty, or showInputDialog throws.
        showInputDialog(inputValue, title, getString(R.string.preferences_prompt_dialog_button_ok), getString(R.string.preferences_prompt_dialog_button_cancel), this);
    }
    
}
