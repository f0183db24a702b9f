/*
 * Shows the stored system configurations in a list and lets the user add, edit, delete or reset
 * them. refreshList reloads every DeviceConfig from the adapter held in store and sets a new
 * SystemListAdapter on the list. Long-press items 1 and 2 act on the pressed row, and option
 * entries with action types 1 and 2 open the create screen or reset. Only the editor for index 2
 * is started for a result, and an OK result reloads the list; resuming also reloads and unchecks
 * the rows.
 */
package e.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;

import app.settings2.AwcSystemFile;
import app.settings2.DeviceConfig;
import app.settings2.DefaultSystem;
import app.settings2.SystemEntry;
import app.settings2.SystemListAdapter;
import app.settings2.SystemSettingsAdapter;
import app.settings2.SystemSettingsManager;

import java.util.ArrayList;

public class EditSystemOverviewActivity extends BaseMenuActivity
{
  public ListView systemList;

  public SystemSettingsAdapter store;

  @Override
  public boolean onEntrySelected(MenuEntry entry)
  {
    if (entry.actionType == 1)
    {
      startActivity(new Intent(this, ChooseSystemToCreateActivity.class));
      return true;
    }
    else if (entry.actionType == 2)
    {
      // Reset casts every payload to DefaultSystem to reach its file, then rebuilds the store
      // before reloading, so the list reads from the new instance.
      for (DeviceConfig settings : store.loadAllSettings())
      {
        SystemSettingsManager.deleteFile(((DefaultSystem) settings.payload).path);
      }
      store = new SystemSettingsAdapter(this, true);
      refreshList();
      return true;
    }
    return false;
  }

  public void refreshList()
  {
    ArrayList<DeviceConfig> list = store.loadAllSettings();
    SystemListAdapter adapter = new SystemListAdapter(this, list, "(long press to edit)", 2);
    systemList.setAdapter(adapter);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    if (info.position < 0)
    {
      return false;
    }

    DeviceConfig cfg = (DeviceConfig) systemList.getAdapter().getItem(info.position);

    if (item.getItemId() == 1)
    {
      // Index 1 opens the astro editor without waiting for a result, and 2 opens
      // EditSystemActivity with request code 1; any other index does nothing. Each passes the file
      // path under sysfilepath, read from a different payload type.
      switch (cfg.index)
      {
        case 1:
          Intent i = new Intent(this, EditAstroSystemActivity.class);
          i.putExtra("sysfilepath", ((SystemEntry) cfg.payload).path);
          startActivity(i);
          break;
        case 2:
          Intent intent = new Intent(this, EditSystemActivity.class);
          intent.putExtra("sysfilepath", ((AwcSystemFile) cfg.payload).path);
          startActivityForResult(intent, 1);
          break;
      }

    }
    else if (item.getItemId() == 2)
    {
      SystemSettingsManager.deleteFile(((DefaultSystem) cfg.payload).path);
      refreshList();
    }
    // True is returned for any item id once the position is valid.
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (resultCode == RESULT_OK)
    {
      // reload list
      refreshList();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setTitle(R.string.system_manage_systems);
    setContentView(R.layout.edit_systemoverview);

    // Built with false here, while the reset path builds it with true.
    store = new SystemSettingsAdapter(this, false);

    systemList = findViewById(R.id.systems);

    registerForContextMenu(systemList);

    MenuEntry entry = new MenuEntry();
    entry.actionType = 1;
    entry.title = "New system";
    state.addEntry(entry);
    entry = new MenuEntry();
    entry.actionType = 2;
    entry.title = getString(R.string.reset_defaults);
    state.addEntry(entry);

    refreshList();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    menu.add(Menu.NONE, 1, Menu.NONE, "Edit");
    menu.add(Menu.NONE, 2, Menu.NONE, "Delete");
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Reloading here also covers the astro editor, whose changes bring no result back.
    refreshList();

    // Any checked state is cleared after the reload. Every visible row is a DeviceConfigView,
    // which implements Checkable.
    systemList.clearChoices();

    // Only attached child views exist here, so this unchecks the visible rows.
    for (int i = 0; i < systemList.getChildCount(); i++)
    {
      final Checkable row = (Checkable) systemList.getChildAt(i);
      row.setChecked(false);
    }
  }
}
