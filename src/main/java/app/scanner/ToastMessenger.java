package app.scanner;

import android.content.Context;
import android.widget.Toast;

/**
 * A runnable that shows a toast with the message in it.
 *
 */
public final class ToastMessenger implements Runnable {
    
    /** The host whose activity shows the toast. */
    public final ValtaLorScanner host;
    
    /** The toast length, true for long show, false otherwise. */
    public final boolean longToast;
    
    /** The message to show. */
    public final String message;
    
    /**
     * A public constructor.
     *
     * @param host - the host whose activity shows the toast.
     * @param message - the message to show.
     * @param longToast - true for long show, false otherwise.
     */
    public ToastMessenger(ValtaLorScanner host, String message, boolean longToast) {
        this.host = host;
        this.longToast = longToast;
        this.message = message;
    }
    
    @Override
    public final void run() {
        // Both branches use the application context, so longToast changes only the duration. This
        // runs through runOnUiThread, since a toast is shown on the UI thread.
        Context context = longToast
                ? this.host.activity.getApplicationContext()
                : this.host.activity.getApplicationContext();
        Toast.makeText(context,
            message,
            longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
    
}
