package core.virtual.runtime.base.component;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;

import app.binding.ProxyIntents;
import ipc.plugin.host.HostContext;

public class ComponentUtils {

    /**
     * The action of the host-only broadcast that carries a clone's broadcast to the engine.
     */
    public static final String ACTION_PROXY_BROADCAST = "com.lansavel.cloner.PROXY_BROADCAST";

    /**
     * The process the component runs in: its own, else its application's, else its package.
     */
    public static String getProcessName(ComponentInfo info) {
        if (info.processName != null) {
            return info.processName;
        }
        if (info.applicationInfo != null && info.applicationInfo.processName != null) {
            return info.applicationInfo.processName;
        }
        return info.packageName;
    }

    public static ComponentName getComponentName(ComponentInfo info) {
        return new ComponentName(info.packageName, info.name);
    }

    public static boolean isSameService(ServiceInfo first, ServiceInfo second) {
        return first != null && second != null && first.packageName.equals(second.packageName) && first.name.equals(second.name);
    }

    /**
     * Wraps a clone's broadcast into one that only the host receives; null without an intent or a
     * user.
     */
    public static Intent buildProxyIntent(Intent proxyIntent, int userId) {
        if (proxyIntent == null || userId < 0) {
            return null;
        }
        Intent intent = new Intent(ACTION_PROXY_BROADCAST);
        intent.setPackage(HostContext.getInstance().getPackageName());
        intent.putExtra(ProxyIntents.EXTRA_REAL_INTENT, proxyIntent);
        intent.putExtra(".dualplugin_|_component_", proxyIntent.getComponent());
        intent.putExtra(ProxyIntents.EXTRA_USER_ID, userId);
        return intent;
    }
}
