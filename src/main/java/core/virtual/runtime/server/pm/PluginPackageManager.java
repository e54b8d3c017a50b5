package core.virtual.runtime.server.pm;

import com.lansavel.cloner.androidstub.pm.PluginPackageLite;

public class PluginPackageManager {

    /**
     * The clone's saved state, or null when the package is not a clone.
     */
    public static PluginPackageLite getPackageLite(String packageName) {
        PluginStateManager state = PluginStateManager.getInstance();
        synchronized (state) {
            return state.packages.get(packageName);
        }
    }
}
