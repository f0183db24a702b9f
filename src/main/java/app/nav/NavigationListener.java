/*
 * Handles action-bar list navigation. The chosen position picks a SessionItem from the
 * EClientActivity spinner adapter reached through loader.logTag; the adapter is then refreshed,
 * the item is activated, and true marks the event handled.
 */
package app.nav;

import android.app.ActionBar;
import android.support.v4.media.session.SettingsLoader;

import e.client.EClientActivity;

import app.grid.SessionItem;

public final class NavigationListener implements ActionBar.OnNavigationListener {
    public final ConfigLoader loader;

    public NavigationListener(ConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
        SettingsLoader holder = (SettingsLoader) this.loader.logTag;
        SessionItem item = (SessionItem) ((EClientActivity) holder.a).spinnerAdapter.getItem(itemPosition);
        ((EClientActivity) holder.a).spinnerAdapter.notifyDataSetChanged();
        item.activate();
        return true;
    }
}
