package de.valtalor.sdk.protobuf;

/** Interface for notifying on connection changes.*/
public interface IAidlClientCallback {

    /**Called whenever a AIDL service is connected.*/
    void notifyOnServiceConnected();

    /**Called whenever a AIDL service is disconnected.*/
    void notifyOnServiceDisconnected();
}
