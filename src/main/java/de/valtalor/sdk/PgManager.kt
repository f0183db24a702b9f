/*
 * Gives client apps one asynchronous-callback API over a background service that talks to a
 * scanner and a display device. Outgoing requests pass through sdkServer, which sends them over
 * the binder. They run on the shared executor behind checks on the service and scanner connection,
 * and their outcome reaches the caller's callback. Incoming state changes, barcodes, button
 * presses and configuration events come back through the binder into the internal notify methods.
 * Those methods fan each event out to the matching callback manager. Every manager shares this
 * class's logger and executor, so callbacks fire on executor threads rather than the caller's.
 */
package de.valtalor.sdk

import android.content.Context
import android.os.RemoteException
import de.valtalor.sdk.button.BlockPgTriggersParams
import de.valtalor.sdk.button.IBlockPgTriggersCallback
import de.valtalor.sdk.button.IButtonOutput
import de.valtalor.sdk.button.IPgTriggersUnblockedOutput
import de.valtalor.sdk.callbackmanager.ButtonCallbackManager
import de.valtalor.sdk.callbackmanager.DisplayCallbackManager
import de.valtalor.sdk.callbackmanager.PgTriggersUnblockedCallbackManager
import de.valtalor.sdk.callbackmanager.ScannerCallbackManager
import de.valtalor.sdk.callbackmanager.ScannerConfigurationCallbackManager
import de.valtalor.sdk.callbackmanager.ServiceCallbackManager
import de.valtalor.sdk.commands.PgCommand
import de.valtalor.sdk.configuration.IPgConfigProfileCallback
import de.valtalor.sdk.configuration.IPgGetConfigProfilesCallback
import de.valtalor.sdk.configuration.IPgScannerConfigurationChangeOutput
import de.valtalor.sdk.configuration.PgConfigProfile
import de.valtalor.sdk.configuration.PgScannerConfigurationChangeResult
import de.valtalor.sdk.display.IDisplayOutput
import de.valtalor.sdk.display.IPgSetScreenCallback
import de.valtalor.sdk.display.PgScreenData
import de.valtalor.sdk.protobuf.AidlClient
import de.valtalor.sdk.protobuf.AidlClientCommandHandler
import de.valtalor.sdk.protobuf.IAidlClient
import de.valtalor.sdk.protobuf.IAidlClientCallback
import de.valtalor.sdk.protobuf.ISdkServerMethods
import de.valtalor.sdk.protobuf.SdkClientImpl
import de.valtalor.sdk.protobuf.SdkServer
import de.valtalor.sdk.scanner.BarcodeScanResults
import de.valtalor.sdk.scanner.IPgDeviceVisibilityCallback
import de.valtalor.sdk.scanner.IPgFeedbackCallback
import de.valtalor.sdk.scanner.IPgImageCallback
import de.valtalor.sdk.scanner.IPgScannerConfigCallback
import de.valtalor.sdk.scanner.IScannerOutput
import de.valtalor.sdk.scanner.PgImageConfig
import de.valtalor.sdk.scanner.PgPredefinedFeedback
import de.valtalor.sdk.scanner.PgScannerConfig
import de.valtalor.sdk.scanner.utils.DisplayOrientationActivityHelper
import de.valtalor.sdk.scanner.utils.PairingActivityHelper
import de.valtalor.sdk.utils.IPgSetActivityGoalsCallback
import de.valtalor.sdk.utils.SdkResultObject
import de.valtalor.sdk.workerperformance.PgActivityGoals
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Class which offers an API through which you can interact with the service
 * which in turns handles communication with the scanner & display.
 *
 * Most API calls delegate their work to [threadPoolExecutor] and report
 * their outcome through the passed callbacks.
 *
 * Use it in the following order
 *
 * 1) [ensureConnectionToService]
 *
 * wait until [isConnectedToService] returns true
 *
 * 2) [startPairing]
 *
 * wait until [isConnectedToScanner] returns true
 *
 * 3) when you disconnect, call [disconnectScanner]
 *
 */
