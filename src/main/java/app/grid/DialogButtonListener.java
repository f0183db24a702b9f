/*
 * Handles the date dialog's Cancel button (action 0) and Clear button (any other action). Both set
 * the owner's ignoreNextSet, so the next date-set callback is skipped, and Clear also empties the
 * input text.
 */
package app.grid;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener 
{
    public final int action;
    public final DateField owner;
    
    public DialogButtonListener(DateField owner, int action)
    {
        this.action = action;
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int btn)
    {
        switch(this.action)
        {
            case 0:
                this.owner.ignoreNextSet = Boolean.TRUE;
                break;
            default:
                this.owner.ignoreNextSet = Boolean.TRUE;
                this.owner.input.setText("");
                break;
        }
    }
}
