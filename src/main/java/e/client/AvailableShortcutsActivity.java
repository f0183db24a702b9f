/*
 * Builds a grid with one cell per key code bound to each function in funcKeyIds, matching function
 * names case-insensitively against the inherited shortcuts list. Key code names are made readable
 * by dropping the "KEYCODE_" prefix and turning underscores into spaces. The cells go into pending
 * before the grid adapter is built, and the back and details buttons get ShortcutsClickListener
 * codes 0 and 1.
 */
package e.client;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.ImageButton;

import com.consafelogistics.x2client.R;

import app.layout.KeyedEntry;
import app.settings2.FunctionKeyEntry;
import app.ui.FunctionKeysBaseActivity;
import app.ui.ShortcutEntry;
import app.ui.ShortcutsAdapter;
import app.ui.ShortcutsClickListener;

import java.util.ArrayList;
import java.util.Map;

//Activity later used to show to user available shortcuts
public class AvailableShortcutsActivity extends FunctionKeysBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Create the objects representing shortcuts to show--
		ArrayList<ShortcutEntry> shortcutsTemp = new ArrayList<ShortcutEntry>();

		// Every matching shortcuts entry is used, so a function with three key codes yields three
		// cells, one with no match yields none, and duplicate matching entries add cells again.
		for (Map.Entry<String, KeyedEntry> entry : funcKeyIds.entrySet()) {
			for (FunctionKeyEntry shortcutEntry : shortcuts) {// From FunctionKeysBaseActivity
				if (shortcutEntry.name.equalsIgnoreCase(entry.getKey())) {
					for (String keyCode : shortcutEntry.values) {
						ShortcutEntry cell = new ShortcutEntry();
						cell.controlKey = entry.getValue().controlKey;
						cell.controlLabel = entry.getValue().controlLabel;
						cell.typeName = entry.getValue().typeName;

						// E.g. "KEYCODE_VOLUME_UP" becomes "VOLUME UP"; codes without the prefix
						// are shown as they are.
						if (keyCode.startsWith("KEYCODE_")) {
							keyCode = keyCode.replace("KEYCODE_", "").replace('_', ' ');
						}
						cell.shortcutKey = keyCode;
						shortcutsTemp.add(cell);
					}

				}
			}
		}
		pending = shortcutsTemp;

		setContentView(R.layout.available_shortcuts_main);
		GridView gridview = findViewById(R.id.gridview);
		gridview.setAdapter(new ShortcutsAdapter(this, pending));

		// parent is set to this activity before the button listeners are attached.
		parent = this;
		ImageButton back = findViewById(R.id.btnBack);
		back.setOnClickListener(new ShortcutsClickListener(this, 0));

		ImageButton detailed = findViewById(R.id.btnShowDetails);
		detailed.setOnClickListener(new ShortcutsClickListener(this, 1));
	}
}
