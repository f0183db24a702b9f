/*
 * Stands in for the companion app's interface: the AIDL interface IAidlConnectServer of the
 * wearable-scanner companion service, written as the Java that the aidl tool generates from
 *
 *   package de.valtalor.aidlconnect.v1;
 *   import de.valtalor.aidlconnect.v1.IAidlConnectClient;
 *   interface IAidlConnectServer {
 *       void registerCallback(IAidlConnectClient callback);
 *       void unregisterCallback(IAidlConnectClient callback);
 *       byte[] executeServerCommand(in byte[] data);
 *   }
 *
 * The transaction codes follow this method order; the real service's are not known.
 */
package de.valtalor.aidlconnect.v1;

public interface IAidlConnectServer extends android.os.IInterface
{
  /** Default implementation for IAidlConnectServer. */
  public static class Default implements de.valtalor.aidlconnect.v1.IAidlConnectServer
  {
    @Override public void registerCallback(de.valtalor.aidlconnect.v1.IAidlConnectClient callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterCallback(de.valtalor.aidlconnect.v1.IAidlConnectClient callback) throws android.os.RemoteException
    {
    }
    @Override public byte[] executeServerCommand(byte[] data) throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements de.valtalor.aidlconnect.v1.IAidlConnectServer
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an de.valtalor.aidlconnect.v1.IAidlConnectServer interface,
     * generating a proxy if needed.
     */
    public static de.valtalor.aidlconnect.v1.IAidlConnectServer asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof de.valtalor.aidlconnect.v1.IAidlConnectServer))) {
        return ((de.valtalor.aidlconnect.v1.IAidlConnectServer)iin);
      }
      return new de.valtalor.aidlconnect.v1.IAidlConnectServer.Stub.Proxy(obj);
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
        case TRANSACTION_registerCallback:
        {
          de.valtalor.aidlconnect.v1.IAidlConnectClient _arg0;
          _arg0 = de.valtalor.aidlconnect.v1.IAidlConnectClient.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_unregisterCallback:
        {
          de.valtalor.aidlconnect.v1.IAidlConnectClient _arg0;
          _arg0 = de.valtalor.aidlconnect.v1.IAidlConnectClient.Stub.asInterface(data.readStrongBinder());
          this.unregisterCallback(_arg0);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_executeServerCommand:
        {
          byte[] _arg0;
          _arg0 = data.createByteArray();
          byte[] _result = this.executeServerCommand(_arg0);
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
    private static class Proxy implements de.valtalor.aidlconnect.v1.IAidlConnectServer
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
      @Override public void registerCallback(de.valtalor.aidlconnect.v1.IAidlConnectClient callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(callback);
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterCallback(de.valtalor.aidlconnect.v1.IAidlConnectClient callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(callback);
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public byte[] executeServerCommand(byte[] data) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        byte[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(data);
          boolean _status = mRemote.transact(Stub.TRANSACTION_executeServerCommand, _data, _reply, 0);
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
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_executeServerCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
  }
  public static final java.lang.String DESCRIPTOR = "de.valtalor.aidlconnect.v1.IAidlConnectServer";
  public void registerCallback(de.valtalor.aidlconnect.v1.IAidlConnectClient callback) throws android.os.RemoteException;
  public void unregisterCallback(de.valtalor.aidlconnect.v1.IAidlConnectClient callback) throws android.os.RemoteException;
  public byte[] executeServerCommand(byte[] data) throws android.os.RemoteException;
}
