/*
 * Adapts a list of ShortcutEntry objects for display, showing each as a shortcut key and a control
 * name with the function column hidden. The detailed subclass replaces only getView.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.util.List;

public class ShortcutsAdapter extends BaseAdapter {
    public final Activity activity;
    /**
     * The list is stored as given, so changes made by the caller appear after the adapter is
     * notified.
     */
    public final List entries;

    public ShortcutsAdapter(Activity activity, List entries) {
        this.activity = activity;
        this.entries = entries;
    }

    @Override
    public final int getCount() {
        return this.entries.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.entries.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        if (view == null) {
            view = layoutInflater.inflate(R.layout.available_shortcuts_item, null);
        }
        // Items must be ShortcutEntry. The control column uses controlLabel when it is non-empty
        // and controlKey otherwise, and the function column is set to GONE on every call.
        final ShortcutEntry shortcutEntry = (ShortcutEntry) this.entries.get(i);
        ((TextView) view.findViewById(R.id.shortcutItem)).setText(shortcutEntry.shortcutKey);
        ((TextView) view.findViewById(R.id.controlItem)).setText((shortcutEntry.controlLabel.length() > 0) ? shortcutEntry.controlLabel : shortcutEntry.controlKey);
        ((TextView) view.findViewById(R.id.functionItem)).setVisibility(View.GONE);
        return view;
    }
}
