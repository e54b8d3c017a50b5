package binder.proxy;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A clone service's binder as its clients get it: it carries the service's component and hands
 * every call on to the service.
 */
public class ServiceProxy extends Binder {

    public final ComponentName component;
    public final IBinder service;

    public ServiceProxy(ComponentName component, IBinder service) {
        this.component = component;
        this.service = service;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return service != null ? service.queryLocalInterface(descriptor) : null;
    }

    @Override
    public String getInterfaceDescriptor() {
        try {
            return service != null ? service.getInterfaceDescriptor() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return service != null && service.transact(code, data, reply, flags);
    }
}
