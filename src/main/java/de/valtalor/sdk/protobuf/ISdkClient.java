package de.valtalor.sdk.protobuf;

import de.valtalor.aidlconnect.v1.proto.ApiObjects;

/**
 * Handler for framework -> app messages
 */
public interface ISdkClient {

    /**Updates service state on client side*/
    ApiObjects.StatusResponse setConnectionStatus(ApiObjects.StatusRequest statusRequest);

    /**Notifies client side about barcode scan*/
    ApiObjects.BarcodeResponse barcodeScanned(ApiObjects.BarcodeRequest data);

    /**Sends button press info to client*/
    ApiObjects.ButtonPressedResponse buttonPressed(ApiObjects.ButtonPressedRequest data);

    /**Informs client that device is allowed to scan barcodes*/
    ApiObjects.TriggersUnblockedResponse triggersUnblocked(ApiObjects.TriggersUnblockedRequest data);

    /**Informs client that scanner configuration has been changed*/
    ApiObjects.ScannerConfigurationChangeResponse scannerConfigurationChange(ApiObjects.ScannerConfigurationChangeRequest data);

}
