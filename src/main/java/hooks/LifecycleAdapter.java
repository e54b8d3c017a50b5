/*
 * No-op implementation of the plugin LifecycleCallbacks interface, covering activity events,
 * application creation and termination, and new intents. Every method body is empty, so a subclass
 * can override only the callbacks it needs and inherits silent handling of the rest.
 */
package hooks;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.cloner.plugin.hook.proxy.callback.LifecycleCallbacks;

public class LifecycleAdapter implements LifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityFinished(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveState(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onAppCreated(Application application) {

    }

    @Override
    public void onAppTerminated(Application application) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
