/*
 * Declares what a client can ask of PgManager: commands to the display and scanner, queries,
 * connection control and event subscriptions. Command results come back through callbacks that
 * extend IPgErrorCallback, so every caller handles both its success method and onError. Event
 * streams are paired subscribe and unsubscribe methods that take the same listener object.
 */
package de.valtalor.sdk

import android.content.Context
import de.valtalor.sdk.button.BlockPgTriggersParams
import de.valtalor.sdk.button.IBlockPgTriggersCallback
import de.valtalor.sdk.button.IButtonOutput
import de.valtalor.sdk.button.IPgTriggersUnblockedOutput
import de.valtalor.sdk.commands.PgCommand
import de.valtalor.sdk.configuration.IPgConfigProfileCallback
import de.valtalor.sdk.configuration.IPgGetConfigProfilesCallback
import de.valtalor.sdk.configuration.IPgScannerConfigurationChangeOutput
import de.valtalor.sdk.configuration.PgConfigProfile
import de.valtalor.sdk.display.IDisplayOutput
import de.valtalor.sdk.display.IPgSetScreenCallback
import de.valtalor.sdk.display.PgScreenData
import de.valtalor.sdk.scanner.IPgDeviceVisibilityCallback
import de.valtalor.sdk.scanner.IPgFeedbackCallback
import de.valtalor.sdk.scanner.IPgImageCallback
import de.valtalor.sdk.scanner.IPgScannerConfigCallback
import de.valtalor.sdk.scanner.IScannerOutput
import de.valtalor.sdk.scanner.PgImageConfig
import de.valtalor.sdk.scanner.PgPredefinedFeedback
import de.valtalor.sdk.scanner.PgScannerConfig
import de.valtalor.sdk.utils.IPgSetActivityGoalsCallback
import de.valtalor.sdk.workerperformance.PgActivityGoals

/**
 * API of [PgManager] towards the service which handles the scanner & display.
 */
interface IPgManager {
    /**
     * In these overloads, the PgCommand form wraps the data and the other form passes it bare.
     */
    fun setScreen(command: PgCommand<PgScreenData>, callback: IPgSetScreenCallback)
    fun setScreen(data: PgScreenData, callback: IPgSetScreenCallback)
    fun setNotificationScreen(command: PgCommand<PgScreenData>, callback: IPgSetScreenCallback)
    /**
     * Without a PgCommand, the notification's display time is passed as durationMs.
     */
    fun setNotificationScreen(data: PgScreenData, durationMs: Int, callback: IPgSetScreenCallback)
    fun takeImage(command: PgCommand<PgImageConfig>, callback: IPgImageCallback)
    /**
     * The direct form of takeImage takes its timeout as timeoutMs.
     */
    fun takeImage(config: PgImageConfig, timeoutMs: Int, callback: IPgImageCallback)
    fun triggerFeedback(command: PgCommand<PgPredefinedFeedback>, callback: IPgFeedbackCallback)
    fun triggerFeedback(predefinedFeedback: PgPredefinedFeedback, callback: IPgFeedbackCallback)
    /**
     * Offers only the PgCommand form; its params carry block, the trigger lists and the optional
     * duration.
     */
    fun blockPgTrigger(command: PgCommand<BlockPgTriggersParams>, callback: IBlockPgTriggersCallback)
    fun changeConfigProfile(command: PgCommand<PgConfigProfile>, callback: IPgConfigProfileCallback)
    /**
     * Queries take only a callback, with no command or data.
     */
    fun getConfigProfiles(callback: IPgGetConfigProfilesCallback)
    fun getScannerConfig(callback: IPgScannerConfigCallback)
    fun setScannerConfig(config: PgScannerConfig, callback: IPgScannerConfigCallback)
    fun obtainDeviceVisibilityInfo(callback: IPgDeviceVisibilityCallback)
    fun setActivityGoals(command: PgCommand<PgActivityGoals>, callback: IPgSetActivityGoalsCallback)
    /**
     * Disconnects and connection checks answer synchronously with a Boolean instead of a callback.
     */
    fun disconnectDisplay(): Boolean
    fun disconnectScanner(): Boolean
    /**
     * Needs a Context, as do the orientation dialog and the pinned-activity pairing calls below.
     */
    fun ensureConnectionToService(context: Context): Boolean
    fun isConnectedToDisplay(): Boolean
    fun isConnectedToScanner(): Boolean
    fun isConnectedToService(): Boolean
    /**
     * Reports a problem as a nullable PgError return value rather than through a callback.
     */
    fun showPickDisplayOrientationDialog(context: Context): PgError?
    fun startPairing(): Boolean
    fun startPairingFromPinnedActivity(context: Context): Boolean
    /**
     * Each subscribe call has a matching unsubscribe that takes the same callback type, so keep
     * the callback object in order to unsubscribe.
     */
    fun subscribeToButtonPresses(callback: IButtonOutput)
    fun subscribeToDisplayEvents(callback: IDisplayOutput)
    fun subscribeToPgScannerConfigurationChanges(callback: IPgScannerConfigurationChangeOutput)
    fun subscribeToPgTriggersUnblocked(callback: IPgTriggersUnblockedOutput)
    fun subscribeToScans(callback: IScannerOutput)
    fun subscribeToServiceEvents(callback: IServiceOutput)
    fun unsubscribeFromButtonPresses(callback: IButtonOutput)
    fun unsubscribeFromDisplayEvents(callback: IDisplayOutput)
    fun unsubscribeFromPgScannerConfigurationChanges(callback: IPgScannerConfigurationChangeOutput)
    fun unsubscribeFromPgTriggersUnblocked(callback: IPgTriggersUnblockedOutput)
    fun unsubscribeFromScans(callback: IScannerOutput)
    fun unsubscribeFromServiceEvents(callback: IServiceOutput)
}
