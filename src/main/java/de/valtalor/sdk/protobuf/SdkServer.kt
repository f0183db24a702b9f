/*
 * Translates SDK-level calls into protobuf Request messages, sends each one through the AIDL
 * client and turns the protobuf Response back into SDK values, error codes or callback
 * invocations. Every public operation first asks the client whether the companion app is connected
 * and stops early if not; it then builds a Request with one bundle set, calls callServer, and
 * compares the reply's bundle case with the one it expects. The connection and pairing calls rely
 * on verifyReturnType, which throws on a missing or mismatched reply, while the remaining calls
 * map those cases to an OTHER_ERROR result or callback instead. The only shared state is the AIDL
 * client, which must be set before any other call.
 */
package de.valtalor.sdk.protobuf

import android.os.RemoteException

import de.valtalor.aidlconnect.v1.proto.ApiObjects
import de.valtalor.aidlconnect.v1.proto.ApiObjects.BlockTriggersRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.ChangeConfigProfileRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.ConfigureWorkerPerformanceGoalsRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.DeviceType.DEVICE3
import de.valtalor.aidlconnect.v1.proto.ApiObjects.DeviceVisibilityRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.DisconnectRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.GetConfigProfilesRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.ImageRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.ImageResponse.Image
import de.valtalor.aidlconnect.v1.proto.ApiObjects.IsConnectedRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.OptionalBool
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Request
import de.valtalor.aidlconnect.v1.proto.ApiObjects.RequestHeader
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.BLOCK_TRIGGERS_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.CHANGE_CONFIG_PROFILE_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.CONFIGURE_WORKER_PERFORMANCE_GOALS_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.DISCONNECT_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.FEEDBACK_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.GET_CONFIG_PROFILES_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.IMAGE_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.IS_CONNECTED_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.SCANNER_CONFIG_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.SET_SCREEN_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response.BundleCase.START_PAIRING_BUNDLE
import de.valtalor.aidlconnect.v1.proto.ApiObjects.ScannerConfig
import de.valtalor.aidlconnect.v1.proto.ApiObjects.ScannerConfigRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.SetScreenRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.StartPairingRequest
import de.valtalor.aidlconnect.v1.proto.ApiObjects.StatusCode
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Trigger
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Trigger.Gesture.DOUBLE_CLICK
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Trigger.Gesture.GESTURE_INVALID
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Trigger.Gesture.LONG_PRESS
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Trigger.Gesture.SINGLE_CLICK
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Trigger.Gesture.TRIPLE_CLICK
import de.valtalor.aidlconnect.v1.proto.ApiObjects.TriggerFeedbackRequest
import de.valtalor.aidlconnect.v1.sdk.aidl.exceptions.BadTypeException
import de.valtalor.sdk.DeviceType
import de.valtalor.sdk.PgError
import de.valtalor.sdk.button.BlockPgTriggersParams
import de.valtalor.sdk.button.PgButton
import de.valtalor.sdk.button.PgGesture
import de.valtalor.sdk.button.PgTrigger
import de.valtalor.sdk.button.PgTriggerKt
import de.valtalor.sdk.commands.PgCommand
import de.valtalor.sdk.commands.PgCommandParams
import de.valtalor.sdk.configuration.PgConfigProfile
import de.valtalor.sdk.display.PgScreenData
import de.valtalor.sdk.display.RefreshType
import de.valtalor.sdk.scanner.DeviceVisibilityInfo
import de.valtalor.sdk.scanner.IPgDeviceVisibilityCallback
import de.valtalor.sdk.scanner.IPgFeedbackCallback
import de.valtalor.sdk.scanner.IPgImageCallback
import de.valtalor.sdk.scanner.ImageResolution
import de.valtalor.sdk.scanner.PgImage
import de.valtalor.sdk.scanner.PgImageConfig
import de.valtalor.sdk.scanner.PgPredefinedFeedback
import de.valtalor.sdk.scanner.PgScannerConfig
import de.valtalor.sdk.utils.IPgSetActivityGoalsCallback
import de.valtalor.sdk.utils.SdkResultObject
import de.valtalor.sdk.workerperformance.PgActivityGoals

import java.security.spec.InvalidParameterSpecException

/**
 * Holds no state of its own apart from the injected client, so each call builds a fresh Request
 * and interprets its own Response independently of earlier calls.
 */
class SdkServer: ISdkServerMethods {

