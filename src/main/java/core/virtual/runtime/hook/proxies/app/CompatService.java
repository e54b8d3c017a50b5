/*
 * Delivers a service connection to a client's IServiceConnection with the three-argument connected
 * call, passing the dead flag through unchanged.
 */
package core.virtual.runtime.hook.proxies.app;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

public class CompatService {

    /**
     * From API 26 IServiceConnection.connected carries whether the service died.
     */
    public static class CompatBinding {
        public static void notifyConnected(IServiceConnection connection, ComponentName name, IBinder service, boolean dead) throws RemoteException {
            connection.connected(name, service, dead);
        }
    }
}
