package dual.app.core.manager.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import app.binding.PluginServiceManager;
import ipc.plugin.host.HostContext;

/**
 * How the app and the stub components ask the engine to start a clone's activity or service.
 */
public class PluginManagerProxy {

    public static PluginManagerProxy instance;

    public static synchronized PluginManagerProxy getInstance() {
        if (instance == null) {
            instance = new PluginManagerProxy();
        }
        return instance;
    }

    /**
     * Starts the clone activity that the intent names, for that user; -1 when it is no clone's.
     */
    public int launchActivity(Intent intent, int userId) {
        ActivityInfo info = intent == null ? null : HostContext.getInstance().resolveActivity(intent, userId);
        if (info == null) {
            return -1;
        }
        return PluginServiceManager.getInstance().startActivity(intent, info, null, null, null, -1, userId);
    }

    public ComponentName startPluginService(IBinder caller, Intent service, String resolvedType, int userId) {
        return PluginServiceManager.getInstance().startService(caller, service, resolvedType, userId);
    }
}