    /**
     * Declared lateinit, so calling any operation (or getAidlClient) before setAidlClient throws
     * UninitializedPropertyAccessException instead of reporting a not-connected error.
     */
    private lateinit var aidlClient: IAidlClient
    override fun setAidlClient(aidlClient: IAidlClient) { this.aidlClient = aidlClient }
    override fun getAidlClient(): IAidlClient = aidlClient

    companion object {
        // Minimum image capture timeout in milliseconds
        const val IMAGE_MODE_MINIMUM_TIMEOUT = 1000
        /**
         * Used as the error message when the companion app is unreachable, and also by setScreen
         * when the reply is missing or of another bundle kind.
         */
        const val ERROR_NOT_CONNECTED_TO_APP = "ERROR: Not connected to PgConnect app"
    }

    /**
     * Maps a nullable Boolean onto the three-state protobuf enum: null becomes NOT_SET, true
     * becomes TRUE, false becomes FALSE, so an absent value stays distinguishable from false on
     * the wire.
     */
    private fun optionalBooleanFor(b: Boolean?): OptionalBool = if(b == null) OptionalBool.NOT_SET else if(b) OptionalBool.TRUE else OptionalBool.FALSE
    /**
     * Copies only replaceQueue from the command parameters into the request header; setScreen,
     * blockPgTriggers, triggerFeedback, takeImage and changeConfigProfile attach this header,
     * while setActivityGoals builds its request without one.
     */
    private fun headerFromParams(params: PgCommandParams) = RequestHeader.newBuilder().apply {
        replaceQueue = params.replaceQueue
    }.build()

    /**
     * Both limits are inclusive: quality 5 and 100 pass, 4 fails; a timeout of 1000 ms passes
     * while 999 fails, and takeImage then reports INVALID_ARGUMENT without contacting the server.
     */
    private fun areImageParametersValid(config: PgImageConfig) =
            with(config) {
                jpegQuality in 5..100 && timeoutMs >= IMAGE_MODE_MINIMUM_TIMEOUT
            }

    /**
     * Sends an IsConnectedRequest with no device type set and reports the connected flag from the
     * reply; false is returned early when the companion app itself is unreachable.
     */
    override fun isConnectedToScanner(): Boolean {
        if (!aidlClient.isConnectedToCompanionApp()) return false

        val request = Request.newBuilder().apply {
            isConnectedBundle = IsConnectedRequest.getDefaultInstance()
        }.build()
        // verifyReturnType throws RemoteException on a null reply and BadTypeException on a
        // different bundle case, so callers of this method must be ready for those exceptions
        // rather than a false result.
        val response = aidlClient.callServer(request)
        verifyReturnType(response, IS_CONNECTED_BUNDLE)
        return response?.isConnectedBundle?.connected ?: false
    }

    /**
     * Asks specifically about DEVICE3 and returns true only when the reply echoes DEVICE3 as its
     * device type and also reports it as connected.
     */
    override fun isConnectedToDisplay(): Boolean {
        if (!aidlClient.isConnectedToCompanionApp()) return false
        val request = Request.newBuilder().apply {
            isConnectedBundle = IsConnectedRequest.newBuilder().apply {
                deviceType = DEVICE3
            }.build()
        }.build()
        val response = aidlClient.callServer(request)
        verifyReturnType(response, IS_CONNECTED_BUNDLE)
        // A reply about another device type is treated as not connected, even if its connected
        // flag is true.
        if (response?.isConnectedBundle?.deviceType != DEVICE3) return false
        return response?.isConnectedBundle?.connected ?: false
    }

    /**
     * Starts pairing for a DEVICE3 under the given name; true only means the request was sent and
     * answered with a START_PAIRING_BUNDLE, not that pairing finished.
     */
    override fun connectDisplay(deviceName: String): Boolean {
        if (!aidlClient.isConnectedToCompanionApp()) return false

        val request = Request.newBuilder().apply {
            startPairingBundle = StartPairingRequest.newBuilder().apply {
                deviceType = DEVICE3
                this.deviceName = deviceName
            }.build()
        }.build()
        val response = aidlClient.callServer(request)
        verifyReturnType(response, START_PAIRING_BUNDLE)
        // The contents of the pairing reply are not inspected; failures surface only as exceptions
        // from verifyReturnType.
        return true
    }

