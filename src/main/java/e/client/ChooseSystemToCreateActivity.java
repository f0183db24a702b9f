/*
 * Lists the two system types that can be added, Astro (id 1) and Extend (id 2), and on a tap opens
 * an editor for the chosen type. Id 1 goes to EditAstroSystemActivity and every other id to
 * EditSystemActivity, started with a plain startActivity so no result comes back here. No menu
 * entries are handled.
 */
package e.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;
import app.settings2.SystemInfo;
import app.settings2.SystemItemView;
import app.settings2.SystemListAdapter;

import java.util.ArrayList;

public class ChooseSystemToCreateActivity extends BaseMenuActivity implements AdapterView.OnItemClickListener {
   public SystemInfo systemModel;
   public ListView listView;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setTitle(R.string.system_choose_system_to_add);
      this.systemModel = new SystemInfo();

      setContentView(R.layout.choose_system_to_create);
      this.listView = findViewById(R.id.systems);

      registerForContextMenu(this.listView);

      // Systems that can be added: 1 = Astro, 2 = Extend
      ArrayList<SystemInfo> list = new ArrayList<>();
      list.add(new SystemInfo(1, "Used to connect to Astro WMS server"));
      list.add(new SystemInfo(2, "Used to connect to Extend server"));
      // Each row shows the given "(press to add)" hint beside the system's description.
      SystemListAdapter adapter = new SystemListAdapter(this, list, "(press to add)", 1);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
      // Relies on the adapter's rows being SystemItemView instances; any other row type would
      // throw ClassCastException.
      SystemItemView selected = (SystemItemView) view;
      Intent i;

      // Id 2 and any other id fall through to the generic editor.
      if (selected.getSystem().id == 1) {// Selected server is from Astro
         i = new Intent(this, EditAstroSystemActivity.class);
      } else {
         i = new Intent(this, EditSystemActivity.class);// Default interface for other systems
      }
      startActivity(i);
   }

   @Override
   public boolean onEntrySelected(MenuEntry entry) {
      // Returning false means this screen handles no menu entry.
      return false;
   }
}
