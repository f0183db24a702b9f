/*
 * Connects one ValtaLor glove scanner through its SDK. The constructor wires a PgManager to the
 * companion app's service and registers this object for scans, service events and button presses;
 * disconnect removes those subscriptions and unbinds. Callbacks can run on SDK executor threads,
 * so barcodes, dialogs and button dispatches are posted with runOnUiThread. Scanning state lives
 * in two fields: enabled is what the session wants, and triggersBlocked is what the scanner last
 * confirmed. The static fields are shared by every instance and outlive each one.
 */
package app.scanner;

import android.app.Activity;
import android.os.RemoteException;

import org.w3c.dom.Element;

import de.valtalor.sdk.IServiceOutput;
import de.valtalor.sdk.PgManager;
import de.valtalor.sdk.button.BlockPgTriggersParams;
import de.valtalor.sdk.button.ButtonPress;
import de.valtalor.sdk.button.IButtonOutput;
import de.valtalor.sdk.callbackmanager.ButtonCallbackManager;
import de.valtalor.sdk.callbackmanager.DisplayCallbackManager;
import de.valtalor.sdk.callbackmanager.PgTriggersUnblockedCallbackManager;
import de.valtalor.sdk.callbackmanager.ScannerCallbackManager;
import de.valtalor.sdk.callbackmanager.ScannerConfigurationCallbackManager;
import de.valtalor.sdk.callbackmanager.ServiceCallbackManager;
import de.valtalor.sdk.display.PgScreenData;
import de.valtalor.sdk.protobuf.AidlClient;
import de.valtalor.sdk.protobuf.SdkServer;
import de.valtalor.sdk.scanner.BarcodeScanResults;
import de.valtalor.sdk.scanner.IScannerOutput;
import de.valtalor.sdk.scanner.PgPredefinedFeedback;

import app.layout.LayoutManager;
import app.log.FileLog;
import app.tree.ExtraInfoItem;
import app.ui.DialogRunnable;
import e.client.view.ClientLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * An implementation of {@link ScannerControl} interface using the ValtaLor
 * wearable scanner, reached through the companion app's service.
 * 
 * Read barcodes are passed to the {@link BarcodeConsumer} on the UI thread.
 * The display of the scanner shows the screens and feedback the session sends.
 *
 */
