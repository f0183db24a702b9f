/*
 * Receives device visibility info, with error reporting inherited from IPgErrorCallback.
 */
package de.valtalor.sdk.scanner;

import de.valtalor.sdk.IPgErrorCallback;

public interface IPgDeviceVisibilityCallback extends IPgErrorCallback {

    void onDeviceVisibilityInfoObtained(DeviceVisibilityInfo deviceVisibilityInfo);

}
