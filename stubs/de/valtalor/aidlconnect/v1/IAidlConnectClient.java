/*
 * Stands in for the companion app's interface: the AIDL callback interface IAidlConnectClient
 * through which the wearable-scanner companion service calls the SDK, written as the Java that the
 * aidl tool generates from
 *
 *   package de.valtalor.aidlconnect.v1;
 *   interface IAidlConnectClient {
 *       byte[] executeClientCommand(in byte[] data);
 *   }
 *
 * The transaction code follows this method order; the real service's is not known.
 */
package de.valtalor.aidlconnect.v1;

public interface IAidlConnectClient extends android.os.IInterface
{
  /** Default implementation for IAidlConnectClient. */
  public static class Default implements de.valtalor.aidlconnect.v1.IAidlConnectClient
  {
    @Override public byte[] executeClientCommand(byte[] data) throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements de.valtalor.aidlconnect.v1.IAidlConnectClient
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an de.valtalor.aidlconnect.v1.IAidlConnectClient interface,
     * generating a proxy if needed.
     */
    public static de.valtalor.aidlconnect.v1.IAidlConnectClient asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof de.valtalor.aidlconnect.v1.IAidlConnectClient))) {
        return ((de.valtalor.aidlconnect.v1.IAidlConnectClient)iin);
      }
      return new de.valtalor.aidlconnect.v1.IAidlConnectClient.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
      }
      switch (code)
      {
        case TRANSACTION_executeClientCommand:
        {
          byte[] _arg0;
          _arg0 = data.createByteArray();
          byte[] _result = this.executeClientCommand(_arg0);
          reply.writeNoException();
          reply.writeByteArray(_result);
          break;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
      return true;
    }
    private static class Proxy implements de.valtalor.aidlconnect.v1.IAidlConnectClient
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public byte[] executeClientCommand(byte[] data) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        byte[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(data);
          boolean _status = mRemote.transact(Stub.TRANSACTION_executeClientCommand, _data, _reply, 0);
          _reply.readException();
          _result = _reply.createByteArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    static final int TRANSACTION_executeClientCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public static final java.lang.String DESCRIPTOR = "de.valtalor.aidlconnect.v1.IAidlConnectClient";
  public byte[] executeClientCommand(byte[] data) throws android.os.RemoteException;
}