    /**
     * Returns silently without sending anything when the companion app is not connected; otherwise
     * a reply of the wrong kind or no reply throws.
     */
    override fun disconnect(deviceType: DeviceType) {
        if (!aidlClient.isConnectedToCompanionApp()) return
        val request = Request.newBuilder().apply {
            disconnectBundle = DisconnectRequest.newBuilder().apply {
                this.deviceType = translateDeviceType(deviceType)
            }.build()
        }.build()
        val response = aidlClient.callServer(request)
        verifyReturnType(response, DISCONNECT_BUNDLE)
    }

    /**
     * Same request as connectDisplay but from the default StartPairingRequest, so no device type
     * or name is set.
     */
    override fun startPairing(): Boolean {
        if (!aidlClient.isConnectedToCompanionApp()) return false
        val request = Request.newBuilder().apply {
            startPairingBundle = StartPairingRequest.getDefaultInstance()
        }.build()
        val response = aidlClient.callServer(request)
        verifyReturnType(response, START_PAIRING_BUNDLE)
        return true
    }


    /**
     * A null config produces a ScannerConfigRequest whose config field is left unset; a non-null
     * config contributes only isDefaultScanAckEnabled, passed through optionalBooleanFor.
     */
    private fun configRequestFrom(config: PgScannerConfig?): Request {
        return Request.newBuilder().apply {
            scannerConfigBundle = ScannerConfigRequest.newBuilder().apply {
                config?.let {
                    this.config = ScannerConfig.newBuilder().apply {
                        isDefaultScanAckEnabled = optionalBooleanFor(it.isDefaultScanAckEnabled)
                    }.build()
                }
            }.build()
        }.build()
    }

    /**
     * Destructures the command into profile and parameters; only the profile id and the header
     * built from the parameters reach the request.
     */
    private fun changeConfigProfileRequestFrom(command: PgCommand<PgConfigProfile>): Request {
        val (profile, params) = command
        return Request.newBuilder().apply {
            changeConfigProfileBundle = ChangeConfigProfileRequest.newBuilder().apply {
                profileId = profile.profileId
            }.build()
            header = headerFromParams(params)
        }.build()
    }

    /**
     * Converts the reply config into an SdkScanner config; only TRUE yields true, so both FALSE
     * and NOT_SET become false. The declared exception is caught by updateScannerConfig and turned
     * into OTHER_ERROR.
     */
    @Throws(InvalidParameterSpecException::class)
    private fun configFromResponse(config: ScannerConfig): PgScannerConfig {
        return if (config.isDefaultScanAckEnabled == null)
            throw InvalidParameterSpecException("Response config values must be set! " +
                    "No value received for isDefaultScanAckEnabled")
        else with(config) {
            PgScannerConfig(isDefaultScanAckEnabled == OptionalBool.TRUE)
        }
    }

    /**
     * Shared guard for the connection and pairing calls: it returns normally only when the reply
     * exists and carries the expected bundle case, otherwise it throws.
     */
    private fun verifyReturnType(response: Response?, bc: Response.BundleCase) {
        if(response != null) {
            if(response.bundleCase != bc) throw BadTypeException(response.bundleCase)
        } else {
            throw RemoteException("Did not get any response!")
        }
    }
    /**
     * Copies the protobuf ByteString into a new byte array and hands it with the reported width
     * and height to the callback; the callback's return value becomes this method's result.
     */
    private fun handleImage(image: Image, callback: IPgImageCallback) {
        val imageData = image.imageData.toByteArray()
        val width = image.width
        val height = image.height
        return callback.onImageReceived(PgImage(imageData, width, height))
    }

    /**
     * One-to-one mapping between the SDK and protobuf refresh types; being an exhaustive when,
     * adding an SDK value without a branch stops compilation.
     */
    private fun translateRefreshType(type: RefreshType): SetScreenRequest.RefreshType {
        return when (type) {
            RefreshType.DEFAULT -> SetScreenRequest.RefreshType.DEFAULT
            RefreshType.FULL_REFRESH -> SetScreenRequest.RefreshType.FULL_REFRESH
            RefreshType.PARTIAL_REFRESH -> SetScreenRequest.RefreshType.PARTIAL_REFRESH
        }
    }

    /**
     * Mark2 maps to MARK2 and Device3 to DEVICE3; used by disconnect, while the other connection
     * calls hard-code DEVICE3.
     */
    private fun translateDeviceType(type: DeviceType): ApiObjects.DeviceType {
        return when (type) {
            DeviceType.Mark2 -> ApiObjects.DeviceType.MARK2
            DeviceType.Device3 -> ApiObjects.DeviceType.DEVICE3
        }
    }

