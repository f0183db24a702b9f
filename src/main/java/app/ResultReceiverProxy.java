/*
 * Marshals IResultReceiver.send calls into a parcel and sends them over the held binder as a
 * one-way call, so the caller never waits for the receiver.
 */
package app;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote side of IResultReceiver: send is written into a one-way transaction 1 on the binder that
 * ResultReceiverStub.handleTransaction reads back.
 */
public final class ResultReceiverProxy implements IResultReceiver {
    /**
     * Must be set before send is called; asBinder returns it as it is and send dereferences it.
     */
    public IBinder remote;

    public ResultReceiverProxy() {
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void send(int resultCode, Bundle resultData) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
            data.writeInt(resultCode);
            // The marker int tells the stub whether a Bundle follows.
            if (resultData != null) {
                data.writeInt(1);
                resultData.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            // No reply parcel is passed because the call is one-way; the finally block recycles
            // the parcel even if transact throws.
            this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
