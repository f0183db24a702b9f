/*
 * Handles requests that the server sends to the SDK. Each handler turns the protobuf fields into
 * SDK types, forwards them to the matching PgManager notification, and returns the empty default
 * response instance. The result of the notification is never sent back to the server.
 */
package de.valtalor.sdk.protobuf

import de.valtalor.aidlconnect.v1.proto.ApiObjects
import de.valtalor.sdk.ConnectionStatus
import de.valtalor.sdk.DeviceType
import de.valtalor.sdk.PgError
import de.valtalor.sdk.PgManager
import de.valtalor.sdk.configuration.PgScannerConfigurationChangeResult
import de.valtalor.sdk.configuration.ScannerConfigurationChangeStatus
import de.valtalor.sdk.utils.Logger

class SdkClientImpl(private val pgManager: PgManager) : ISdkClient {

    override fun triggersUnblocked(triggerUnblockedRequest: ApiObjects.TriggersUnblockedRequest): ApiObjects.TriggersUnblockedResponse {
        pgManager.notifyOnPgTriggersUnblocked()
        return (ApiObjects.TriggersUnblockedResponse.getDefaultInstance())
    }

    override fun scannerConfigurationChange(scannerConfigurationChange: ApiObjects.ScannerConfigurationChangeRequest): ApiObjects.ScannerConfigurationChangeResponse {
        // Known codes map to named statuses. UNRECOGNIZED, meaning a number outside the enum,
        // becomes Unknown. Any other code with number n becomes Error(PgError(n)).
        val scannerConfigurationChangeResult = when (scannerConfigurationChange.statusCode) {
            ApiObjects.StatusCode.SUCCESS -> ScannerConfigurationChangeStatus.Success
            ApiObjects.StatusCode.NO_SCANNER_CONFIGURATION -> ScannerConfigurationChangeStatus.NoScannerConfiguration
            ApiObjects.StatusCode.UNRECOGNIZED -> ScannerConfigurationChangeStatus.Unknown
            else -> ScannerConfigurationChangeStatus.Error(PgError(scannerConfigurationChange.statusCode.number))
        }
        pgManager.notifyOnPgScannerConfigurationChange(PgScannerConfigurationChangeResult(scannerConfigurationChangeResult))
        return (ApiObjects.ScannerConfigurationChangeResponse.getDefaultInstance())
    }

    override fun barcodeScanned(data: ApiObjects.BarcodeRequest): ApiObjects.BarcodeResponse {
        // The barcode value and symbology are passed through unchanged.
        pgManager.notifyOnReceivedBarcode(data.value, data.symbology)
        return (ApiObjects.BarcodeResponse.getDefaultInstance())
    }

    override fun buttonPressed(buttonRequest: ApiObjects.ButtonPressedRequest): ApiObjects.ButtonPressedResponse {
        pgManager.notifyOnReceivedButtonPress(buttonRequest.buttonId)
        return (ApiObjects.ButtonPressedResponse.getDefaultInstance())
    }

    override fun setConnectionStatus(statusParameterObj: ApiObjects.StatusRequest): ApiObjects.StatusResponse {
        // Any state not listed, including UNRECOGNIZED, is logged and reported as ERROR instead of
        // failing the call.
        val status: ConnectionStatus = when (statusParameterObj.status) {
            ApiObjects.StatusRequest.Status.CONNECTED -> ConnectionStatus.CONNECTED
            ApiObjects.StatusRequest.Status.DISCONNECTED -> ConnectionStatus.DISCONNECTED
            ApiObjects.StatusRequest.Status.CONNECTING -> ConnectionStatus.CONNECTING
            ApiObjects.StatusRequest.Status.ERROR -> ConnectionStatus.ERROR
            ApiObjects.StatusRequest.Status.RECONNECTING -> ConnectionStatus.RECONNECTING
            ApiObjects.StatusRequest.Status.SETTING_UP -> ConnectionStatus.SETTING_UP
            ApiObjects.StatusRequest.Status.SEARCHING -> ConnectionStatus.SEARCHING
            else -> {
                Logger.e("received unrecognized connection state")
                ConnectionStatus.ERROR
            }
        }

        // Only DEVICE3 maps to Device3. Every other value, including unrecognized ones, falls back
        // to Mark2.
        val deviceType = if (statusParameterObj.deviceType == ApiObjects.DeviceType.DEVICE3) {
            DeviceType.Device3
        } else {
            DeviceType.Mark2
        }

        // The manager receives the status and device type together in one call.
        pgManager.onConnectionStateChanged(status, deviceType)

        return (ApiObjects.StatusResponse.getDefaultInstance())
    }
}