    /**
     * Name-for-name mapping of the five gestures, including GESTURE_INVALID, used when building
     * both the blocked and unblocked trigger lists.
     */
    private fun toApiGesture(gesture: PgGesture) = when (gesture) {
        PgGesture.GESTURE_INVALID -> GESTURE_INVALID
        PgGesture.LONG_PRESS -> LONG_PRESS
        PgGesture.SINGLE_CLICK -> SINGLE_CLICK
        PgGesture.DOUBLE_CLICK -> DOUBLE_CLICK
        PgGesture.TRIPLE_CLICK -> TRIPLE_CLICK
    }

    /**
     * Not-connected, non-success status and missing or mismatched reply all yield a null data
     * value; on a non-success status the error code is the numeric status value and the message
     * comes from the reply.
     */
    override fun setScreen(setScreenCommand: PgCommand<PgScreenData>): SdkResultObject<Unit> {
        val (screenData, requestParams) = setScreenCommand
        if (!aidlClient.isConnectedToCompanionApp()) {
            return SdkResultObject(
                    null,
                    PgError.OTHER_ERROR,
                    ERROR_NOT_CONNECTED_TO_APP,
            )
        }
        val request = Request.newBuilder().apply {
            setScreenBundle = SetScreenRequest.newBuilder().apply {
                templateId = screenData.templateId
                durationMs = screenData.durationMs
                refreshType = translateRefreshType(screenData.refreshType)
                // Each template field becomes one TemplateField entry, keeping the list order of
                // screenData.templateFields.
                screenData.templateFields.forEach { field -> addTemplateFields(SetScreenRequest.TemplateField.newBuilder().apply {
                    fieldId = field.fieldId
                    header = field.header
                    content = field.content
                    headerRight = field.headerRight
                }.build()) }
            }.build()
            header = headerFromParams(requestParams)
        }.build()
        val response = aidlClient.callServer(request)
        // Unlike the connection calls, a mismatched or missing reply does not throw here; it falls
        // through to the generic error result below.
        if(response != null && response.bundleCase == SET_SCREEN_BUNDLE) {
            val setScreenBundle = response.setScreenBundle
            if (setScreenBundle.statusCode == StatusCode.SUCCESS) {
                return SdkResultObject(Unit, null, null)
            } else {
                return SdkResultObject(
                        null,
                        setScreenBundle.statusCode.number,
                        setScreenBundle.errorMessage
                )
            }
        }
        return SdkResultObject(null, PgError.OTHER_ERROR, ERROR_NOT_CONNECTED_TO_APP)
    }

