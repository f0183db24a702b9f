/*
 * Contract for a button bar that is cleared, filled entry by entry, and configured.
 */
package app.ui.buttons;

import app.nav.MenuEntry;
import app.ui.ActivityHolder;

public interface ButtonBarListener {

	void clear();
	void addItem(MenuEntry item);
	void setOptions(ActivityHolder activity);
}
