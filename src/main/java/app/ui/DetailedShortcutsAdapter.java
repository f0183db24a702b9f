/*
 * Lists shortcut entries in four columns: function, shortcut key, control and type. It keeps the
 * base adapter's list, count and item methods and changes only how each row is filled.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.util.List;

public final class DetailedShortcutsAdapter extends ShortcutsAdapter {
    public DetailedShortcutsAdapter(Activity activity, List list) {
        super(activity, list);
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        final LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        if (view == null) {
            // A recycled row is reused as is; only a null view is inflated, with no parent.
            view = layoutInflater.inflate(R.layout.available_shortcuts_item, null);
        }
        // The control column shows controlLabel when it is non-empty and controlKey otherwise;
        // controlLabel must not be null or length() throws.
        final ShortcutEntry shortcutEntry = (ShortcutEntry) this.entries.get(i);
        ((TextView) view.findViewById(R.id.functionItem)).setText(shortcutEntry.functionName);
        ((TextView) view.findViewById(R.id.shortcutItem)).setText(shortcutEntry.shortcutKey);
        ((TextView) view.findViewById(R.id.controlItem)).setText((shortcutEntry.controlLabel.length() > 0) ? shortcutEntry.controlLabel : shortcutEntry.controlKey);
        ((TextView) view.findViewById(R.id.typeItem)).setText(shortcutEntry.typeName);
        return view;
    }
}
