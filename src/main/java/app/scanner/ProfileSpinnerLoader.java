/*
 * Reads the profile names of the default Honeywell reader once the AidcManager exists and stores
 * them on the HoneywellScanner with two fixed entries in front. If a listener is set, it also
 * shows them in the preferences spinner and selects the stored profile. That listener is cast to
 * PreferencesActivity, so it must be one.
 */
package app.scanner;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.consafelogistics.x2client.R;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.InvalidScannerNameException;

import app.settings2.SettingsStore;
import e.client.PreferencesActivity;

import java.util.List;

/**
 * A helper class to load profiles from the barcode reading
 * devices and set them to preferences GUI spinner control.
 */
public final class ProfileSpinnerLoader implements AidcManager.CreatedCallback {
    
    public final HoneywellScanner scanner;
    public final Activity activity;
    
    public ProfileSpinnerLoader(HoneywellScanner scanner, Activity activity) {
        this.scanner = scanner;
        this.activity = activity;
    }
    
    @Override
    public final void onCreated(AidcManager manager) {
        try {
            // The reader is only asked for its profile names, then released.
            BarcodeReader reader = manager.createBarcodeReader();
            List<String> profiles = reader.getProfileNames();
            reader.close();
            
            // The reader's list is kept and changed in place. For example, profiles [A, B] become
            // [DISABLED, default name, A, B].
            scanner.profileNames = profiles;
            scanner.profileNames.add(0, "DISABLED");
            scanner.profileNames.add(1, activity.getResources().getString(R.string.preferences_honeywell_profile_name_defaultvalue));
            
            ScannerListener listener = scanner.listener;
            if (listener != null) {
                // Any other ScannerListener makes this cast throw ClassCastException, which is not
                // caught here.
                PreferencesActivity preferencesActivity = (PreferencesActivity) listener;
                ArrayAdapter<String> adapter = new ArrayAdapter<>(preferencesActivity,
                    android.R.layout.simple_spinner_item, scanner.profileNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                preferencesActivity.honeywellProfilesSpinner.setAdapter(adapter);
                
                // Select the stored profile, or the first entry if it is not in the list
                Spinner spinner = preferencesActivity.honeywellProfilesSpinner;
                ArrayAdapter<String> spinnerAdapter = (ArrayAdapter<String>) spinner.getAdapter();
                SettingsStore settings = preferencesActivity.honeywellStore;
                String defaultProfile = preferencesActivity.getString(R.string.preferences_honeywell_profile_name_defaultvalue);
                // getPosition returns -1 for a stored name missing from the list, and that falls
                // back to index 0, "DISABLED".
                int position = spinnerAdapter.getPosition(
                    settings.settings.getProperty("preferences_honeywell_profiles", defaultProfile));
                spinner.setSelection(position > -1 ? position : 0);
            }
        } catch (InvalidScannerNameException e) {
            // Only the stack trace is printed; profileNames is not set and the spinner is not
            // touched.
            e.printStackTrace();
        }
    }
    
}
