/*
 * Stands in for the companion app's interface: the handler through which the SDK answers the
 * requests that the wearable-scanner companion service sends it (one protobuf Request in, one
 * Response out).
 */
package de.valtalor.aidlconnect.v1.sdk.aidl.interfaces;

import de.valtalor.aidlconnect.v1.proto.ApiObjects;

public interface IExecuteCommandHandler {

    ApiObjects.Response handleCommand(ApiObjects.Request request);
}
