/*
 * Listeners that ApplicationHook calls through its dispatch, only for activities HostContext
 * counts as clone activities.
 */
package app.cloner.plugin.hook.proxy.callback;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/**
 * Told of the life of clone activities.
 */
public interface LifecycleCallbacks {
    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    /**
     * Called from ApplicationHook's onActivityPaused, after onActivityPaused, when the activity is
     * finishing.
     */
    void onActivityFinished(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivitySaveState(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityPaused(Activity activity);

    void onAppCreated(Application application);

    void onAppTerminated(Application application);

    void onNewIntent(Intent intent);
}
