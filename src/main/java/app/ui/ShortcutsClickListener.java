/*
 * Handles clicks on the shortcut list. Action 0 goes back; any other code opens the detailed
 * shortcut list with request code 1 and passes on the funcskeyid map this activity received.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import e.client.AvailableShortcutsActivity;
import e.client.AvailableShortcutsActivityDetailed;

public final class ShortcutsClickListener implements View.OnClickListener {
    public final int action;
    public final AvailableShortcutsActivity activity;

    public ShortcutsClickListener(AvailableShortcutsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                activity.onBackPressed();
                return;
            default:
                FunctionKeysBaseActivity parent = activity.parent;
                // The intent is built on the parent activity rather than on this one, so parent
                // must be set before a click.
                Intent intent = new Intent(parent, AvailableShortcutsActivityDetailed.class);
                intent.putExtra("funcskeyid", activity.funcKeyIds);
                activity.startActivityForResult(intent, 1);
                return;
        }
    }
}