class PgManager(
    private var logger: Logger? = null,
    private val threadPoolExecutor: ExecutorService,
    private val binder: IAidlClient = AidlClient(),
    private val sdkServer: ISdkServerMethods = SdkServer(),
    private val scannerCallbackManager: ScannerCallbackManager = ScannerCallbackManager(logger, threadPoolExecutor),
    private val displayCallbackManager: DisplayCallbackManager = DisplayCallbackManager(logger, threadPoolExecutor),
    private val buttonCallbackManager: ButtonCallbackManager = ButtonCallbackManager(logger, threadPoolExecutor),
    private val pgTriggersUnblockedCallbackManager: PgTriggersUnblockedCallbackManager = PgTriggersUnblockedCallbackManager(logger, threadPoolExecutor),
    private val serviceCallbackManager: ServiceCallbackManager = ServiceCallbackManager(logger, threadPoolExecutor),
    private val scannerConfigurationCallbackManager: ScannerConfigurationCallbackManager = ScannerConfigurationCallbackManager(logger, threadPoolExecutor),
) : IPgManager, IAidlClientCallback {

    @JvmOverloads
    constructor(
        logger: Logger? = null,
        threadPoolExecutor: ExecutorService = Executors.newCachedThreadPool()
    ) : this(
        logger,
        threadPoolExecutor,
        AidlClient(),
        SdkServer(),
        ScannerCallbackManager(logger, threadPoolExecutor),
        DisplayCallbackManager(logger, threadPoolExecutor),
        ButtonCallbackManager(logger, threadPoolExecutor),
        PgTriggersUnblockedCallbackManager(logger, threadPoolExecutor),
        ServiceCallbackManager(logger, threadPoolExecutor),
        ScannerConfigurationCallbackManager(logger, threadPoolExecutor)
    )

    /**
     * Must be declared before the init block, because property initializers and init blocks run in
     * source order and the init block reads this field; it is built with this manager so that
     * incoming commands can reach it.
     */
    private val interfaceImpl = SdkClientImpl(this)

    init {
        // Routes commands arriving from the service through a handler built on interfaceImpl;
        // until this runs, incoming events have nowhere to go.
        binder.setExecuteCommandHandler(AidlClientCommandHandler(interfaceImpl))
        // sdkServer sends its requests through this same binder, so both directions share one
        // connection.
        sdkServer.setAidlClient(binder)
        // Registers this manager for server state changes, which lead to notifyOnServiceConnected
        // and notifyOnServiceDisconnected below.
        binder.registerServerStateCallback(this)
    }

    // Wraps the logic of executing a function asynchronously in the given executor.
    // Passes errors & exceptions back to the callback
    private fun wrappedAsyncApiExecution(
        callback: IPgErrorCallback?,
        function: () -> Unit
    ) {
        // The caller returns at once, and the callback later fires on an executor thread; the
        // connection is checked when the task runs, not when it is submitted.
        threadPoolExecutor.execute {
            if (!isConnectedToService()) {
                log(ERROR_NOT_CONNECTED_TO_APP)
                // With a null callback, this error and any caught exception are only logged and
                // never reported.
                callback?.onError(PgError(PgError.NOT_CONNECTED_TO_APP))
                return@execute
            }

            try {
                function()
            } catch (e: Exception) {
                log("Had an exception talking to the service $e")
                callback?.onError(PgError(PgError.OTHER_ERROR))
            }
        }
    }

    /**
     * Same pattern as wrappedAsyncApiExecution, with one more gate that requires a paired scanner
     * unless requiresPairedScanner is false; unlike that method, it does not log the missing
     * service connection.
     */
    private fun wrappedAsyncScannerApiExecution(
        callback: IPgErrorCallback?,
        requiresPairedScanner: Boolean = true,
        function: () -> Unit
    ) {
        threadPoolExecutor.execute {
            if (!isConnectedToService()) {
                callback?.onError(PgError(PgError.NOT_CONNECTED_TO_APP))
                return@execute
            }

            try {
                // Placed inside the try, so an exception from the scanner check itself is reported
                // as OTHER_ERROR instead of NOT_CONNECTED_TO_DEVICE.
                if (requiresPairedScanner && !sdkServer.isConnectedToScanner()) {
                    callback?.onError(PgError(PgError.NOT_CONNECTED_TO_DEVICE))
                    return@execute
                }
                function()
            } catch (e: Exception) {
                log("Had an exception talking to the service $e")
                callback?.onError(PgError(PgError.OTHER_ERROR))
            }
        }
    }

    /**
     * Needs only the service connection, not a paired scanner; a non-null result means success,
     * whatever its value.
     */
    override fun setScreen(command: PgCommand<PgScreenData>, callback: IPgSetScreenCallback) {
        wrappedAsyncApiExecution(callback) {
            val resultObject = sdkServer.setScreen(command)
            if (resultObject.result == null) {
                // The server's own code is used only when both the code and the message are
                // present; for example, an error code with a null message still falls back to
                // OTHER_ERROR.
                if (resultObject.errorCode != null && resultObject.errorMessage != null) {
                    log(resultObject.errorMessage)
                    callback.onError(PgError(resultObject.errorCode))
                } else {
                    log("Had an exception talking to the service")
                    callback.onError(PgError(PgError.OTHER_ERROR))
                }
            } else {
                callback.onSuccess()
            }
        }
    }

    override fun setNotificationScreen(command: PgCommand<PgScreenData>, callback: IPgSetScreenCallback) {
        // Validated synchronously on the caller's thread, so a durationMs of 0 or -5 throws before
        // any work is queued, and the callback is never called.
        if (command.commandData.durationMs.let { it <= 0 }) {
            throw IllegalArgumentException("durationMs must be greater that 0")
        }

        wrappedAsyncApiExecution(callback) {
            // After validation, notification screens go through the same sdkServer.setScreen call
            // as regular screens; the two kinds differ only by the duration carried in the
            // command.
            val resultObject = sdkServer.setScreen(command)
            if (resultObject.result == null) {
                if (resultObject.errorCode != null && resultObject.errorMessage != null) {
                    log(resultObject.errorMessage)
                    callback.onError(PgError(resultObject.errorCode))
                } else {
                    log("Had an exception talking to the service")
                    callback.onError(PgError(PgError.OTHER_ERROR))
                }
            } else {
                callback.onSuccess()
            }
        }
    }

    override fun takeImage(command: PgCommand<PgImageConfig>, callback: IPgImageCallback) {
        // Requires a paired scanner; sdkServer receives the callback directly and reports the
        // image or its errors itself.
        wrappedAsyncScannerApiExecution(callback) {
            sdkServer.takeImage(command, callback)
        }
    }

    override fun triggerFeedback(command: PgCommand<PgPredefinedFeedback>, callback: IPgFeedbackCallback) {
        wrappedAsyncScannerApiExecution(callback) {
            sdkServer.triggerFeedback(command, callback)
        }
    }

    /**
     * Copies the screen data with durationMs replacing the data's own duration, so the passed
     * duration wins; a non-positive value still throws through the command overload.
     */
    override fun setNotificationScreen(data: PgScreenData, durationMs: Int, callback: IPgSetScreenCallback) {
        setNotificationScreen(
            PgScreenData(data.templateId, data.templateFields, data.refreshType, durationMs).toCommand(),
            callback
        )
    }

    override fun setScreen(data: PgScreenData, callback: IPgSetScreenCallback) {
        setScreen(data.toCommand(), callback)
    }

    override fun takeImage(config: PgImageConfig, timeoutMs: Int, callback: IPgImageCallback) {
        // Rebuilds the config so that timeoutMs replaces any timeout in config, keeping its JPEG
        // quality and resolution.
        takeImage(PgImageConfig(config.jpegQuality, config.resolution, timeoutMs).toCommand(), callback)
    }

    override fun triggerFeedback(predefinedFeedback: PgPredefinedFeedback, callback: IPgFeedbackCallback) {
        triggerFeedback(predefinedFeedback.toCommand(), callback)
    }

    private fun log(message: String) {
        // Every message, including errors, is logged at INFO; when no logger was given, output
        // goes to standard out.
        logger?.log(Level.INFO, message) ?: println(message)
    }

    /**
     * DISCONNECTED, ERROR and RECONNECTING all count as a lost display for the
     * connected/disconnected listeners. The transitional states CONNECTING, SETTING_UP and
     * SEARCHING only raise a state change. Each specific notification comes before the generic
     * state change.
     */
    private fun onDisplayConnectionStateChanged(deviceState: ConnectionStatus) {
        when (deviceState) {
            ConnectionStatus.CONNECTED -> {
                log("display state: connected")
                displayCallbackManager.notifyOnDisplayConnected()
                displayCallbackManager.notifyOnDisplayStateChanged(ConnectionStatus.CONNECTED)
            }
            ConnectionStatus.DISCONNECTED -> {
                log("display state: disconnected")
                displayCallbackManager.notifyOnDisplayDisconnected()
                displayCallbackManager.notifyOnDisplayStateChanged(ConnectionStatus.DISCONNECTED)
            }
            ConnectionStatus.ERROR -> {
                log("display state: in error")
                displayCallbackManager.notifyOnDisplayDisconnected()
                displayCallbackManager.notifyOnDisplayStateChanged(ConnectionStatus.ERROR)
            }
            ConnectionStatus.RECONNECTING -> {
                log("display state: disconnected due to timeout or out of range, searching for reconnection")
                displayCallbackManager.notifyOnDisplayDisconnected()
                displayCallbackManager.notifyOnDisplayStateChanged(ConnectionStatus.RECONNECTING)
            }
            ConnectionStatus.CONNECTING -> {
                log("display state: connecting to a scanner")
                displayCallbackManager.notifyOnDisplayStateChanged(ConnectionStatus.CONNECTING)
            }
            ConnectionStatus.SETTING_UP -> {
                log("display state: setting up the process to start searching")
                displayCallbackManager.notifyOnDisplayStateChanged(ConnectionStatus.SETTING_UP)
            }
            ConnectionStatus.SEARCHING -> {
                log("display state: Started searching ('pairing')")
                displayCallbackManager.notifyOnDisplayStateChanged(ConnectionStatus.SEARCHING)
            }
        }
    }

    /**
     * Same mapping as for the display, applied to the scanner callback manager; for example,
     * RECONNECTING raises onScannerDisconnected and then a RECONNECTING state change.
     */
    private fun onScannerConnectionStateChanged(deviceState: ConnectionStatus) {
        when (deviceState) {
            ConnectionStatus.CONNECTED -> {
                log("scanner state: connected")
                scannerCallbackManager.notifyOnScannerConnected()
                scannerCallbackManager.notifyOnScannerStateChanged(ConnectionStatus.CONNECTED)
            }
            ConnectionStatus.DISCONNECTED -> {
                log("scanner state: disconnected")
                scannerCallbackManager.notifyOnScannerDisconnected()
                scannerCallbackManager.notifyOnScannerStateChanged(ConnectionStatus.DISCONNECTED)
            }
            ConnectionStatus.ERROR -> {
                log("scanner state: in error")
                scannerCallbackManager.notifyOnScannerDisconnected()
                scannerCallbackManager.notifyOnScannerStateChanged(ConnectionStatus.ERROR)
            }
            ConnectionStatus.RECONNECTING -> {
                log("scanner state: disconnected due to timeout or out of range, searching for reconnection")
                scannerCallbackManager.notifyOnScannerDisconnected()
                scannerCallbackManager.notifyOnScannerStateChanged(ConnectionStatus.RECONNECTING)
            }
            ConnectionStatus.CONNECTING -> {
                log("scanner state: connecting to a scanner")
                scannerCallbackManager.notifyOnScannerStateChanged(ConnectionStatus.CONNECTING)
            }
            ConnectionStatus.SETTING_UP -> {
                log("scanner state: setting up the process to start searching")
                scannerCallbackManager.notifyOnScannerStateChanged(ConnectionStatus.SETTING_UP)
            }
            ConnectionStatus.SEARCHING -> {
                log("scanner state: Started searching ('pairing')")
                scannerCallbackManager.notifyOnScannerStateChanged(ConnectionStatus.SEARCHING)
            }
        }
    }

    /**
     * Reports only the binary connected or disconnected event and no ConnectionStatus, since the
     * exact state is not queried here.
     */
    private fun updateDisplayState() {
        if (sdkServer.isConnectedToDisplay()) {
            displayCallbackManager.notifyOnDisplayConnected()
        } else {
            displayCallbackManager.notifyOnDisplayDisconnected()
        }
    }

    /**
     * A null config asks for the current configuration (getScannerConfig), and a non-null one
     * applies it (setScannerConfig). A non-null result is passed to onScannerConfigSuccess;
     * otherwise the server's code is used, or OTHER_ERROR if none was sent.
     */
    private fun updateScannerConfig(config: PgScannerConfig?, callback: IPgScannerConfigCallback) {
        wrappedAsyncScannerApiExecution(callback) {
            val resultObject = sdkServer.updateScannerConfig(config)
            resultObject.result?.let {
                callback.onScannerConfigSuccess(it)
            } ?: callback.onError(PgError(resultObject.errorCode?.toInt() ?: PgError.OTHER_ERROR))
        }
    }

    private fun updateScannerState() {
        if (sdkServer.isConnectedToScanner()) {
            scannerCallbackManager.notifyOnScannerConnected()
        } else {
            scannerCallbackManager.notifyOnScannerDisconnected()
        }
    }

    /**
     * Three outcomes: a result with no error code is a success; a result with an error code is
     * reported with that code; no result is reported with the error code, or OTHER_ERROR if none
     * was sent. For example, a result with error code 3 yields onError(PgError(3)).
     */
    override fun blockPgTrigger(command: PgCommand<BlockPgTriggersParams>, callback: IBlockPgTriggersCallback) {
        wrappedAsyncScannerApiExecution(callback) {
            val resultObject = sdkServer.blockPgTriggers(command)
            resultObject.result?.let {
                resultObject.errorCode?.let {
                    callback.onError(PgError(it.toInt()))
                } ?: callback.onBlockTriggersCommandSuccess()
            } ?: callback.onError(
                PgError(resultObject.errorCode?.toInt() ?: PgError.OTHER_ERROR)
            )
        }
    }

    override fun changeConfigProfile(command: PgCommand<PgConfigProfile>, callback: IPgConfigProfileCallback) {
        // Uses the same three-way result handling as blockPgTrigger but needs only the service
        // connection, not a paired scanner.
        wrappedAsyncApiExecution(callback) {
            val resultObject = sdkServer.changeConfigProfile(command)
            resultObject.result?.let {
                resultObject.errorCode?.let {
                    callback.onError(PgError(it.toInt()))
                } ?: callback.onConfigProfileChanged(it)
            } ?: callback.onError(
                PgError(resultObject.errorCode?.toInt() ?: PgError.OTHER_ERROR)
            )
        }
    }

    /**
     * Runs synchronously on the caller's thread. It returns true only when a display was connected
     * and the disconnect call raised no RemoteException, and other exception types propagate to
     * the caller.
     */
    override fun disconnectDisplay(): Boolean {
        if (!isConnectedToService()) {
            log("Not connected to server. Make sure to call ensureServiceConnection() first.")
            return false
        }
        try {
            if (sdkServer.isConnectedToDisplay()) {
                // Device3 is the type that onConnectionStateChanged routes to the display
                // handlers.
                sdkServer.disconnect(DeviceType.Device3)
                return true
            }
        } catch (e: RemoteException) {
            log("Had an exception talking to the service $e")
        }
        return false
    }

    override fun disconnectScanner(): Boolean {
        if (!isConnectedToService()) {
            log("Not connected to server. Make sure to call ensureServiceConnection() first.")
            return false
        }
        try {
            if (sdkServer.isConnectedToScanner()) {
                // Mark2 is the type that onConnectionStateChanged routes to the scanner handlers.
                sdkServer.disconnect(DeviceType.Mark2)
                return true
            }
        } catch (e: RemoteException) {
            log("Had an exception talking to the service $e")
        }
        return false
    }

    override fun ensureConnectionToService(context: Context): Boolean {
        log("connecting...")
        // Returns the binder's answer directly; the class contract still asks callers to wait for
        // isConnectedToService before using other calls.
        return binder.ensureConnectionToService(context)
    }

    override fun getConfigProfiles(callback: IPgGetConfigProfilesCallback) {
        wrappedAsyncApiExecution(callback) {
            val resultObject = sdkServer.getConfigProfiles()
            resultObject.result?.let {
                resultObject.errorCode?.let {
                    callback.onError(PgError(it.toInt()))
                } ?: callback.onConfigProfilesReceived(it)
            } ?: callback.onError(
                PgError(resultObject.errorCode?.toInt() ?: PgError.OTHER_ERROR)
            )
        }
    }

    override fun getScannerConfig(callback: IPgScannerConfigCallback) {
        // Passing null turns the shared update path into a read of the current configuration.
        updateScannerConfig(null, callback)
    }

    /**
     * Queried synchronously and without the service-connection guard that the async calls use.
     */
    override fun isConnectedToDisplay(): Boolean = sdkServer.isConnectedToDisplay()

    override fun isConnectedToScanner(): Boolean = sdkServer.isConnectedToScanner()

    /**
     * Every connection guard in this class relies on this check.
     */
    override fun isConnectedToService(): Boolean = binder.isConnectedToCompanionApp()

    //region Custom SDK callbacks

    internal fun notifyOnPgScannerConfigurationChange(
        scannerConfigurationChangeResult: PgScannerConfigurationChangeResult
    ) = scannerConfigurationCallbackManager.onScannerConfigurationChange(scannerConfigurationChangeResult)

    // endregion Custom SDK callbacks

    internal fun notifyOnReceivedBarcode(barcode: String?, barcodeType: String?) {
        // The barcode is logged even when null, but a null barcode is dropped without notifying
        // subscribers; a null barcodeType is passed on as is.
        log("received Barcode $barcode")
        if (barcode != null) {
            val scanResults = BarcodeScanResults(barcode, barcodeType)
            scannerCallbackManager.notifyOnBarcodeReceived(scanResults)
        }
    }

    internal fun notifyOnPgTriggersUnblocked() {
        pgTriggersUnblockedCallbackManager.notifyOnPgTriggersUnblocked()
    }

    internal fun notifyOnReceivedButtonPress(buttonId: Int) {
        buttonCallbackManager.notifyOnReceivedButtonPress(buttonId)
    }

    /**
     * Subscribers learn of the service connection first, and then receive the current scanner and
     * display state.
     */
    override fun notifyOnServiceConnected() {
        log("onServiceConnected")
        serviceCallbackManager.notifyOnServiceConnected()
        log("Please be aware that you are using a trial version of the App/SDK.\nFuture productive versions require a one time internet connection in order to register and unlock your App/SDK.")

        // Update these right away if we are already connected
        updateScannerState()
        updateDisplayState()
    }

    override fun notifyOnServiceDisconnected() {
        log("onServiceDisconnected")
        serviceCallbackManager.notifyOnServiceDisconnected()
        // Send event to show the service no longer being connected
        scannerCallbackManager.notifyOnScannerDisconnected()
        // No further device events can arrive without the service, so both devices are reported
        // lost.
        displayCallbackManager.notifyOnDisplayDisconnected()
        // State-change listeners get an explicit DISCONNECTED so they do not keep a stale status.
        scannerCallbackManager.notifyOnScannerStateChanged(ConnectionStatus.DISCONNECTED)
        displayCallbackManager.notifyOnDisplayStateChanged(ConnectionStatus.DISCONNECTED)
    }

    override fun obtainDeviceVisibilityInfo(callback: IPgDeviceVisibilityCallback) {
        wrappedAsyncScannerApiExecution(callback) {
            sdkServer.obtainDeviceVisibilityInfo(callback)
        }
    }

    /**
     * Events for any device type other than Mark2 and Device3 are dropped silently.
     */
    internal fun onConnectionStateChanged(status: ConnectionStatus, deviceType: DeviceType) {
        when (deviceType) {
            DeviceType.Mark2 -> onScannerConnectionStateChanged(status)
            DeviceType.Device3 -> onDisplayConnectionStateChanged(status)
            else -> {
                // not accounting for this device type
            }
        }
    }

    override fun setActivityGoals(command: PgCommand<PgActivityGoals>, callback: IPgSetActivityGoalsCallback) {
        val commandData = command.commandData
        // Checked on the caller's thread in field order, and only the first failing field is
        // reported; for example, totalStepsGoal 0 gives INVALID_ARGUMENT at once, and the later
        // goals are not examined. Unlike setNotificationScreen, bad input goes to the callback
        // instead of being thrown.
        if (commandData.totalStepsGoal <= 0) {
            log("totalStepsGoal must be a positive number")
            callback.onError(PgError(PgError.INVALID_ARGUMENT))
            return
        }
        if (commandData.totalScansGoal <= 0) {
            log("totalScansGoal must be a positive number")
            callback.onError(PgError(PgError.INVALID_ARGUMENT))
            return
        }
        if (commandData.avgScanSpeedGoal <= 0) {
            log("avgScanSpeedGoal must be a positive number")
            callback.onError(PgError(PgError.INVALID_ARGUMENT))
            return
        }

        // Goals can be set without a paired scanner, but the service connection is still required.
        wrappedAsyncScannerApiExecution(callback, requiresPairedScanner = false) {
            sdkServer.setActivityGoals(command, callback)
        }
    }

    override fun setScannerConfig(config: PgScannerConfig, callback: IPgScannerConfigCallback) {
        updateScannerConfig(config, callback)
    }

    /**
     * Runs synchronously and checks in order service, scanner, then display. A missing display
     * yields NOT_SUPPORTED rather than a connection error, and when every check passes, the
     * helper's return value is returned as is.
     */
    override fun showPickDisplayOrientationDialog(context: Context): PgError? {
        return when {
            !isConnectedToService() -> {
                log("Should show PickDisplayOrientationDialog but not connected to PgConnect")
                PgError(PgError.NOT_CONNECTED_TO_APP)
            }
            !isConnectedToScanner() -> {
                log("Should show PickDisplayOrientationDialog but not connected to a device")
                PgError(PgError.NOT_CONNECTED_TO_DEVICE)
            }
            !isConnectedToDisplay() -> {
                log("Should show PickDisplayOrientationDialog but not connected to a display device")
                PgError(PgError.NOT_SUPPORTED)
            }
            else -> {
                log("Showing PickDisplayOrientationDialog")
                DisplayOrientationActivityHelper.INSTANCE.startDisplayOrientationActivity(context)
            }
        }
    }

    override fun startPairing(): Boolean {
        if (!isConnectedToService()) {
            log("Not connected to server. Make sure to call connect() first.")
            return false
        }
        return try {
            // Returns whatever the server reports; a RemoteException becomes false, and other
            // exceptions propagate.
            sdkServer.startPairing()
        } catch (e: RemoteException) {
            log("Had an exception talking to the service $e")
            false
        }
    }

    override fun startPairingFromPinnedActivity(context: Context): Boolean {
        if (!isConnectedToService()) {
            log("Not connected to server. Make sure to call ensureServiceConnection() first.")
            return false
        }
        // Only the service connection is checked; true means the activity was launched, not that
        // pairing succeeded.
        PairingActivityHelper.INSTANCE.startPairingActivity(context)
        return true
    }

    /**
     * Subscriptions and removals are passed straight to the matching callback manager, which owns
     * the listener list and its return value.
     */
    override fun subscribeToButtonPresses(callback: IButtonOutput) = buttonCallbackManager.add(callback)
    override fun subscribeToDisplayEvents(callback: IDisplayOutput) = displayCallbackManager.add(callback)
    override fun subscribeToPgScannerConfigurationChanges(callback: IPgScannerConfigurationChangeOutput) = scannerConfigurationCallbackManager.add(callback)
    override fun subscribeToPgTriggersUnblocked(callback: IPgTriggersUnblockedOutput) = pgTriggersUnblockedCallbackManager.add(callback)
    override fun subscribeToScans(callback: IScannerOutput) = scannerCallbackManager.add(callback)
    override fun subscribeToServiceEvents(callback: IServiceOutput) = serviceCallbackManager.add(callback)

    override fun unsubscribeFromButtonPresses(callback: IButtonOutput) = buttonCallbackManager.remove(callback)
    override fun unsubscribeFromDisplayEvents(callback: IDisplayOutput) = displayCallbackManager.remove(callback)
    override fun unsubscribeFromPgScannerConfigurationChanges(callback: IPgScannerConfigurationChangeOutput) = scannerConfigurationCallbackManager.remove(callback)
    override fun unsubscribeFromPgTriggersUnblocked(callback: IPgTriggersUnblockedOutput) = pgTriggersUnblockedCallbackManager.remove(callback)
    override fun unsubscribeFromScans(callback: IScannerOutput) = scannerCallbackManager.remove(callback)
    override fun unsubscribeFromServiceEvents(callback: IServiceOutput) = serviceCallbackManager.remove(callback)

    companion object {
        // Used only in the not-connected log message of wrappedAsyncApiExecution.
        const val ERROR_NOT_CONNECTED_TO_APP = "ERROR: Not connected to PgConnect app"
    }
}
