// Stands in for the Honeywell AIDC SDK (com.honeywell.aidc.AidcManager), which no public registry
// serves. Own code written from the app's calls: a small working model of the device's scanner
// service. The connected scanner devices and their profiles are whatever the device side (a test,
// or a tool playing the hardware) connects with connectDevice; pressTrigger plays a scan on one.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point to the scanner service. create() connects asynchronously and hands the manager to
 * the callback on the main thread, the way the service binding does.
 */
public final class AidcManager {

    /** Receives the manager once the connection to the scanner service is made. */
    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    /** The devices the service knows, by name, in connection order. The first is the built-in one. */
    static final Map<String, BarcodeReaderInfo> devices = new LinkedHashMap<>();

    /** The readers created by this manager; close() closes them. */
    private final List<BarcodeReader> readers = new ArrayList<>();
    private boolean closed;

    private AidcManager() {
    }

    public static void create(Context context, final CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCreated(new AidcManager());
            }
        });
    }

    public List<BarcodeReaderInfo> listConnectedBarcodeDevices() {
        synchronized (devices) {
            return new ArrayList<>(devices.values());
        }
    }

    /** A reader for the named device; the name must be one of listConnectedBarcodeDevices(). */
    public BarcodeReader createBarcodeReader(String name) throws InvalidScannerNameException {
        BarcodeReaderInfo info;
        synchronized (devices) {
            info = devices.get(name);
        }
        if (closed || info == null) {
            throw new InvalidScannerNameException("No connected barcode reader named " + name);
        }
        BarcodeReader reader = new BarcodeReader(info);
        readers.add(reader);
        return reader;
    }

    /** A reader for the built-in device, i.e. the first connected one. */
    public BarcodeReader createBarcodeReader() throws InvalidScannerNameException {
        String name;
        synchronized (devices) {
            if (devices.isEmpty()) {
                throw new InvalidScannerNameException("No barcode reader connected");
            }
            name = devices.keySet().iterator().next();
        }
        return createBarcodeReader(name);
    }

    /** Disconnects from the service; the readers made here are closed with it. */
    public void close() {
        closed = true;
        for (BarcodeReader reader : readers) {
            reader.close();
        }
        readers.clear();
    }

    // ---- Device side: what the scanner hardware and its service do ----

    /** Connects a scanner device that offers the given configuration profiles. */
    public static void connectDevice(String name, List<String> profileNames) {
        synchronized (devices) {
            devices.put(name, new BarcodeReaderInfo(name, profileNames));
        }
    }

    /** Removes a device; a reader that claimed it gets no more scans. */
    public static void disconnectDevice(String name) {
        synchronized (devices) {
            BarcodeReaderInfo info = devices.remove(name);
            if (info != null) {
                info.claimedBy = null;
            }
        }
    }

    /**
     * The user presses and releases the trigger of the named device, which decodes barcodeData
     * (null: nothing decoded) with the AIM identifier aimId. Only the reader that claimed the
     * device hears it, and nothing happens while its trigger is disabled.
     */
    public static void pressTrigger(String name, String barcodeData, String aimId) {
        BarcodeReader reader;
        synchronized (devices) {
            BarcodeReaderInfo info = devices.get(name);
            reader = info == null ? null : info.claimedBy;
        }
        if (reader != null) {
            reader.onTrigger(barcodeData, aimId);
        }
    }
}
