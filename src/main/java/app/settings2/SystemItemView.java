/*
 * List row for a NamedSystemInfo: setSystem shows its name and a type label that
 * StringHelpers.systemTypeName gives for its id. nameView and typeView must be assigned before
 * setSystem is called.
 */
package app.settings2;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class SystemItemView extends RelativeLayout {
    public NamedSystemInfo system;
    public TextView nameView;
    public TextView typeView;

    public SystemInfo getSystem() {
        return this.system;
    }

    public void setSystem(NamedSystemInfo system) {
        this.system = system;
        this.nameView.setText(system.name);
        this.typeView.setText(android.support.v4.media.StringHelpers.systemTypeName(this.system.id));
    }

    public SystemItemView(Context context) {
        super(context);
    }
}
