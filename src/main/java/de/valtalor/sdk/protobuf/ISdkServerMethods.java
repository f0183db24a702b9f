/*
 * Declares the operations the SDK offers the app: images, feedback, scanner configuration and
 * profiles, trigger blocking, display screens, pairing, connection queries and the AIDL client in
 * use. Most take their input as a PgCommand wrapping typed data, as built by
 * IPgCommandData.toCommand. Void methods report only through the callback passed in, while the
 * others hand back an SdkResultObject or a boolean directly.
 */
package de.valtalor.sdk.protobuf;

import de.valtalor.sdk.DeviceType;
import de.valtalor.sdk.button.BlockPgTriggersParams;
import de.valtalor.sdk.commands.PgCommand;
import de.valtalor.sdk.configuration.PgConfigProfile;
import de.valtalor.sdk.display.PgScreenData;
import de.valtalor.sdk.scanner.IPgDeviceVisibilityCallback;
import de.valtalor.sdk.scanner.IPgFeedbackCallback;
import de.valtalor.sdk.scanner.IPgImageCallback;
import de.valtalor.sdk.scanner.PgImageConfig;
import de.valtalor.sdk.scanner.PgPredefinedFeedback;
import de.valtalor.sdk.scanner.PgScannerConfig;
import de.valtalor.sdk.utils.IPgSetActivityGoalsCallback;
import de.valtalor.sdk.utils.SdkResultObject;
import de.valtalor.sdk.workerperformance.PgActivityGoals;

import kotlin.Unit;

public interface ISdkServerMethods {

    /**
     * The method is void, so its outcome arrives only through pgSetActivityGoalsCallback.
     */
    void setActivityGoals(PgCommand<PgActivityGoals> pgActivityGoalsCommand, IPgSetActivityGoalsCallback pgSetActivityGoalsCallback);

    void takeImage(PgCommand<PgImageConfig> imageConfigCommand, IPgImageCallback pgImageCallback);

    void triggerFeedback(PgCommand<PgPredefinedFeedback> command, IPgFeedbackCallback callback);

    /**
     * Unlike changeConfigProfile, this takes its data bare rather than wrapped in a PgCommand.
     */
    SdkResultObject<PgScannerConfig> updateScannerConfig(PgScannerConfig pgConfig);

    void obtainDeviceVisibilityInfo(IPgDeviceVisibilityCallback deviceVisibilityCallback);

    SdkResultObject<PgConfigProfile[]> getConfigProfiles();

    SdkResultObject<PgConfigProfile> changeConfigProfile(PgCommand<PgConfigProfile> configProfileCommand);

    SdkResultObject<Unit> blockPgTriggers(PgCommand<BlockPgTriggersParams> blockPgTriggersCommand);

    SdkResultObject<Unit> setScreen(PgCommand<PgScreenData> pgScreenDataCommand);

    boolean startPairing();

    /**Returns whether the AppService is connected to the scanner.*/
    boolean isConnectedToScanner();

    /**Returns whether the AppService is connected to the display.*/
    boolean isConnectedToDisplay();

    void disconnect(DeviceType deviceType);

    boolean connectDisplay(String accessoryId);

    void setAidlClient(IAidlClient aidlClient);

    IAidlClient getAidlClient();
}
