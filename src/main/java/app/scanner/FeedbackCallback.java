package app.scanner;

import de.valtalor.sdk.PgError;
import de.valtalor.sdk.scanner.IPgFeedbackCallback;

import app.log.FileLog;

/**
 * Provides a callback for the ValtaLor scanner
 * feedback.
 *
 */
public final class FeedbackCallback implements IPgFeedbackCallback {
    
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
    public FeedbackCallback(final ValtaLorScanner host) {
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
        // Error code 10 is only logged at info level. Other errors show a short toast, posted to
        // the UI thread, and are logged as errors.
        if (pgError.getErrorCode() == PgError.CANCELED_BY_COMMAND_QUEUE_REPLACE) {
            FileLog.info("l", pgError.toString());
            return;
        }
        
        String msg = "An Error occurred during triggerFeedback: " + pgError;
        
        host.activity.runOnUiThread(new ToastMessenger(host, msg, false));
        
        FileLog.error("l", msg);
    }
    
}
