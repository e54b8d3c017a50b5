package dual.engine.core.plugin.runtime;

import android.app.ActivityThread;

import dual.engine.core.plugin.PluginInstance;

public class ProcessNames {

    /**
     * The clone process that this process hosts once the engine has bound it, else the OS
     * process name.
     */
    public static String getCurrent() {
        String clone = PluginInstance.getInstance().processName;
        return clone != null ? clone : ActivityThread.currentProcessName();
    }
}