    /**
     * Builds a BlockTriggersRequest from the params: which triggers to block, which triggers lift
     * the block, a timeout and a block-all flag; all of them become empty or false when
     * params.block is false.
     */
    override fun blockPgTriggers(blockPgTriggerCommand: PgCommand<BlockPgTriggersParams>): SdkResultObject<Unit> {
        if (!aidlClient.isConnectedToCompanionApp()) {
            return SdkResultObject(
                    null,
                    PgError.NOT_CONNECTED_TO_APP,
                    ERROR_NOT_CONNECTED_TO_APP,
            )
        }

        val (params, requestParams) = blockPgTriggerCommand

        // Declared without a value and assigned exactly once in each branch below, which Kotlin's
        // definite-assignment rules check.
        val shouldBlockAll: Boolean
        val blocked = if (params.block) {
            params.blockTriggers.map { PgTriggerKt.convertToPgTrigger(it) }
                    .apply {
                        // The flag is taken from the converted list before the let below may
                        // replace it, so an empty blockTriggers list means block everything.
                        shouldBlockAll = isEmpty()
                    }.let {
                        if (shouldBlockAll) {
                            // When blocking all, the blocked list still carries one entry, the
                            // main button's single click, alongside blockAll = true.
                            listOf(
                                    PgTrigger(
                                            button = PgButton.MainPgButton.INSTANCE,
                                            gesture = PgGesture.SINGLE_CLICK
                                    )
                            )
                        } else {
                            it
                        }
                    }
        } else {
            shouldBlockAll = false
            emptyList()
        }
        // Unblock triggers are ignored unless blocking is requested, so an unblock request sends
        // two empty lists.
        val unblockedBy = if (params.block) {
            params.unblockByTriggers.map { PgTriggerKt.convertToPgTrigger(it) }
        } else {
            emptyList()
        }

        val request = Request.newBuilder().apply {
            blockTriggersBundle = BlockTriggersRequest.newBuilder().apply {
                // Each SDK trigger is sent as a Trigger with its button id and the gesture
                // converted by toApiGesture; unblockedBy is converted the same way below.
                addAllBlocked(blocked.map { pgTrigger ->
                    Trigger.newBuilder().apply {
                        buttonId = pgTrigger.button.buttonId
                        gesture = toApiGesture(pgTrigger.gesture)
                    }.build()
                })
                addAllUnblockedBy(unblockedBy.map { pgTrigger ->
                    Trigger.newBuilder().apply {
                        buttonId = pgTrigger.button.buttonId
                        gesture = toApiGesture(pgTrigger.gesture)
                    }.build()
                })
                // Null or negative durations are sent as 0: for example null gives 0, -5 gives 0
                // and 3000 stays 3000.
                blockingTimeoutMs = params.durationMs?.takeIf { it >= 0 } ?: 0
                blockAll = shouldBlockAll
            }.build()
            header = headerFromParams(requestParams)
        }.build()
        val response = aidlClient.callServer(request)
        if (response != null && response.bundleCase == BLOCK_TRIGGERS_BUNDLE) {
            val triggersBundle = response.blockTriggersBundle
            if (triggersBundle.statusCode == StatusCode.SUCCESS) {
                return SdkResultObject(Unit, null, null)
            } else {
                // A non-success status still carries Unit as data, with the numeric status value
                // as the error code and no message.
                return SdkResultObject(Unit, triggersBundle.statusCode.number, null)
            }
        }
        return SdkResultObject(null, PgError.OTHER_ERROR, null)
    }

    /**
     * Reports the outcome through the callback rather than a return value: onSuccess only for a
     * FEEDBACK_BUNDLE with SUCCESS status, onError with NOT_CONNECTED_TO_APP, the numeric status
     * or OTHER_ERROR otherwise.
     */
    override fun triggerFeedback(feedbackCommand: PgCommand<PgPredefinedFeedback>, callback: IPgFeedbackCallback)  {
        val (feedback, requestParams) = feedbackCommand
        if (!aidlClient.isConnectedToCompanionApp()) return callback.onError(PgError(PgError.NOT_CONNECTED_TO_APP))
        val request = Request.newBuilder().apply {
            feedbackBundle = TriggerFeedbackRequest.newBuilder().apply {
                predefinedFeedbackId = feedback.id
            }.build()
            header = headerFromParams(requestParams)
        }.build()
        val response = aidlClient.callServer(request)
        if (response != null && response.bundleCase == FEEDBACK_BUNDLE) {
            val feedbackBundle = response.feedbackBundle
            if (feedbackBundle.statusCode == StatusCode.SUCCESS) {
                return callback.onSuccess()
            } else {
                return callback.onError(PgError(feedbackBundle.statusCode.number))
            }
        }
        return callback.onError(PgError(PgError.OTHER_ERROR))
    }

    /**
     * Parameters are checked before connectivity, so invalid quality or timeout gives
     * INVALID_ARGUMENT even when the app is unreachable; an unreachable app here gives
     * OTHER_ERROR.
     */
    override fun takeImage(
            imageCommand: PgCommand<PgImageConfig>,
            callback: IPgImageCallback
    ) {
        val (commandData, requestParams) = imageCommand
        if (!areImageParametersValid(commandData)) return callback.onError(PgError(PgError.INVALID_ARGUMENT))
        if (!aidlClient.isConnectedToCompanionApp()) return callback.onError(PgError(PgError.OTHER_ERROR))
        val request = Request.newBuilder().apply {
            imageBundle = ImageRequest.newBuilder().apply {
                timeout = commandData.timeoutMs
                config = ImageRequest.ImageConfig.newBuilder().apply {
                    jpegQuality = commandData.jpegQuality
                    // The SDK resolutions map by size: 320x240 to LOW, 640x480 to MEDIUM, 1280x960
                    // to HIGH.
                    imageResolution = when (commandData.resolution) {
                        ImageResolution.RESOLUTION_640_480 -> ImageRequest.ImageConfig.ImageResolution.MEDIUM
                        ImageResolution.RESOLUTION_320_240 -> ImageRequest.ImageConfig.ImageResolution.LOW
                        ImageResolution.RESOLUTION_1280_960 -> ImageRequest.ImageConfig.ImageResolution.HIGH
                    }
                }.build()
            }.build()
            header = headerFromParams(requestParams)
        }.build()
        val response = aidlClient.callServer(request)
        // Only a SUCCESS status leads to handleImage and onImageReceived; any other status calls
        // onError with that status's numeric value.
        if (response != null && response.bundleCase == IMAGE_BUNDLE) {
            val imageBundle = response.imageBundle
            if (imageBundle.statusCode == StatusCode.SUCCESS) {
                val image = imageBundle.image
                return handleImage(image, callback)
            } else {
                return callback.onError(PgError(imageBundle.statusCode.number))
            }
        }
        return callback.onError(PgError(PgError.OTHER_ERROR))
    }

