/*
 * Binds to a fixed service component in another package and exchanges protobuf requests and
 * responses with it as byte arrays over AIDL. Outgoing calls go through callServer, which uses the
 * server interface received on connection. Incoming calls arrive on the callback stub, are parsed,
 * and are passed to the command handler that was set beforehand. Connection state lives in isBound
 * and serviceInterface. The connection callbacks and the connect and disconnect methods change it,
 * and registered state callbacks are told of each change. A context stored by
 * ensureConnectionToService lets an unexpected disconnect trigger a rebind.
 */
package de.valtalor.sdk.protobuf

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.DeadObjectException
import android.os.IBinder
import android.os.RemoteException
import de.valtalor.aidlconnect.v1.IAidlConnectClient
import de.valtalor.aidlconnect.v1.IAidlConnectServer
import de.valtalor.aidlconnect.v1.proto.ApiObjects
import de.valtalor.aidlconnect.v1.sdk.aidl.interfaces.IExecuteCommandHandler
import de.valtalor.sdk.utils.Logger

class AidlClient : IAidlClient {
    private var isBound = false
    private var contextToReconnect: Context? = null
    private var serviceInterface: IAidlConnectServer? = null
    /**
     * The handler must be set before the server sends its first command; otherwise reading it in
     * executeClientCommand throws UninitializedPropertyAccessException.
     */
    private lateinit var executeCommandHandler: IExecuteCommandHandler
    override fun setExecuteCommandHandler(handler: IExecuteCommandHandler) { executeCommandHandler = handler }
    override fun getExecuteCommandHandler(): IExecuteCommandHandler = executeCommandHandler
    /**
     * Listeners are notified in registration order.
     */
    private val serverStateCallbacks: MutableSet<IAidlClientCallback> =
        LinkedHashSet()

    private val serviceCallback: IAidlConnectClient.Stub =
        object : IAidlConnectClient.Stub() {
            override fun executeClientCommand(data: ByteArray): ByteArray? {
                Logger.d(data)
                val request: ApiObjects.Request = ApiObjects.Request.parseFrom(data)
                // A malformed request makes parseFrom throw out of this binder call, and no
                // response bytes are returned.
                return executeCommandHandler.handleCommand(request).toByteArray()
            }
        }
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Logger.d()
            serviceInterface = IAidlConnectServer.Stub.asInterface(service)
            try {
                // The client callback is registered with the server before listeners are notified.
                // If registerCallback throws, listeners never hear of the connection.
                serviceInterface?.let {
                    it.registerCallback(serviceCallback)
                    notifyServiceConnected()
                }
            } catch (e: DeadObjectException) {
                Logger.i("Remote server died.")
            } catch (e: RemoteException) {
                Logger.e("Service setup failed!", e)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Logger.d("Service disconnected")
            // Clearing the interface makes callServer return null until the next
            // onServiceConnected.
            serviceInterface = null
            isBound = false
            notifyServiceDisconnected()
            // This rebinds only when contextToReconnect was stored by ensureConnectionToService.
            reconnect()
        }

        // Unlike onServiceDisconnected, no reconnect is attempted here.
        override fun onBindingDied(name: ComponentName) {
            Logger.d("OnBinding Died")
            serviceInterface = null
            isBound = false
            notifyServiceDisconnected()
        }
    }

    private fun notifyServiceConnected() {
        for (aidlClientCallback in serverStateCallbacks) {
            aidlClientCallback.notifyOnServiceConnected()
        }
    }

    private fun notifyServiceDisconnected() {
        for (aidlClientCallback in serverStateCallbacks) {
            aidlClientCallback.notifyOnServiceDisconnected()
        }
    }

    private fun reconnect() {
        if (!isBound) {
            contextToReconnect?.let { setup(it) }
        }
    }

    private fun setup(context: Context) {
        if (isBound) {
            return
        }
        val companionIntent = Intent().apply {
            component = ComponentName(PACKAGE_NAME_COMPANION, COMPANION_CLASS_NAME)
        }

        // isBound records whether bindService accepted the request, not whether a connection
        // exists yet. serviceInterface stays null until onServiceConnected runs.
        isBound = context.bindService(companionIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun callServer(requestContent: ApiObjects.Request): ApiObjects.Response? {
        // This returns null while no interface is held, including the gap between binding and
        // onServiceConnected. A RemoteException from the call propagates.
        serviceInterface?.let {
            return ApiObjects.Response.parseFrom(it.executeServerCommand(requestContent.toByteArray()))
        }
        return null
    }

    /**
     * The result is true whenever a bind was attempted, even if bindService refused it. It is
     * false if a bind was already in place.
     */
    override fun connectToCompanionApp(context: Context): Boolean {
        if (!isBound) {
            setup(context)
            return true
        }
        return false
    }

    @Throws(RemoteException::class)
    override fun disconnectFromCompanionApp(context: Context): Boolean {
        // The context is cleared first, so a later onServiceDisconnected no longer rebinds.
        contextToReconnect = null
        if (isBound) {
            // The callback is removed from the server before unbinding, so the server stops
            // calling into this client.
            serviceInterface?.unregisterCallback(serviceCallback)
            context.unbindService(serviceConnection)
            isBound = false
            return true
        }
        return false
    }

    /**
     * Example: the first call binds and returns true. A second call while bound returns false but
     * still replaces the stored reconnect context.
     */
    override fun ensureConnectionToService(context: Context): Boolean {
        contextToReconnect = context
        return connectToCompanionApp(context)
    }

    override fun isConnectedToCompanionApp(): Boolean {
        return isBound
    }

    override fun registerServerStateCallback(callback: IAidlClientCallback) {
        synchronized(serverStateCallbacks) {
            if (!serverStateCallbacks.contains(callback)) {
                serverStateCallbacks.add(callback)
            }
        }
    }

    override fun unregisterServerStateCallback(callback: IAidlClientCallback) {
        synchronized(serverStateCallbacks) {
            serverStateCallbacks.remove(callback)
        }
    }

    companion object {
        private const val PACKAGE_NAME_COMPANION = "de.valtalor.connect"
        private const val COMPANION_CLASS_NAME = "de.valtalor.core.sdk.SdkService"
    }
}
