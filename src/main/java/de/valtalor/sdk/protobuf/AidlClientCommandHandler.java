/*
 * Routes each request from the framework to one method of the ISdkClient, chosen by which bundle
 * the request carries, and returns a Response holding that method's result under the matching
 * bundle. A single client, fixed at construction, serves every call. A request whose bundle has no
 * branch is rejected with BadTypeException instead of being answered.
 */
package de.valtalor.sdk.protobuf;

import de.valtalor.aidlconnect.v1.proto.ApiObjects;
import de.valtalor.aidlconnect.v1.sdk.aidl.exceptions.BadTypeException;
import de.valtalor.aidlconnect.v1.sdk.aidl.interfaces.IExecuteCommandHandler;

import app.layout.XmlUtils;

/**
 * Message handler for framework -> app messages
 */
public final class AidlClientCommandHandler implements IExecuteCommandHandler {

    /**
     * The one client every request is dispatched to; it is set once and never replaced.
     */
    private final ISdkClient implementation;

    /**
     * Constructor providing [ISdkClient] implementation
     */
    public AidlClientCommandHandler(ISdkClient implementation) {
        // Checked here so a null client fails at construction rather than on the first request.
        XmlUtils.requireNonNullParam(implementation, "implementation");
        this.implementation = implementation;
    }

    /**
     * Dispatches the request to the matching [ISdkClient] method.
     *
     * @param request Request
     * @return Response
     */
    @Override
    @SuppressWarnings("ComplexMethod")
    public ApiObjects.Response handleCommand(ApiObjects.Request request) {
        XmlUtils.requireNonNullParam(request, "request");
        ApiObjects.Response.Builder response = ApiObjects.Response.newBuilder();
        // Exactly one branch runs per request, and it fills the response bundle of the same kind.
        // For example, a BARCODE_BUNDLE request yields a response whose barcode bundle is whatever
        // barcodeScanned returned.
        switch (request.getBundleCase()) {
            case BARCODE_BUNDLE: {
                ApiObjects.BarcodeRequest parameter = request.getBarcodeBundle();
                XmlUtils.checkNotNullMessage(parameter, "parameter");
                response.setBarcodeBundle(implementation.barcodeScanned(parameter));
                break;
            }
            case STATUS_BUNDLE: {
                ApiObjects.StatusRequest requestStatus = request.getStatusBundle();
                XmlUtils.checkNotNullMessage(requestStatus, "requestStatus");
                response.setStatusBundle(implementation.setConnectionStatus(requestStatus));
                break;
            }
            case BUTTON_PRESSED_BUNDLE: {
                ApiObjects.ButtonPressedRequest buttonPressed = request.getButtonPressedBundle();
                XmlUtils.checkNotNullMessage(buttonPressed, "buttonPressed");
                response.setButtonPressedBundle(implementation.buttonPressed(buttonPressed));
                break;
            }
            case TRIGGERS_UNBLOCKED_BUNDLE: {
                ApiObjects.TriggersUnblockedRequest triggersUnblocked = request.getTriggersUnblockedBundle();
                XmlUtils.checkNotNullMessage(triggersUnblocked, "triggersUnblocked");
                response.setTriggersUnblockedBundle(implementation.triggersUnblocked(triggersUnblocked));
                break;
            }
            case SCANNER_CONFIGURATION_CHANGE_BUNDLE: {
                ApiObjects.ScannerConfigurationChangeRequest scannerConfigurationChange = request.getScannerConfigurationChangeBundle();
                XmlUtils.checkNotNullMessage(scannerConfigurationChange, "scannerConfigurationChange");
                response.setScannerConfigurationChangeBundle(implementation.scannerConfigurationChange(scannerConfigurationChange));
                break;
            }
            // Any case without a branch above ends here, including a request with no bundle set at
            // all. The exception is thrown, so no empty response is ever returned.
            default: {
                ApiObjects.Request.BundleCase bundleCase = request.getBundleCase();
                XmlUtils.checkNotNullMessage(bundleCase, "request.bundleCase");
                throw new BadTypeException(bundleCase);
            }
        }
        // Reached only after one branch has set its bundle, because the default branch throws
        // before this point.
        ApiObjects.Response checkResponse = response.build();
        XmlUtils.checkNotNullMessage(checkResponse, "response.build()");
        return checkResponse;
    }

}
