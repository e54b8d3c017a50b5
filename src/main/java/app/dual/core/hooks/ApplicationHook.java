/*
 * Turns each Android lifecycle event into calls on the LifecycleCallbacks listed in HostContext,
 * through dispatch, which does nothing for the host's own activities. Creation and destruction
 * also feed the engine: on creation the activity gets its title and task entry and
 * PluginServiceManager gets its component, caller, token, task and launch data. On destruction the
 * manager is given the same token with the process's user id to release.
 */
package app.dual.core.hooks;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.lansavel.appcloner.DualApp;
import com.lansavel.cloner.androidstub.pclable.DualUserHandle;

import app.binding.PluginServiceManager;
import app.cloner.plugin.hook.proxy.callback.LifecycleCallbacks;
import app.dual.core.helpers.ActivityHelper;
import ipc.plugin.host.HostContext;

/**
 * Watches the activities of the application: those of clones get the hooks that the app
 * registered with HostContext, and the engine learns their tokens. The host's own activities
 * are left alone.
 */
public class ApplicationHook implements Application.ActivityLifecycleCallbacks {

    public final Application application;

    public ApplicationHook(DualApp application) {
        this.application = application;
    }

    /**
     * Wraps one callback method so the clone check and the loop over listeners live in dispatch
     * only.
     */
    private interface Event {
        void send(LifecycleCallbacks callbacks);
    }

    /**
     * Returns true only for clone activities; onActivityCreated and onActivityDestroyed do their
     * engine work only then. Listeners run in the collection's iteration order.
     */
    private static boolean dispatch(Activity activity, Event event) {
        HostContext host = HostContext.getInstance();
        if (!host.isPluginActivity(activity)) {
            return false;
        }
        for (LifecycleCallbacks callbacks : host.lifecycleCallbacks) {
            event.send(callbacks);
        }
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (dispatch(activity, new Event() {
            @Override
            public void send(LifecycleCallbacks callbacks) {
                callbacks.onActivityCreated(activity);
            }
        })) {
            // Runs after every listener has had onActivityCreated.
            ActivityHelper.apply(activity);
            PluginServiceManager manager = PluginServiceManager.getInstance();
            if (manager != null) {
                Intent intent = activity.getIntent();
                // Affinity and launch mode come from the clone's ActivityInfo; when it cannot be
                // resolved they are sent as null and 0, the value of standard launch mode.
                ActivityInfo info = HostContext.getInstance().resolveActivity(new Intent().setComponent(activity.getComponentName()), DualUserHandle.myUserId());
                // getCallingActivity is only set when the activity was started for a result, so
                // the caller is often null.
                manager.notifyActivityCreated(activity.getComponentName(), activity.getCallingActivity(), activity.getActivityToken(), intent,
                        info != null ? info.taskAffinity : null, activity.getTaskId(), info != null ? info.launchMode : 0,
                        intent != null ? intent.getFlags() : 0);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatch(activity, new Event() {
            @Override
            public void send(LifecycleCallbacks callbacks) {
                callbacks.onActivityStarted(activity);
            }
        });
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatch(activity, new Event() {
            @Override
            public void send(LifecycleCallbacks callbacks) {
                callbacks.onActivityResumed(activity);
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatch(activity, new Event() {
            @Override
            public void send(LifecycleCallbacks callbacks) {
                callbacks.onActivityPaused(activity);
            }
        });
        // A pause of a finishing activity gets two passes over the listeners: onActivityPaused
        // first, then onActivityFinished.
        if (activity.isFinishing()) {
            dispatch(activity, new Event() {
                @Override
                public void send(LifecycleCallbacks callbacks) {
                    callbacks.onActivityFinished(activity);
                }
            });
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatch(activity, new Event() {
            @Override
            public void send(LifecycleCallbacks callbacks) {
                callbacks.onActivityStopped(activity);
            }
        });
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatch(activity, new Event() {
            @Override
            public void send(LifecycleCallbacks callbacks) {
                callbacks.onActivitySaveState(activity);
            }
        });
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (dispatch(activity, new Event() {
            @Override
            public void send(LifecycleCallbacks callbacks) {
                callbacks.onActivityDestroyed(activity);
            }
        })) {
            PluginServiceManager manager = PluginServiceManager.getInstance();
            if (manager != null) {
                // Uses the same activity token that onActivityCreated reported, with this
                // process's user id, after every listener has seen onActivityDestroyed.
                manager.releaseBinding(DualUserHandle.myUserId(), activity.getActivityToken());
            }
        }
    }
}
