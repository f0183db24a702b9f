/*
 * Forwards a click to one of the activity's two spinners so that it opens. A mode of 0 opens
 * sslAcceptAnySpinner, and any other mode opens loginModeSpinner.
 */
package app.ui;

import android.view.View;

import e.client.EditSystemActivity;

public final class ClickForwarder implements View.OnClickListener
{
    public final int mode;
    public final EditSystemActivity activity;

    public ClickForwarder(EditSystemActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        switch (mode)
        {
        case 0:
            activity.sslAcceptAnySpinner.performClick();
            break;

        default:
            activity.loginModeSpinner.performClick();
            break;
        }
    }
}
