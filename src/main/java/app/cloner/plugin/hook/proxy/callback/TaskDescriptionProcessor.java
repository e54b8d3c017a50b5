package app.cloner.plugin.hook.proxy.callback;

import android.app.ActivityManager;

/**
 * Changes how a clone activity's task shows in the recent tasks.
 */
public interface TaskDescriptionProcessor {
    ActivityManager.TaskDescription processTaskDescription(ActivityManager.TaskDescription description);
}
