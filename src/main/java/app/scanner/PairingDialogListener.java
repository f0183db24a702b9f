package app.scanner;

import android.content.DialogInterface;

import app.ui.DialogRunnable;

/**
 * A listener that starts the pairing procedure
 * depending on the pressed button in the dialog.
 *
 */
public final class PairingDialogListener implements DialogInterface.OnClickListener {
    
    /** The index of the button action. */
    public final int buttonIndex;
    
    /** The holder of the dialog. */
    public final DialogRunnable holder;
    
    /**
     * A public constructor.
     *
     * @param holder - the holder of the dialog.
     * @param buttonIndex - the index of the button action.
     */
    public PairingDialogListener(final DialogRunnable holder, final int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.holder = holder;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The action comes from the buttonIndex given at construction, not from which, and other
        // indexes do nothing. holder.object must be a ValtaLorScanner, or the cast throws.
        switch (this.buttonIndex) {
        case BUTTON_START_PAIRING:
            ((ValtaLorScanner) holder.object).pgManager.startPairing();
            break;
        
        default:
            break;
        }
    }
    
    /** An index of the button that starts the procedure. */
    public static final int BUTTON_START_PAIRING = 0;
}
