/*
 * Binder endpoint behind ResultReceiver2. Incoming transactions reach onTransact, which hands them
 * to handleTransaction. A result call is unmarshalled and passed through send to the owning
 * receiver's onReceiveResult, on whichever thread delivers the transaction.
 */
package app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ResultReceiverStub extends Binder implements IResultReceiver {
    /**
     * Compared with the presence int written before the Bundle; a value equal to this means no
     * Bundle follows.
     */
    public static final int FLAG_NONE = 0;
    
    public final ResultReceiver2 receiver;
    
    public ResultReceiverStub(ResultReceiver2 receiver) {
    	super();
    	this.receiver = receiver;
    	// Registering under this descriptor lets queryLocalInterface in ResultReceiver2's
    	// constructor return this object within one process.
    	this.attachInterface(this, "android.support.v4.os.IResultReceiver");
    }
    
    @Override
    public final IBinder asBinder() {
    	return this;
    }
    
    @Override
    public final void send(int resultCode, Bundle resultData) {
        this.receiver.onReceiveResult(resultCode, resultData);
    }
    
    public final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Expected layout is the descriptor, an int result code, an int presence flag, then
            // the Bundle only when the flag is non-zero; for example 5, 1, bundle gives send(5,
            // bundle), while 5, 0 gives send(5, null).
            case IBinder.FIRST_CALL_TRANSACTION:
                data.enforceInterface("android.support.v4.os.IResultReceiver");
                int resultCode = data.readInt();
                Bundle resultData = FLAG_NONE != data.readInt() ? Bundle.CREATOR.createFromParcel(data)
                        : null;
                this.send(resultCode, resultData);
                return true;
            // The platform's interface-descriptor query is answered with the descriptor.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
        }
        // Any other code falls to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

	@Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return handleTransaction(code, data, reply, flags);
    }
}
