package core.virtual.runtime.base.ipc;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The plugin binder of a stub process: what the engine asks it to do with the clone's services.
 */
public class StubInterfaces {

    public static final String DESCRIPTOR = "com.lansavel.cloner.plugin.IPluginServices";

    public interface PluginServices extends IInterface {
        void scheduleCreateService(IBinder token, ServiceInfo info, int processState) throws RemoteException;

        void scheduleStartService(IBinder token, boolean taskRemoved, int startId, int flags, Intent intent) throws RemoteException;

        void scheduleBindService(IBinder token, Intent intent, boolean rebind, int processState) throws RemoteException;

        void scheduleUnbindService(IBinder token, Intent intent) throws RemoteException;

        void scheduleDestroyService(IBinder token) throws RemoteException;
    }

    /**
     * The plugin binder's interface, or null for a binder that is not one.
     */
    public static IInterface asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof PluginServices ? local : null;
    }
}
