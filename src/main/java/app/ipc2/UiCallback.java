/*
 * Defines a Binder interface that carries one call, showMessage with a string and an int, between
 * processes. The receiving side subclasses the stub, whose onTransact checks the interface token,
 * reads the string and then the int, and dispatches to showMessage. On the calling side,
 * asInterface returns the local object when the binder is in the same process and otherwise a
 * proxy that writes the same token and arguments in the same order. When a transaction is not
 * handled, the proxy falls back to a registered default implementation.
 */
package app.ipc2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UiCallback extends android.os.IInterface {

    abstract class UiCallbackStub extends android.os.Binder implements UiCallback {

        /**
         * Both sides must use the same value: the proxy writes it as the interface token and
         * onTransact enforces it, so a mismatch makes the call fail.
         */
        public static final String DESCRIPTOR = "com.lansavel.cloner.mock.interfaces.IUiCallback";

        public static final int TRANSACTION_showMessage = 1;

        public UiCallbackStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so same-process callers skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static UiCallback asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof UiCallback))) {
                return ((UiCallback) iin);
            }
            return new UiCallbackProxy(binder);
        }

        public static UiCallback getDefaultImpl() {
            return UiCallbackProxy.defaultImpl;
        }

        public static boolean setDefaultImpl(UiCallback impl) {
            // Only the first non-null implementation is kept; later calls return false and leave
            // it unchanged.
            if (UiCallbackProxy.defaultImpl == null && impl != null) {
                UiCallbackProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case TRANSACTION_showMessage: {
                    data.enforceInterface(descriptor);
                    String _arg0 = data.readString();
                    // The read order must match the proxy's write order: the string first, then
                    // the int.
                    int _arg1 = data.readInt();
                    this.showMessage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class UiCallbackProxy implements UiCallback {

            public static UiCallback defaultImpl;
            public IBinder remote;

            public UiCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void showMessage(String msg, int duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    _data.writeInt(duration);
                    // Flags 0 makes this a two-way call that waits for the reply; a false status
                    // with a registered default sends the call to the default instead of reading
                    // the reply.
                    boolean _status = remote.transact(TRANSACTION_showMessage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().showMessage(msg, duration);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void showMessage(String msg, int duration) throws RemoteException;

    class UiCallbackDefaultImpl implements UiCallback {

        @Override
        public void showMessage(String msg, int duration) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