    /**
     * On success each protobuf profile's id and isActive are copied into a PgConfigProfile,
     * preserving the reply order.
     */
    override fun getConfigProfiles(): SdkResultObject<Array<PgConfigProfile>> {
        if (!aidlClient.isConnectedToCompanionApp()) {
            // Not-connected and non-success replies return an empty array, whereas a missing or
            // mismatched reply returns null data.
            return SdkResultObject(
                    emptyArray(),
                    PgError.OTHER_ERROR,
                    ERROR_NOT_CONNECTED_TO_APP,
            )
        }
        val request = Request.newBuilder().apply {
            getConfigProfilesBundle = GetConfigProfilesRequest.getDefaultInstance()
        }.build()
        val response = aidlClient.callServer(request)
        if (response != null && response.bundleCase == GET_CONFIG_PROFILES_BUNDLE) {
            val configProfilesBundle = response.getConfigProfilesBundle
            return if (configProfilesBundle.statusCode == StatusCode.SUCCESS
                    && configProfilesBundle.configProfilesList != null) {
                SdkResultObject(
                    configProfilesBundle.configProfilesList.map { configProfile ->
                    configProfile.run {
                        PgConfigProfile(id, isActive)
                    }
                }.toTypedArray(), null, null)
            } else {
                SdkResultObject(
                        emptyArray(),
                        configProfilesBundle.statusCode.number,
                        null,
                )
            }
        }
        return SdkResultObject(null, PgError.OTHER_ERROR, null)
    }

    /**
     * Sends the requested profile id with the command's header and, on success, returns the id the
     * server reports rather than the one sent.
     */
    override fun changeConfigProfile(profileCommand: PgCommand<PgConfigProfile>): SdkResultObject<PgConfigProfile> {
        if (!aidlClient.isConnectedToCompanionApp()) {
            return SdkResultObject(PgConfigProfile(
                    ""
            ), PgError.OTHER_ERROR, ERROR_NOT_CONNECTED_TO_APP)
        }
        val request = changeConfigProfileRequestFrom(profileCommand)
        val response = aidlClient.callServer(request)

        if (response != null && response.bundleCase == CHANGE_CONFIG_PROFILE_BUNDLE) {
            val changeConfigProfileBundle = response.changeConfigProfileBundle

            // Success requires both a SUCCESS status and a non-empty profile id; the returned
            // profile gets true in the position getConfigProfiles fills from isActive.
            return if (changeConfigProfileBundle.statusCode == StatusCode.SUCCESS && !changeConfigProfileBundle.profileId.isNullOrEmpty()) {
                SdkResultObject(
                    PgConfigProfile(
                        changeConfigProfileBundle.profileId,
                        true
                    ), null, null)
            } else {
                SdkResultObject(PgConfigProfile(
                        ""
                ), changeConfigProfileBundle.statusCode.number, null)
            }
        }
        return SdkResultObject(null, PgError.OTHER_ERROR, null)
    }

