/*
 * Handles two buttons on EditFunctionKeyActivity. Mode 0 moves the key name typed in
 * shortcutKeyCodeEdit into the comma-separated list shown in assignedShortcutsText. Any other mode
 * empties that list.
 */
package app.ui;

import android.view.View;

import e.client.EditFunctionKeyActivity;

import java.util.Arrays;

public final class FunctionKeyClickListener implements View.OnClickListener
{
    public final int mode;
    public final EditFunctionKeyActivity activity;

    public FunctionKeyClickListener(EditFunctionKeyActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        switch (mode)
        {
        case 0:
            // Does nothing if the key field is empty or its text is already an entry of the list.
            if (!activity.shortcutKeyCodeEdit.getText().toString().isEmpty()
                    && !Arrays.asList(activity.assignedShortcutsText.getText().toString().split(","))
                        .contains(activity.shortcutKeyCodeEdit.getText().toString()))
            {
                // A comma is added only when the list already has text, so the list never starts
                // with a separator. For example, an empty list plus F1 gives "F1", and then adding
                // F2 gives "F1,F2".
                if (activity.assignedShortcutsText.getText().length() > 0)
                {
                    activity.assignedShortcutsText.setText(
                        activity.assignedShortcutsText.getText().toString()
                            + ","
                            + activity.shortcutKeyCodeEdit.getText().toString());
                }
                else
                {
                    activity.assignedShortcutsText.setText(
                            activity.shortcutKeyCodeEdit.getText().toString());
                }

                // The key field is cleared only after a successful add, which leaves it ready for
                // the next key.
                activity.shortcutKeyCodeEdit.setText("");
            }

            break;

        default:
            activity.assignedShortcutsText.setText("");
            break;
        }
    }
}
