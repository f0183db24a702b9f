/*
 * Base Activity whose options menu is built from the MenuEntry list held in a ConfigLoader, which
 * onCreate creates and stores in state. Each menu item's id is its index in that list, so
 * onOptionsItemSelected can map a tapped item back to its entry and pass it to onEntrySelected,
 * while the home button goes to onHomePressed. Several Activity hooks are declared final, so
 * subclasses react to menu choices through onEntrySelected and onHomePressed.
 */
package app.nav;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public abstract class BaseMenuActivity extends Activity {
    /**
     * Null until onCreate runs, and the menu callbacks read it, so they rely on onCreate having
     * run first.
     */
    public ConfigLoader state;

    public BaseMenuActivity() {
        super();
    }

    public abstract boolean onEntrySelected(MenuEntry entry);

    public void onHomePressed() {
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        int index = 0;
        while (index < state.entries.size()) {
            state.entries.size();
            MenuEntry entry = (MenuEntry) state.entries.get(index);
            // Id and order are both the list index, so entry 0 becomes item id 0 and is found
            // again on selection with entries.get(0).
            MenuItem item = menu.add(0, index, index, entry.title);
            item.setTitle(entry.title);
            item.setTitleCondensed(entry.title);
            BitmapDrawable icon = entry.icon;
            if (icon != null) {
                item.setIcon(icon);
            }
            item.setEnabled(entry.enabled);
            if (entry.showAsAction) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            index++;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            MenuEntry entry = (MenuEntry) state.entries.get(item.getItemId());
            ((BaseMenuActivity) state.activity).onEntrySelected(entry);
        } else {
            ((BaseMenuActivity) state.activity).onHomePressed();
        }
        return false;
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigLoader loader = new ConfigLoader();
        loader.entries = new ArrayList();
        loader.activity = this;
        loader.actionBar = this.getActionBar();
        this.state = loader;
    }

    @Override
    public final void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
    }
}
