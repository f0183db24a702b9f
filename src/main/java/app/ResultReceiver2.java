/*
 * Carries a result callback across processes as a Parcelable. Writing it to a parcel lazily wraps
 * this object in a ResultReceiverStub binder. Reading it back gives an IResultReceiver: the stub
 * itself within one process, or a ResultReceiverProxy around the binder otherwise. send forwards
 * to that remote, and for a stub the call ends in onReceiveResult.
 */
package app;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.media.ParcelableCreator;

public class ResultReceiver2 implements Parcelable {
    public static final Creator<ResultReceiver2> CREATOR = new ParcelableCreator(9);
    
    public IResultReceiver remote;
    
    /**
     * Empty hook; subclasses override it to get the results that arrive through the stub.
     */
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }
    
    /**
     * Does nothing while remote is null, as for a receiver that was never parcelled; a
     * RemoteException from a dead peer is dropped.
     */
    public final void send(int resultCode, Bundle resultData) {
        IResultReceiver remote = this.remote;
        if (remote != null) {
            try {
                remote.send(resultCode, resultData);
            } catch (RemoteException e) {
            }
        }
    }
    
    @Override
    public final int describeContents() {
        return 0;
    }
    
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The lock ensures that concurrent writes create one stub and both send the same binder.
        synchronized (this) {
            if (this.remote == null) {
                this.remote = new ResultReceiverStub(this);
            }
            dest.writeStrongBinder(this.remote.asBinder());
        }
    }

    public ResultReceiver2(Parcel source) {
    	IBinder binder = source.readStrongBinder();
        IResultReceiver iFace;
        if (binder == null) {
            iFace = null;
        } else {
            // The descriptor matches the one ResultReceiverStub attaches, so within one process
            // this returns the stub itself and no proxy is built.
            IInterface iInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            if (iInterface == null || !(iInterface instanceof IResultReceiver)) {
                ResultReceiverProxy localResultReceiverProxy = new ResultReceiverProxy();
                localResultReceiverProxy.remote = binder;
                iFace = localResultReceiverProxy;
            } else {
                iFace = (IResultReceiver) iInterface;
            }
        }
    	this.remote = iFace;
    }
}
