// Stands in for the wearable scanner's companion app ("de.valtalor.connect"): its service
// "de.valtalor.core.sdk.SdkService", which the bundled SDK binds and talks to over AIDL with
// protobuf messages. Own code written from the SDK's calls: a small working model of one wearable
// scanner with a display. It answers the commands the app uses (connected state, pairing,
// disconnect, feedback, screen, trigger blocking) and pushes what the wearable does (a scan, a
// button press, a status change) to the registered SDK clients. Other commands get an empty
// response, which the SDK reports as an error. The device side (a test, or a tool playing the
// hardware) drives it with setStatus, scan and pressButton.
package de.valtalor.core.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.protobuf.InvalidProtocolBufferException;

import de.valtalor.aidlconnect.v1.IAidlConnectClient;
import de.valtalor.aidlconnect.v1.IAidlConnectServer;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.BarcodeRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.BlockTriggersRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.BlockTriggersResponse;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.ButtonPressedRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.DeviceType;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.DisconnectResponse;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.IsConnectedResponse;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Request;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.Response;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.SetScreenRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.SetScreenResponse;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.StartPairingResponse;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.StatusCode;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.StatusRequest;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.TriggerFeedbackResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkService extends Service {

    /** The component the SDK binds. */
    public static final ComponentName COMPONENT =
            new ComponentName("de.valtalor.connect", "de.valtalor.core.sdk.SdkService");

    /** Every command the SDK sent, in order of arrival. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    /** The SDK clients that registered their callback. */
    private final List<IAidlConnectClient> clients = new CopyOnWriteArrayList<>();

    private boolean scannerConnected;
    private boolean displayConnected;
    private boolean triggersBlocked;
    private SetScreenRequest screen;

    private final IAidlConnectServer.Stub binder = new IAidlConnectServer.Stub() {
        @Override
        public void registerCallback(IAidlConnectClient callback) {
            clients.add(callback);
        }

        @Override
        public void unregisterCallback(IAidlConnectClient callback) {
            for (IAidlConnectClient client : clients) {
                if (client.asBinder() == callback.asBinder()) {
                    clients.remove(client);
                }
            }
        }

        @Override
        public byte[] executeServerCommand(byte[] data) throws RemoteException {
            try {
                return execute(Request.parseFrom(data)).toByteArray();
            } catch (InvalidProtocolBufferException e) {
                throw new RemoteException(e.getMessage());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public synchronized boolean areTriggersBlocked() {
        return triggersBlocked;
    }

    /** The screen the display shows, null before the first one. */
    public synchronized SetScreenRequest getScreen() {
        return screen;
    }

    /** The commands of one kind the SDK sent, in order. */
    public List<Request> received(Request.BundleCase kind) {
        List<Request> result = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.getBundleCase() == kind) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    /** Answers one command of the SDK. */
    synchronized Response execute(Request request) {
        received.add(request);
        Response.Builder response = Response.newBuilder();
        switch (request.getBundleCase()) {
        case IS_CONNECTED_BUNDLE: {
            DeviceType type = request.getIsConnectedBundle().getDeviceType();
            response.setIsConnectedBundle(IsConnectedResponse.newBuilder()
                    .setDeviceType(type)
                    .setConnected(type == DeviceType.DEVICE3 ? displayConnected : scannerConnected));
            break;
        }
        case START_PAIRING_BUNDLE:
            // The companion app starts searching; the device connects once the worker pairs it.
            push(status(StatusRequest.Status.SEARCHING, request.getStartPairingBundle().getDeviceType()));
            response.setStartPairingBundle(StartPairingResponse.getDefaultInstance());
            break;
        case DISCONNECT_BUNDLE:
            setStatusLocked(StatusRequest.Status.DISCONNECTED, request.getDisconnectBundle().getDeviceType());
            response.setDisconnectBundle(DisconnectResponse.getDefaultInstance());
            break;
        case FEEDBACK_BUNDLE: {
            int id = request.getFeedbackBundle().getPredefinedFeedbackId();
            StatusCode code = !scannerConnected ? StatusCode.NOT_CONNECTED_TO_DEVICE
                    : id < 1 || id > 3 ? StatusCode.INVALID_ARGUMENT : StatusCode.SUCCESS;
            response.setFeedbackBundle(TriggerFeedbackResponse.newBuilder().setStatusCode(code));
            break;
        }
        case SET_SCREEN_BUNDLE: {
            SetScreenRequest newScreen = request.getSetScreenBundle();
            SetScreenResponse.Builder reply = SetScreenResponse.newBuilder().setStatusCode(StatusCode.SUCCESS);
            if (!scannerConnected) {
                reply.setStatusCode(StatusCode.NOT_CONNECTED_TO_DEVICE).setErrorMessage("No scanner connected");
            } else if (newScreen.getTemplateId().isEmpty()) {
                reply.setStatusCode(StatusCode.INVALID_ARGUMENT).setErrorMessage("No template id");
            } else {
                screen = newScreen;
            }
            response.setSetScreenBundle(reply);
            break;
        }
        case BLOCK_TRIGGERS_BUNDLE: {
            BlockTriggersRequest block = request.getBlockTriggersBundle();
            StatusCode code = StatusCode.NOT_CONNECTED_TO_DEVICE;
            if (scannerConnected) {
                triggersBlocked = block.getBlockAll() || block.getBlockedCount() > 0;
                code = StatusCode.SUCCESS;
            }
            response.setBlockTriggersBundle(BlockTriggersResponse.newBuilder().setStatusCode(code));
            break;
        }
        default:
            // Not modelled: no bundle in the response.
            break;
        }
        return response.build();
    }

    /**
     * The device changes its state and the clients are told. CONNECTED connects it, every other
     * state leaves it unconnected; a scanner that connects has its triggers unblocked.
     */
    public synchronized void setStatus(StatusRequest.Status state, DeviceType type) {
        setStatusLocked(state, type);
    }

    private void setStatusLocked(StatusRequest.Status state, DeviceType type) {
        boolean connected = state == StatusRequest.Status.CONNECTED;
        if (type == DeviceType.DEVICE3) {
            displayConnected = connected;
        } else {
            scannerConnected = connected;
            triggersBlocked = false;
        }
        push(status(state, type));
    }

    /**
     * The worker scans a barcode. It reaches the clients only while the scanner is connected and
     * its triggers are not blocked.
     *
     * @return whether the scan was sent.
     */
    public synchronized boolean scan(String value, String symbology) {
        if (!scannerConnected || triggersBlocked) {
            return false;
        }
        push(Request.newBuilder().setBarcodeBundle(
                BarcodeRequest.newBuilder().setValue(value).setSymbology(symbology)).build());
        return true;
    }

    /** The worker presses a button of the connected scanner. */
    public synchronized boolean pressButton(int buttonId) {
        if (!scannerConnected) {
            return false;
        }
        push(Request.newBuilder().setButtonPressedBundle(
                ButtonPressedRequest.newBuilder().setButtonId(buttonId)).build());
        return true;
    }

    private static Request status(StatusRequest.Status state, DeviceType type) {
        return Request.newBuilder().setStatusBundle(
                StatusRequest.newBuilder().setStatus(state).setDeviceType(type)).build();
    }

    /**
     * Sends the request to every registered client; their reply is an empty acknowledgement. A
     * client whose process is gone is dropped.
     */
    private void push(Request request) {
        for (IAidlConnectClient client : clients) {
            try {
                client.executeClientCommand(request.toByteArray());
            } catch (RemoteException e) {
                clients.remove(client);
            }
        }
    }
}
