package app.ui;

import android.content.Intent;
import android.view.View;

import e.client.AvailableShortcutsActivity;
import e.client.AvailableShortcutsActivityDetailed;

/**
 * Action 0 acts as Back. Any other action opens the detailed shortcut list.
 */
public final class ShortcutsClickListener implements View.OnClickListener {
    public final int action;
    public final AvailableShortcutsActivity activity;

    public ShortcutsClickListener(AvailableShortcutsActivity availableShortcutsActivity, int i) {
        this.action = i;
        this.activity = availableShortcutsActivity;
    }

    @Override
    public final void onClick(View v) {
        int i = this.action;
        AvailableShortcutsActivity availableShortcutsActivity = this.activity;
        switch (i) {
            case 0:
                availableShortcutsActivity.onBackPressed();
                return;
            default:
                FunctionKeysBaseActivity parent = availableShortcutsActivity.parent;
                Intent intent = new Intent(parent, AvailableShortcutsActivityDetailed.class);
                // funcKeyIds is passed on as "funcskeyid", the extra FunctionKeysBaseActivity
                // reads in onCreate. Request code 1 marks the result from that screen.
                intent.putExtra("funcskeyid", availableShortcutsActivity.funcKeyIds);
                availableShortcutsActivity.startActivityForResult(intent, 1);
                return;
        }
    }
}