    /**
     * Copies the seven device fields from the reply into DeviceVisibilityInfo in their given order
     * and passes it to the callback; every other outcome ends in onError.
     */
    override fun obtainDeviceVisibilityInfo(callback: IPgDeviceVisibilityCallback) {
        if (!aidlClient.isConnectedToCompanionApp()) return callback.onError(PgError(PgError.NOT_CONNECTED_TO_APP))
        val request = Request.newBuilder().apply {
            obtainDeviceVisibilityInfoBundle = DeviceVisibilityRequest.getDefaultInstance()
        }.build()
        val response = aidlClient.callServer(request)
        // The reply bundle case differs from the request bundle name, so the match is on
        // RECEIVE_DEVICE_VISIBILITY_INFO_BUNDLE.
        if (response != null && response.bundleCase ==  Response.BundleCase.RECEIVE_DEVICE_VISIBILITY_INFO_BUNDLE) {
            val receiveDeviceVisibilityInfoBundle = response.receiveDeviceVisibilityInfoBundle
            if (receiveDeviceVisibilityInfoBundle.statusCode == StatusCode.SUCCESS) {
                val serialNumber = receiveDeviceVisibilityInfoBundle.serialNumber
                val firmwareRevision = receiveDeviceVisibilityInfoBundle.firmwareRevision
                val batteryLevel = receiveDeviceVisibilityInfoBundle.batteryLevel
                val modelNumber = receiveDeviceVisibilityInfoBundle.modelNumber
                val bceRevision = receiveDeviceVisibilityInfoBundle.bceRevision
                val manufacturer = receiveDeviceVisibilityInfoBundle.manufacturer
                val appVersion = receiveDeviceVisibilityInfoBundle.appVersion
                return callback.onDeviceVisibilityInfoObtained(
                    DeviceVisibilityInfo(
                        serialNumber,
                        firmwareRevision,
                        batteryLevel,
                        modelNumber,
                        bceRevision,
                        manufacturer,
                        appVersion
                    )
                )
            } else {
                return callback.onError(PgError(receiveDeviceVisibilityInfoBundle.statusCode.number))
            }
        }
        return callback.onError(PgError(PgError.OTHER_ERROR))
    }

    /**
     * Sends the three goal values from the command data as total scans, total steps and average
     * scan time; the command's parameters are not used, so no header is attached.
     */
    override fun setActivityGoals(
        command: PgCommand<PgActivityGoals>,
        callback: IPgSetActivityGoalsCallback
    ) {
        if (!aidlClient.isConnectedToCompanionApp()) return callback.onError(PgError(PgError.NOT_CONNECTED_TO_APP))
        val request = Request.newBuilder().apply {
            configureWorkerPerformanceGoalsBundle = ConfigureWorkerPerformanceGoalsRequest.newBuilder().apply {
                totalScans = command.commandData.totalScansGoal
                totalSteps = command.commandData.totalStepsGoal
                averageScanTime = command.commandData.avgScanSpeedGoal
            }.build()
        }.build()
        val response = aidlClient.callServer(request)
        if (response != null && response.bundleCase == CONFIGURE_WORKER_PERFORMANCE_GOALS_BUNDLE) {
            val workerPerformanceBundle = response.configureWorkerPerformanceGoalsBundle
            if (workerPerformanceBundle.statusCode == StatusCode.SUCCESS) {
                return callback.onSuccess()
            } else {
                return callback.onError(PgError(workerPerformanceBundle.statusCode.number))
            }
        }
        return callback.onError(PgError(PgError.OTHER_ERROR))
    }

    /**
     * Sends the given config, or a request without config when null, and returns the config the
     * server reports back rather than the one sent.
     */
    override fun updateScannerConfig(config: PgScannerConfig?): SdkResultObject<PgScannerConfig> {
        if (!aidlClient.isConnectedToCompanionApp()) {
            return SdkResultObject(null, PgError.NOT_CONNECTED_TO_APP, null)
        }
        val request = configRequestFrom(config)
        val response = aidlClient.callServer(request)

        if(response != null && response.bundleCase == SCANNER_CONFIG_BUNDLE) {
            response.scannerConfigBundle.run {
                // A SUCCESS reply is only accepted once configFromResponse converts it; any other
                // status yields null data with the numeric status value.
                if(statusCode == StatusCode.SUCCESS) {
                    try {
                        val receivedConfig = configFromResponse(this.config)
                        return SdkResultObject(
                                receivedConfig,
                                null,
                                null
                        )
                    } catch (e: InvalidParameterSpecException) {
                        // A conversion failure is reported like a transport error, with
                        // OTHER_ERROR and no message.
                        return SdkResultObject(null, PgError.OTHER_ERROR, null)
                    }
                }
                else return SdkResultObject(
                        null,
                        statusCode.number,
                        null
                )
            }
        }
        // Reached when the reply is null or carries a different bundle case.
        return SdkResultObject(null, PgError.OTHER_ERROR, null)
    }

}
