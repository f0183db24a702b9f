/*
 * Edits one function key: its name and a comma-separated list of assigned shortcuts shown in a
 * text view. onCreate reads the "funckeyname" extra and, when it is a string, fills both views
 * from FunctionKeyStore. onBackPressed removes an existing key whose shortcut list is now empty,
 * renames and updates the matching entries, or appends a new entry. It writes the list under
 * "preferences_fc_function_keys" and finishes with RESULT_OK, which the overview screen uses to
 * reload.
 */
package e.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.FunctionKeyStore;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;
import app.settings2.FunctionKeyEntry;
import app.settings2.SettingsStore;
import app.settings2.ShortcutSettings;
import app.ui.FunctionKeyClickListener;
import app.ui.KeyActionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class EditFunctionKeyActivity extends BaseMenuActivity
{
    public EditText nameEdit;
    public EditText shortcutKeyCodeEdit;
    public TextView assignedShortcutsText;

    /**
     * Null or empty marks a new key. After an add it is set to the new name.
     */
    public String originalKeyName;
    public FunctionKeyStore keyStore;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        keyStore = new FunctionKeyStore(this);
        
        setContentView(R.layout.edit_functionkey);

        Intent i = getIntent();
        // The overview screen passes -1 as an int for a new key, and getStringExtra returns null
        // for a non-string extra, so a new key arrives as null here.
        originalKeyName = i.getStringExtra("funckeyname");
        
        nameEdit = findViewById(R.id.txtFunctionName);
        
        assignedShortcutsText = findViewById(R.id.txtAssignedShortcuts);
        
        shortcutKeyCodeEdit = findViewById(R.id.txtShortcutKeyCode);
        shortcutKeyCodeEdit.setOnKeyListener(new KeyActionListener(this, 0));
        
        ImageButton assignButton = findViewById(R.id.btnAssignKeyCode);
        // The assign and delete buttons share FunctionKeyClickListener with indexes 0 and 1.
        assignButton.setOnClickListener(new FunctionKeyClickListener(this, 0));
        
        ImageButton deleteButton = findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(new FunctionKeyClickListener(this, 1));

        if (originalKeyName != null)
        {
            FunctionKeyEntry key = keyStore.findFunctionKey(originalKeyName);

            nameEdit.setText(key.name);
            assignedShortcutsText.setText(key.joined);
        }
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public final void onBackPressed()
    {
        String name = nameEdit.getText().toString();
        // Trimmed so that a list made only of spaces counts as empty.
        String shortcuts = assignedShortcutsText.getText().toString().trim();

        if (shortcuts.length() == 0)
        {
            // Clearing all shortcuts deletes an existing key. For a new key nothing is stored at
            // all.
            if (originalKeyName != null && !originalKeyName.isEmpty()) 
            {
                FunctionKeyEntry key = keyStore.findFunctionKey(originalKeyName);
                keyStore.removeFunctionKey(key);
            }
        }
        else
        {
            if (originalKeyName != null && !originalKeyName.isEmpty())
            {
                // the split shortcut list is built but not used
                new ArrayList<String>();
                Arrays.asList(shortcuts.split(Pattern.quote(",")));
                ArrayList<FunctionKeyEntry> keys = keyStore.loadFunctionKeys();
                // Every entry whose name equals the original name is renamed and given the new
                // list.
                for (FunctionKeyEntry key : keys)
                {
                    if (key.name.equals(originalKeyName))
                    {
                        key.name = name;
                        key.joined = shortcuts;
                    }
                }
                ((ShortcutSettings) keyStore.b).setString("preferences_fc_function_keys", FunctionKeyStore.formatFunctionKeys(keys), true);
            }
            else
            {
                SettingsStore store = (ShortcutSettings) keyStore.b;
                // Reads the raw stored list, with "" when nothing is stored, appends the new entry
                // at the end and writes the whole list back.
                ArrayList<FunctionKeyEntry> keys = FunctionKeyStore.parseFunctionKeys(store.settings.getProperty("preferences_fc_function_keys", ""));
                keys.add(new FunctionKeyEntry(name, shortcuts));
                store.setString("preferences_fc_function_keys", FunctionKeyStore.formatFunctionKeys(keys), true);
                originalKeyName = name;
            }
        }
            
        // RESULT_OK is what makes EditFunctionKeysOverviewActivity rebuild its list.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public final boolean onEntrySelected(MenuEntry entry) {
        return false;
    }
}
