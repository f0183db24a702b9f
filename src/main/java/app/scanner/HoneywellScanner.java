/*
 * Takes Honeywell barcode readers from an AidcManager, claims each one with a chosen profile, and
 * passes decoded barcodes to a BarcodeConsumer. onCreated runs once the manager is created. It
 * returns at once when profileName is "DISABLED". Otherwise, for each connected device it loads
 * the profile that matches profileName, or for "AUTO" the first one with the fixed prefix, then
 * claims the reader, sets its trigger mode from enabled and registers this object as listener.
 * setScannerEnabled and disconnect then work on the static readers list. profileName, context and
 * consumer must be set before onCreated and before any barcode arrives.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.BarcodeReaderInfo;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;

import app.drawable.FormUtils;
import app.log.FileLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * An implementation of {@link ScannerControl} interface using the Honeywell scanner.
 * 
 * Read barcodes are passed to the {@link BarcodeConsumer}.
 *
 */
public final class HoneywellScanner implements
    BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener,
    ScannerControl, AidcManager.CreatedCallback {
    
    private static final String LOG_TAG = "HoneywellScannerReceiver";
    
    /** The claimed barcode readers, one per connected scanner device. */
    public static ArrayList<BarcodeReader> readers;
    /** Scanner manager */
    public AidcManager manager;
    
    /** Whether the scanner trigger is enabled. */
    public boolean enabled;
    
    /**
     * ProfileSpinnerLoader fills this with the reader's profiles, with "DISABLED" and the default
     * profile name in front; nothing in this class reads it.
     */
    public List<String> profileNames;
    
    /**
     * Read by onCreated: "DISABLED" skips connecting, "AUTO" picks a profile by prefix, and any
     * other value must equal a reader profile ignoring case; null throws inside onCreated and is
     * logged as a connection error.
     */
    public String profileName;
    
    /** Listener to scanner connection configuration that receives scanner profiles list. */
    public ScannerListener listener;
    
    /**
     * Used only to show the toast when no profile matches.
     */
    public Context context;
    
    /** A consumer to pass barcodes to. */
    public BarcodeConsumer consumer;
    
    /**
     * The activity is not used. enabled is cleared first, so a later setScannerEnabled(true)
     * counts as a change again; an exception stops the remaining steps and is only logged, so
     * readers or manager can stay set.
     */
    @Override
    public void disconnect(final Activity activity) {
        enabled = false;
        
        try {
            if (readers != null) {
                for (BarcodeReader reader : readers) {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
            
            readers = null;
            
            if (manager != null) {
                manager.close();
                manager = null;
            }
        } catch (Exception e) {
            FileLog.errorWithException(LOG_TAG, "Error: disconnecting scanner", e);
        }
}

    @Override
    public void setScannerEnabled(boolean enable) {
        // Only a change is applied. The flag is still updated when no readers exist yet; onCreated
        // applies it to the readers it claims.
        if (enable == enabled)
            return;
        
        enabled = enable;
        
        if (readers != null) {
            for (BarcodeReader reader : readers) {
                if (reader != null) {
                    try {
                        // A failure on one reader is logged and the loop goes on with the next
                        // reader.
                        reader.setProperty("TRIG_CONTROL_MODE",
                            enabled ? "autoControl"
                                : "disable");
                    } catch (Exception e) {
                        FileLog.errorWithException(LOG_TAG, "Error: Could not set scanner enabled to " + enabled, e);
                    }
                }
            }
        }
    }

    /**
     * Called for each barcode from any claimed reader; consumer must be set by then or this
     * throws.
     */
    @Override
    public void onBarcodeEvent(BarcodeReadEvent event) {
        String barcode = event.getBarcodeData();
        // Strip the AIM identifier if the data starts with it
        if (barcode.startsWith(event.getAimId())) {
            // Example: data "]C0123" with AIM id "]C0" becomes "123"; data without that prefix is
            // kept whole.
            barcode = barcode.substring(event.getAimId().length());
        }
        barcode = FormUtils.sanitizeAscii(barcode);
        
        consumer.onBarcodeRead(barcode);
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent event) {
        String txt = "Error: Barcode event failed: " + event.toString();
        FileLog.error(LOG_TAG, txt);
    }

    /**
     * Called for every trigger state change, normal presses included, and each one is logged at
     * error level.
     */
    @Override
    public final void onTriggerEvent(TriggerStateChangeEvent event) {
        String txt = "Error: Trigger event failed: " + event.toString();
        FileLog.error(LOG_TAG, txt);
    }
    
    @Override
    public void onCreated(AidcManager manager) {
        try {
            FileLog.info(LOG_TAG, "Current selected profile: " + profileName);
            // Returning here leaves manager and readers as they were, so nothing is claimed for
            // this manager.
            if (this.profileName.equalsIgnoreCase("DISABLED")) {
                return;
            }
            
            this.manager = manager;
            List<BarcodeReaderInfo> list = manager.listConnectedBarcodeDevices();
            
            // A new list on each call; readers from an earlier call are no longer reachable
            // through it.
            readers = new ArrayList<BarcodeReader>();
            
            for (BarcodeReaderInfo readerInfo : list) {
                
                BarcodeReader reader = this.manager.createBarcodeReader(readerInfo.getName());
                
                List<String> profileList = reader.getProfileNames();
                FileLog.info(LOG_TAG, "Available profiles: " + profileList);
                
                Toast toast = null;
                
                String profile = null;
                boolean found = false;
                
                if (profileName.equalsIgnoreCase("AUTO")) {
                    for (final String prof : profileList) {
                        // Only the candidate is lowercased, so the lowercase prefix matches
                        // profiles in any letter case.
                        if (prof.toLowerCase().startsWith("com.consafelogistics")) {
                            profile = prof;
                            found = true;
                            break;
                        }
                    }
                    
                    // With no match the reader is still claimed below and keeps its current
                    // profile; only a toast and a log entry report it.
                    if (!found) {
                        FileLog.info(LOG_TAG,
                            "Scanner profile is AUTO. But found no profile starting with com.consafelogistics");
                        toast = Toast.makeText(context,
                            "Scanner profile is AUTO. But found no profile starting with com.consafelogistics",
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    for (final String prof : profileList) {
                        if (profileName.equalsIgnoreCase(prof)) {
                            profile = prof;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        FileLog.info(LOG_TAG, "Scanner profile " + profileName + " not found");
                        toast = Toast.makeText(context,
                            "Scanner profile " + profileName + " not found",
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                
                // The profile is loaded only when a match was found, and it is loaded before the
                // claim.
                if (found) {
                    FileLog.info(LOG_TAG, "Loading profile " + profile + " for the barcode reader to use.");
                    reader.loadProfile(profile);
                    reader.setProperty("DPR_WEDGE", false);
                }
                
                // Claim scanner for this app, with the trigger in the state the scan mode set. A
                // reader that cannot be claimed is closed, as it never reaches the list.
                try {
                    reader.claim();
                } catch (ScannerUnavailableException e) {
                    reader.close();
                    throw e;
                }
                // Setting this after the claim applies the current enabled flag, including a
                // change setScannerEnabled made before any reader existed.
                reader.setProperty("TRIG_CONTROL_MODE", enabled ? "autoControl" : "disable");
                
                // Registering this object routes the reader's barcode and trigger events to
                // onBarcodeEvent and onTriggerEvent.
                reader.addBarcodeListener(this);
                reader.addTriggerListener(this);
                
                readers.add(reader);
            }
            
        } catch (ScannerUnavailableException e) {
            // An exception ends the loop, but readers added before it stay claimed and in the
            // list.
            FileLog.errorWithException(LOG_TAG, "Error: Could not claim scanner", e);
        } catch (Exception e) {
            FileLog.errorWithException(LOG_TAG, "Error: Could not connect to scanner", e);
        }
    }
}
