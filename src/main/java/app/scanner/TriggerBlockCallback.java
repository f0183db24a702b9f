package app.scanner;

import de.valtalor.sdk.PgError;
import de.valtalor.sdk.button.IBlockPgTriggersCallback;

import app.log.FileLog;

/**
 * A callback for blocking or unblocking the
 * trigger of ValtaLor scanner device.
 *
 */
public final class TriggerBlockCallback implements IBlockPgTriggersCallback {
    
    /** The block or unblock mode. */
    public final int mode;
    
    /** The host that keeps the trigger block state. */
    public final ValtaLorScanner host;
    
    /**
     * A public constructor that prepares the class
     * to be used by the ValtaLor SDK.
     * 
     * @param host - the host that keeps the trigger block state.
     * @param mode - the block or unblock mode.
     */
    public TriggerBlockCallback(final ValtaLorScanner host, final int mode) {
        // Any mode other than BLOCK_TRIGGER is treated as unblock.
        this.mode = mode;
        this.host = host;
    }
    
    /**
     * A failure only logs, so host.triggersBlocked keeps its earlier value.
     */
    @Override
    public void onError(PgError error) {
        final String logMessage;
        
        switch (mode) {
        case BLOCK_TRIGGER:
            logMessage = "Failed to block the trigger: " + error;
            break;
            
        default:
            logMessage = "Failed to unblock the trigger: " + error;
            break;
        }
        
        FileLog.error("l", logMessage);
    }
    
    @Override
    public void onBlockTriggersCommandSuccess() {
        final String logMessage;
        
        switch (mode) {
        case BLOCK_TRIGGER:
            logMessage = "Blocking trigger success";
            host.triggersBlocked = true;
            break;
            
        default:
            logMessage = "Unblocking trigger success";
            host.triggersBlocked = false;
            break;
        }
        
        FileLog.debug("l", logMessage);
    }
    
    // Predefined trigger modes.
    /** Block the trigger. */
    public static final int BLOCK_TRIGGER = 0;
    /** Unblock the trigger. */
    public static final int UNBLOCK_TRIGGER = 1;
}
