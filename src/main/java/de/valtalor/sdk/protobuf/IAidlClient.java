package de.valtalor.sdk.protobuf;

import android.content.Context;
import android.os.RemoteException;

import de.valtalor.aidlconnect.v1.proto.ApiObjects;
import de.valtalor.aidlconnect.v1.sdk.aidl.interfaces.IExecuteCommandHandler;

/**
 * This is the client end of the AIDL link to the companion app. callServer blocks until the result
 * is available, so callers should keep it off threads that must stay responsive. Requests coming
 * the other way go to the handler set through setExecuteCommandHandler.
 */
public interface IAidlClient {

    /**
     * Ensure that connection between library and companion app is established.
     * Re-establish if needed
     *
     * @param context Context
     * @return Was connection established
     */
    boolean ensureConnectionToService(Context context);

    /**Returns true if connected to a AIDL server; false otherwise.*/
    boolean isConnectedToCompanionApp();

    /**
     * Disconnect from companion app
     *
     * @param context Context
     * @return Was user unbinding from companion app succesfull?
     * @throws RemoteException if the connection with companion app was lost
     */
    boolean disconnectFromCompanionApp(Context context) throws RemoteException;

    /**
     * Tries to connect to a AIDL server.
     *
     * @param context Current application or service context.
     * @return true if the connection to a AIDL server was successful; false otherwise.
     */
    boolean connectToCompanionApp(Context context);

    /**
     * Sends request to companion app
     * Blocking call
     *
     * @param request to be send
     * @return result
     */
    ApiObjects.Response callServer(ApiObjects.Request request);

    /**Register a callback for server state changes*/
    void registerServerStateCallback(IAidlClientCallback callback);

    /**Unregister a callback for server state changes*/
    void unregisterServerStateCallback(IAidlClientCallback callback);

    /**Set execute command handler*/
    void setExecuteCommandHandler(IExecuteCommandHandler handler);

    /**Returns the current executeCommandHandler*/
    IExecuteCommandHandler getExecuteCommandHandler();
}
