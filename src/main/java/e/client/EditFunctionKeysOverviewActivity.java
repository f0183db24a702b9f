/*
 * Shows the function key list together with two shared shortcut settings: the enable flag and the
 * maximum repeat interval. The menu either adds a new key (actionType 1) or resets (actionType 2),
 * which deletes the custom settings file and reloads everything. A long press on a row opens a
 * context menu to edit (item 1) or delete (item 2) that key. Edits run in EditFunctionKeyActivity
 * with request code 1, and after RESULT_OK onActivityResult rebuilds FunctionKeyStore and the
 * list. onBackPressed writes the two settings and finishes.
 */
package e.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.media.FunctionKeyStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;
import app.settings2.ShortcutConfig;
import app.settings2.FunctionKeyEntry;
import app.settings2.SettingsStore;
import app.settings2.ShortcutSettings;
import app.settings2.SystemListAdapter;

import java.io.File;
import java.util.ArrayList;

public class EditFunctionKeysOverviewActivity extends BaseMenuActivity
{
    public CheckBox enableShortcutsCheckBox;
    public EditText maxRepeatIntervalEdit;

    public ListView functionKeysList;

    /**
     * Recreated after an edit returns and after a reset, so the list is read from a fresh store.
     */
    public FunctionKeyStore settingsStore;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.edit_functionkeysoverview);

        settingsStore = new FunctionKeyStore(this);

        enableShortcutsCheckBox = findViewById(R.id.cbEnableShortcuts);
        maxRepeatIntervalEdit = findViewById(R.id.txtMaxRepeatInterval);
        
        functionKeysList = findViewById(R.id.function_keys);
        functionKeysList.getSelector().setColorFilter(getResources().getColor(
                R.color.pressed), PorterDuff.Mode.SRC_IN);

        // Registering lets a long press on a row open the Edit/Delete menu that
        // onCreateContextMenu builds.
        registerForContextMenu(functionKeysList);

        
        
        MenuEntry newEntry = new MenuEntry();
        newEntry.actionType = 1;
        newEntry.title = "New function key";
        state.addEntry(newEntry);
        
        MenuEntry resetEntry = new MenuEntry();
        resetEntry.actionType = 2;
        resetEntry.title = getString(R.string.reset_defaults);
        state.addEntry(resetEntry);
            
        ShortcutConfig flags = settingsStore.loadShortcutConfig();
        enableShortcutsCheckBox.setChecked(flags.enabled);
        // The interval is read from flags.maxRepeatInterval and saved under
        // "preferences_fc_max_repeat_interval". Both sides must stay paired.
        maxRepeatIntervalEdit.setText(String.valueOf(flags.maxRepeatInterval));
        
        refreshList();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public final void onBackPressed()
    {
        boolean enableShortcuts = enableShortcutsCheckBox.isChecked();
        // A blank field saves 500. Other text is trimmed and parsed, so " 750 " saves 750.
        int maxRepeatInterval = maxRepeatIntervalEdit.getText().toString().trim().isEmpty() ? 500 : Integer.parseInt(maxRepeatIntervalEdit.getText().toString().trim());
        
        SettingsStore store = (ShortcutSettings) settingsStore.b;
        store.setBoolean("preferences_fc_enable_shortcuts", enableShortcuts, true);
        store.setInt("preferences_fc_max_repeat_interval", maxRepeatInterval, true);
            
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        // A negative position means no row is attached to the menu, so the item is ignored.
        if (info.position < 0)
        {
            return false;
        }

        ListAdapter adapter = functionKeysList.getAdapter();
        FunctionKeyEntry key = (FunctionKeyEntry) adapter.getItem(info.position);

        // Item ids 1 and 2 are the ones added in onCreateContextMenu.
        if (item.getItemId() == 1)
        {
            Intent intent = new Intent(this, EditFunctionKeyActivity.class);
            intent.putExtra("funckeyname", key.name);

            startActivityForResult(intent, 1);
        }
        else if (item.getItemId() == 2)
        {
            // The key is deleted immediately and the list is rebuilt, with no round trip through
            // another activity.
            settingsStore.removeFunctionKey(key);
            refreshList();
        }
        return true;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.add(Menu.NONE, 1, Menu.NONE, "Edit");
        menu.add(Menu.NONE, 2, Menu.NONE, "Delete");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // Any RESULT_OK triggers a reload, whatever the request code.
        if (resultCode == Activity.RESULT_OK)
        {
            settingsStore = new FunctionKeyStore(this);
        
            refreshList();
        }
    }

    public final void refreshList()
    {
        ArrayList<FunctionKeyEntry> funcKeys = settingsStore.loadFunctionKeys();
        // A new adapter is set on every refresh, so the view always shows the entries just loaded.
        functionKeysList.setAdapter(new SystemListAdapter(this, funcKeys,
                "(long press to edit)", 0));
    }

    @Override
    public final boolean onEntrySelected(MenuEntry entry) {
        if (entry.actionType == 1) {
            Intent i = new Intent(this, EditFunctionKeyActivity.class);
            // -1 is stored as an int, which the editor's getStringExtra reads as null; that marks
            // the key as new.
            i.putExtra("funckeyname", -1);
        
            startActivityForResult(i, 1);
            
            return true;
        }
        else if (entry.actionType == 2) {
            SettingsStore store = (ShortcutSettings) settingsStore.b;
            // After the file at customPath is deleted, a new store is created. The checkbox,
            // interval and list are then refreshed from that store.
            new File(store.customPath).delete();
            settingsStore = new FunctionKeyStore(this);
            
            ShortcutConfig flags = settingsStore.loadShortcutConfig();
            enableShortcutsCheckBox.setChecked(flags.enabled);
            maxRepeatIntervalEdit.setText(String.valueOf(flags.maxRepeatInterval));
            
            refreshList();
            
            return true;
        }
        return false;
    }
}
