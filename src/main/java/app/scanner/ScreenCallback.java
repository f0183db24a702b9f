package app.scanner;

import de.valtalor.sdk.PgError;
import de.valtalor.sdk.display.IPgSetScreenCallback;

import app.log.FileLog;

/**
 * A callback for setting the screen of the ValtaLor display.
 *
 */
public final class ScreenCallback implements IPgSetScreenCallback {
    
    /**
     * The host whose activity shows
     * the error toast.
     */
    public final ValtaLorScanner host;
    
    /**
     * A public constructor that prepares the class
     * to be used by the ValtaLor SDK.
     * 
     * @param host - the host whose activity shows the error toast.
     */
    public ScreenCallback(final ValtaLorScanner host) {
        this.host = host;
    }
    
    /**
     * Success needs no action.
     */
    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(PgError pgError) {
        // Error code 10 is only logged at info level, with no toast. Other errors show a long
        // toast, posted to the UI thread, and are logged as errors.
        if (pgError.getErrorCode() == PgError.CANCELED_BY_COMMAND_QUEUE_REPLACE) {
            FileLog.info("l", pgError.toString());
            return;
        }
        
        String msg = "Setting the screen failed. Error: " + pgError;
        
        host.activity.runOnUiThread(new ToastMessenger(host, msg, true));
        
        FileLog.error("l", msg);
    }
    
}
