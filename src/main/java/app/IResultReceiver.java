/*
 * Declares the one call a result receiver accepts across a binder: a result code plus an optional
 * Bundle.
 */
package app;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of a result receiver, descriptor "android.support.v4.os.IResultReceiver".
 * ResultReceiverStub is the local side and ResultReceiverProxy the remote side.
 */
public interface IResultReceiver extends IInterface {
    void send(int resultCode, Bundle resultData) throws RemoteException;
}
