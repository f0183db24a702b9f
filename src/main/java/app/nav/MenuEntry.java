package app.nav;

import android.graphics.drawable.BitmapDrawable;

import app.model.ActionItem;

/**
 * One options-menu item. enabled starts true. showAsAction makes BaseMenuActivity show the item in the
 * action bar when there is room.
 */
public final class MenuEntry {
    public boolean showAsAction;
    public boolean enabled = true;
    public BitmapDrawable icon;
    public ActionItem target;
    public String title;
    public int actionType;
}
