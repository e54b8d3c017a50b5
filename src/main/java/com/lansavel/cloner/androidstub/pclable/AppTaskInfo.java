package com.lansavel.cloner.androidstub.pclable;

import android.content.ComponentName;
import android.content.Intent;

/**
 * A task of clone activities: its first activity and intent, and the activity on top.
 */
public class AppTaskInfo {

    public final int taskId;
    public final Intent baseIntent;
    public final ComponentName baseActivity;
    public final ComponentName topActivity;

    public AppTaskInfo(int taskId, Intent baseIntent, ComponentName baseActivity, ComponentName topActivity) {
        this.taskId = taskId;
        this.baseIntent = baseIntent;
        this.baseActivity = baseActivity;
        this.topActivity = topActivity;
    }
}
