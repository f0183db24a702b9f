/*
 * When a dialog is cancelled, this closes the given activity if the flag passed at construction is
 * true. Otherwise cancelling has no further effect here.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
    public final boolean finishOnCancel;
    public final Activity activity;

    public FinishOnCancelListener(Activity activity, boolean finishOnCancel)
    {
        this.finishOnCancel = finishOnCancel;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        if (finishOnCancel)
        {
            activity.finish();
        }
    }
}
