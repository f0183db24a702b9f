// Stands in for the Honeywell AIDC SDK (com.honeywell.aidc.BarcodeReader), which no public
// registry serves. Own code written from the app's calls.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One scanner device as an app uses it: claim it to receive its scans, set properties and load
 * one of its profiles. The trigger property TRIG_CONTROL_MODE is "autoControl" (the trigger
 * scans) unless set to "disable" (the trigger does nothing).
 */
public final class BarcodeReader {

    public interface BarcodeListener extends EventListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener extends EventListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final BarcodeReaderInfo device;
    private final Map<String, Object> properties = new HashMap<>();
    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private String profile;
    private boolean closed;

    BarcodeReader(BarcodeReaderInfo device) {
        this.device = device;
        properties.put("TRIG_CONTROL_MODE", "autoControl");
    }

    /** Takes the device for this reader; it fails while another reader holds it. */
    public void claim() throws ScannerUnavailableException {
        synchronized (AidcManager.devices) {
            if (closed || AidcManager.devices.get(device.getName()) != device
                    || (device.claimedBy != null && device.claimedBy != this)) {
                throw new ScannerUnavailableException("Barcode reader " + device.getName() + " is not available");
            }
            device.claimedBy = this;
        }
    }

    /** Releases the claim and drops the listeners; the reader cannot be used again. */
    public void close() {
        synchronized (AidcManager.devices) {
            if (device.claimedBy == this) {
                device.claimedBy = null;
            }
        }
        closed = true;
        barcodeListeners.clear();
        triggerListeners.clear();
    }

    /**
     * Both setProperty overloads store any name and value unchecked; the Honeywell SDK's
     * setProperty throws UnsupportedPropertyException for a property the device does not support.
     */
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setProperty(String name, boolean value) {
        properties.put(name, value);
    }

    /** The device's profiles, as a new list the caller may change. */
    public List<String> getProfileNames() {
        synchronized (AidcManager.devices) {
            return new ArrayList<>(device.profileNames);
        }
    }

    /** Makes the named profile the reader's configuration; false if the device has no such profile. */
    public boolean loadProfile(String name) {
        synchronized (AidcManager.devices) {
            if (!device.profileNames.contains(name)) {
                return false;
            }
        }
        profile = name;
        return true;
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    /** A trigger press and release on the device this reader claimed. */
    void onTrigger(String barcodeData, String aimId) {
        // Only "disable" stops the scan here, so "clientControl" scans on the trigger just like
        // "autoControl"; in the Honeywell SDK, client control leaves scanning to the app's
        // softwareTrigger call.
        if (closed || "disable".equals(properties.get("TRIG_CONTROL_MODE"))) {
            return;
        }
        for (TriggerListener listener : new ArrayList<>(triggerListeners)) {
            listener.onTriggerEvent(new TriggerStateChangeEvent(this, true));
        }
        for (BarcodeListener listener : new ArrayList<>(barcodeListeners)) {
            if (barcodeData != null) {
                listener.onBarcodeEvent(new BarcodeReadEvent(this, barcodeData, aimId));
            } else {
                listener.onFailureEvent(new BarcodeFailureEvent(this));
            }
        }
        for (TriggerListener listener : new ArrayList<>(triggerListeners)) {
            listener.onTriggerEvent(new TriggerStateChangeEvent(this, false));
        }
    }

    @Override
    public String toString() {
        return "BarcodeReader[" + device.getName() + (profile != null ? ", profile " + profile : "") + "]";
    }
}