public final class ValtaLorScanner implements
    ScannerControl, IScannerOutput, IServiceOutput, IButtonOutput, ExtraInfoItem {
    
    private static final String LOG_TAG = "ValtaLorScanner";
    
    /**
     * The screen button name the last scanner button press stands for, empty when none.
     * Cleared by the activities whenever they drop the scanner.
     */
    public static String externalButtonAction = "";
    
    /** The last barcode read by any ValtaLor scanner. */
    public static String lastScan = "";
    
    /**
     * The screen button the server assigned to a double click of the scanner button
     * (V1EXTRAINFO/V1ACTION), empty when none.
     */
    public static String doubleClickButton = "";
    
    /** The activity that shows the dialogs and toasts and binds the service. */
    public final Activity activity;
    
    /** A consumer to pass barcodes to. */
    public final BarcodeConsumer consumer;
    
    /** The session screen whose buttons the scanner button fires; null outside the session. */
    public final ClientLayout targetLayout;
    
    /** The client end of the companion app's service, kept to unbind it on disconnect. */
    public final AidlClient binder;
    
    /** The SDK manager every command goes through. */
    public final PgManager pgManager;
    
    /** Whether the scanner triggers are blocked, kept by {@link TriggerBlockCallback}. */
    public boolean triggersBlocked;
    
    /** Whether scanning is wanted; a disable is applied again when the scanner connects. */
    public boolean enabled = true;
    
    /**
     * Creates the SDK manager, subscribes to its scans, service events and button presses and
     * binds the companion app's service. Once the service is connected and no scanner is paired,
     * the pairing dialog is shown.
     * 
     * @param activity - the activity that shows the dialogs and binds the service.
     * @param consumer - a consumer to pass barcodes to.
     * @param targetLayout - the session screen, or null outside the session.
     */
    public ValtaLorScanner(final Activity activity, final BarcodeConsumer consumer, final ClientLayout targetLayout) {
        this.activity = activity;
        this.consumer = consumer;
        this.targetLayout = targetLayout;
        
        // The SDK logs through java.util.logging; its records go to the application log.
        Logger logger = Logger.getAnonymousLogger();
        // Each instance gets its own anonymous logger, so the forwarding handler is added once per
        // scanner, not to a shared logger.
        logger.addHandler(new LogForwardingHandler());
        
        // This pool runs the SDK's callback managers, so callbacks may arrive on its threads
        // rather than the UI thread.
        ExecutorService executor = Executors.newCachedThreadPool();
        this.binder = new AidlClient();
        // The manager and every callback manager share the same logger and executor.
        this.pgManager = new PgManager(logger, executor, binder, new SdkServer(),
            new ScannerCallbackManager(logger, executor),
            new DisplayCallbackManager(logger, executor),
            new ButtonCallbackManager(logger, executor),
            new PgTriggersUnblockedCallbackManager(logger, executor),
            new ServiceCallbackManager(logger, executor),
            new ScannerConfigurationCallbackManager(logger, executor));
        
        // Subscribing before ensureConnectionToService means this object is already a listener
        // when the service connects and onServiceConnected fires.
        pgManager.subscribeToScans(this);
        pgManager.subscribeToServiceEvents(this);
        pgManager.subscribeToButtonPresses(this);
        pgManager.ensureConnectionToService(activity);
    }
    
    /**
     * Stops the events and unbinds the service. The scanner stays paired with the companion app.
     */
    @Override
    public void disconnect(final Activity activity) {
        pgManager.unsubscribeFromScans(this);
        pgManager.unsubscribeFromServiceEvents(this);
        pgManager.unsubscribeFromButtonPresses(this);
        
        try {
            // Unbinds with the stored activity, the one ensureConnectionToService was given, not
            // the parameter. A RemoteException is logged and not rethrown, so stopScanners goes on
            // to the remaining scanners.
            binder.disconnectFromCompanionApp(this.activity);
        } catch (RemoteException e) {
            FileLog.errorWithException(LOG_TAG, "Error: disconnecting scanner service", e);
        }
    }
    
    /**
     * Blocks all triggers of the scanner to disable it, and unblocks them to enable it. Only a
     * change of the blocked state is sent.
     */
    @Override
    public void setScannerEnabled(boolean enable) {
        // enabled is stored even when no command is sent, so onScannerConnected can reapply a
        // disable.
        enabled = enable;
        
        // triggersBlocked equal to enable means the scanner is in the opposite state from the one
        // wanted. Otherwise it already matches and nothing is sent. Example: triggersBlocked false
        // and enable false are equal, so the block command goes out.
        if (triggersBlocked != enable)
            return;
        
        // BlockPgTriggersParams takes the wanted blocked state, the inverse of enable. The
        // callback is told which of the two commands it answers.
        pgManager.blockPgTrigger(new BlockPgTriggersParams(!enable).toCommand(),
            new TriggerBlockCallback(this, enable ? TriggerBlockCallback.UNBLOCK_TRIGGER
                : TriggerBlockCallback.BLOCK_TRIGGER));
    }
    
    /**
     * Triggers the predefined feedback with the given id: 1 success, 2 error, 3 special.
     * Other ids do nothing.
     * 
     * @param id - the id of the {@link PgPredefinedFeedback}.
     */
    public void sendFeedback(int id) {
        // A linear search of the SDK enum by id: the first match is sent and the loop ends.
        for (PgPredefinedFeedback feedback : PgPredefinedFeedback.values()) {
            if (feedback.getId() == id) {
                pgManager.triggerFeedback(feedback, new FeedbackCallback(this));
                return;
            }
        }
    }
    
    /**
     * Shows the screen on the display of the scanner.
     * 
     * @param screenData - the screen to show.
     */
    public void sendScreen(PgScreenData screenData) {
        // The result goes to ScreenCallback; nothing is returned to the caller.
        pgManager.setScreen(screenData, new ScreenCallback(this));
    }
    
    /**
     * Receives the server's extra information (V1EXTRAINFO) for the display. ClientLayout itself
     * sends the feedback it names and keeps its double-click action; the element carries nothing
     * else the code reads, so nothing more is sent here.
     * 
     * @param extraInfo - the V1EXTRAINFO element.
     */
    public void updateExtraInfo(Element extraInfo) {
        // getAttribute returns an empty string when the attribute is absent, so the log line shows
        // '' instead of failing.
        FileLog.debug(LOG_TAG, "Extra info, feedback '" + extraInfo.getAttribute("feedbackType") + "'");
    }
    
    @Override
    public void onBarcodeScanned(BarcodeScanResults barcodeScanResults) {
        // lastScan is set on the callback thread before delivery is posted. The barcode is passed
        // on as read, without sanitizing.
        final String barcode = barcodeScanResults.getBarcode();
        lastScan = barcode;
        // The consumer always runs on the UI thread, whichever thread the SDK called from.
        activity.runOnUiThread(() -> consumer.onBarcodeRead(barcode));
    }
    
    /**
     * A disable that was asked for before the scanner was connected is applied now.
     */
    @Override
    public void onScannerConnected() {
        FileLog.info(LOG_TAG, "Scanner connected");
        // setScannerEnabled(false) sends the block only if triggersBlocked is still false, so an
        // already blocked scanner gets no second command.
        if (!enabled) {
            setScannerEnabled(false);
        }
    }
    
    @Override
    public void onScannerDisconnected() {
        FileLog.info(LOG_TAG, "Scanner disconnected");
    }
    
    /**
     * Offers the pairing dialog when the companion app has no scanner connected.
     */
    @Override
    public void onServiceConnected() {
        try {
            // isConnectedToScanner may throw. Any exception is logged and swallowed, so the
            // service callback returns normally.
            if (!pgManager.isConnectedToScanner()) {
                activity.runOnUiThread(new DialogRunnable(this, 3));
            }
        } catch (Exception e) {
            FileLog.errorWithException(LOG_TAG, "Error: Could not query the scanner connection", e);
        }
    }
    
    @Override
    public void onServiceDisconnected() {
        FileLog.info(LOG_TAG, "Scanner service disconnected");
    }
    
    /**
     * A press of the scanner button fires the screen button the server assigned to a double
     * click, like a click on that button. Without one, or outside the session, nothing is fired.
     */
    @Override
    public void onButtonPressed(ButtonPress buttonPress) {
        // doubleClickButton is copied to a local so the posted lambda fires the button assigned at
        // press time, even if the static changes before the UI thread runs it.
        final String action = doubleClickButton;
        // externalButtonAction is set even outside the session, and becomes empty when no button
        // is assigned.
        externalButtonAction = action;
        FileLog.debug(LOG_TAG, "Button " + buttonPress.getId() + " pressed, action '" + action + "'");
        if (targetLayout != null && !action.isEmpty()) {
            // The layout's helper is cast to LayoutManager, its only implementation, and the event
            // name is passed as it stands with an empty value.
            activity.runOnUiThread(() -> ((LayoutManager) targetLayout.getHelper()).dispatchEvent(action, "dubbleclick", ""));
        }
    }
}
