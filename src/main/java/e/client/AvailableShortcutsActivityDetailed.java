/*
 * Builds a grid with exactly one cell per function in funcKeyIds, carrying the function name and
 * all key codes of its first case-insensitively matching shortcuts entry joined by commas. Unlike
 * the plain shortcuts view, codes are not split into separate cells, and functions without a match
 * still get a cell whose shortcutKey stays unset. Only a back button is wired, with
 * ActionClickListener code 0.
 */
package e.client;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.ImageButton;

import com.consafelogistics.x2client.R;

import app.layout.KeyedEntry;
import app.settings2.FunctionKeyEntry;
import app.ui.ActionClickListener;
import app.ui.DetailedShortcutsAdapter;
import app.ui.FunctionKeysBaseActivity;
import app.ui.ShortcutEntry;

import java.util.ArrayList;
import java.util.Map;

//Activity later used to show to user available shortcuts(detailed view)
public class AvailableShortcutsActivityDetailed extends FunctionKeysBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Create the objects representing shortcuts to show--
		ArrayList<ShortcutEntry> shortcutsTemp = new ArrayList<ShortcutEntry>();

		for (Map.Entry<String, KeyedEntry> entry : funcKeyIds.entrySet()) {
			ShortcutEntry cell = new ShortcutEntry();
			cell.controlKey = entry.getValue().controlKey;
			cell.controlLabel = entry.getValue().controlLabel;
			cell.typeName = entry.getValue().typeName;
			cell.functionName = entry.getKey();

			for (FunctionKeyEntry shortcutEntry : shortcuts) {// From FunctionKeysBaseActivity
				if (shortcutEntry.name.equalsIgnoreCase(entry.getKey())) {
					// The comma goes only before the second and later codes; e.g. values
					// "KEYCODE_F1" and "ENTER" give "F1,ENTER".
					String codes = "";
					for (String keyCode : shortcutEntry.values) {
						if (!codes.isEmpty())
							codes += ",";
						if (keyCode.startsWith("KEYCODE_")) {
							codes += keyCode.replace("KEYCODE_", "").replace('_', ' ');
						} else
							codes += keyCode;
					}
					cell.shortcutKey = codes;
					// Only the first matching entry is used; later entries with the same name are
					// ignored.
					break;
				}

			}
			// The cell is added even when no shortcuts entry matched the function.
			shortcutsTemp.add(cell);
		}


		// pending must be filled before the adapter is created from it.
		pending = shortcutsTemp;

		setContentView(R.layout.available_shortcuts_main_detailed);
		GridView gridview = findViewById(R.id.gridview);
		gridview.setAdapter(new DetailedShortcutsAdapter(this, pending));

		parent = this;
		ImageButton back = findViewById(R.id.btnBack);
		back.setOnClickListener(new ActionClickListener(this, 0));

	}
}
