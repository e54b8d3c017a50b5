/*
 * Static relays that cast the stub process's interface to PluginServices and forward one service
 * lifecycle step each, with the same arguments. The interface must be a PluginServices, such as a
 * non-null result of StubInterfaces.asInterface, or the cast fails. A RemoteException is not
 * caught here and goes to the caller.
 */
package core.virtual.runtime.base.ipc;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import core.virtual.runtime.base.ipc.StubInterfaces.PluginServices;

/**
 * Drives a clone service's life in its stub process; the token is the engine's ServiceRecord.
 */
public class ServiceScheduler {

    public static void scheduleCreateService(IInterface service, IBinder token, ServiceInfo info, int processState) throws RemoteException {
        ((PluginServices) service).scheduleCreateService(token, info, processState);
    }

    public static void scheduleStartService(IInterface service, IBinder token, boolean taskRemoved, int startId, int flags, Intent intent) throws RemoteException {
        ((PluginServices) service).scheduleStartService(token, taskRemoved, startId, flags, intent);
    }

    public static void scheduleBindService(IInterface service, IBinder token, Intent intent, boolean rebind, int processState) throws RemoteException {
        ((PluginServices) service).scheduleBindService(token, intent, rebind, processState);
    }

    public static void scheduleUnbindService(IInterface service, IBinder token, Intent intent) throws RemoteException {
        ((PluginServices) service).scheduleUnbindService(token, intent);
    }

    /**
     * Destroy carries only the token, so the token used to create the service must be kept and
     * passed here to reach the same service.
     */
    public static void scheduleDestroyService(IInterface service, IBinder token) throws RemoteException {
        ((PluginServices) service).scheduleDestroyService(token);
    }
}
