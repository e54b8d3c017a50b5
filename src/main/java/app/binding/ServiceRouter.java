/*
 * Tracks clone activities as ActivityRecord objects and launches them through placeholder
 * activities of the host package. startActivity gets a process slot, wraps the real intent into
 * that slot's placeholder intent and adds an uncreated record before the launch.
 * notifyActivityCreated later claims that record and stores the activity's real token, task and
 * launch data. Queries then find records by user id and token, always under the router's monitor.
 */
package app.binding;

import android.R;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.lansavel.cloner.androidstub.pclable.AppTaskInfo;
import com.lansavel.cloner.plugin.placeholder.PluginPlaceHolderActivity;
import com.lansavel.cloner.plugin.placeholder.PluginPlaceHolderDialogActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.virtual.runtime.base.component.ComponentUtils;
import dual.engine.core.launch.request.PendingLaunchRequest;
import ipc.plugin.host.HostContext;

/**
 * Starts clone activities in their process slots and keeps a record of each, found by its token.
 */
public class ServiceRouter {

    /**
     * Passed to StyleCache.loadStyle, so index 0 of the typed array holds windowIsFloating, which
     * isFloating reads.
     */
    private static final int[] FLOATING_ATTRS = {R.attr.windowIsFloating};

    public final PluginServiceManager manager;
    /**
     * Insertion order matters: getTaskInfo takes a task's first and last record from it.
     */
    public final List<ActivityRecord> records = new ArrayList<>();

    public ServiceRouter(PluginServiceManager manager) {
        this.manager = manager;
    }

    /**
     * One clone activity: a record is its own token until the activity reports the one Android
     * gave it.
     */
    public static class ActivityRecord extends Binder {
        public final int userId;
        public final ComponentName component;
        public ComponentName caller;
        public Intent intent;
        public final AppRecord process;
        public IBinder token = this;
        public boolean created;
        public String affinity;
        /**
         * Stays -1 until notifyActivityCreated, so getTaskInfo(-1) matches every record not yet
         * created.
         */
        public int taskId = -1;
        public int launchMode;
        public int flags;

        ActivityRecord(int userId, ComponentName component, Intent intent, AppRecord process) {
            this.userId = userId;
            this.component = component;
            this.intent = intent;
            this.process = process;
        }
    }

    /**
     * Tokens are compared by identity, not equals; the first match in list order wins.
     */
    public synchronized ActivityRecord findRecordByToken(int userId, IBinder token) {
        for (ActivityRecord record : records) {
            if (record.userId == userId && record.token == token) {
                return record;
            }
        }
        return null;
    }

    public synchronized void removeProcess(AppRecord process) {
        Iterator<ActivityRecord> iterator = records.iterator();
        while (iterator.hasNext()) {
            // Matches the AppRecord object itself; the iterator's remove avoids a
            // ConcurrentModificationException during the walk.
            if (iterator.next().process == process) {
                iterator.remove();
            }
        }
    }

    public synchronized void releaseRecord(int userId, IBinder token) {
        // With no match this calls remove(null), which changes nothing since only non-null records
        // are added.
        records.remove(findRecordByToken(userId, token));
    }

    public ComponentName getComponentForToken(int userId, IBinder token) {
        ActivityRecord record = findRecordByToken(userId, token);
        return record != null ? record.component : null;
    }

    /**
     * The activity that started the one with this token.
     */
    public ComponentName getComponentForActivity(int userId, IBinder token) {
        ActivityRecord record = findRecordByToken(userId, token);
        return record != null ? record.caller : null;
    }

    public String getProcessNameForToken(int userId, IBinder token) {
        ActivityRecord record = findRecordByToken(userId, token);
        return record != null ? record.process.processName : null;
    }

    public String getPackageForToken(int userId, IBinder token) {
        ActivityRecord record = findRecordByToken(userId, token);
        return record != null ? record.component.getPackageName() : null;
    }

    /**
     * Example: records added for task 5 as A, B, C give A's intent and component as base and C's
     * component as top.
     */
    public synchronized AppTaskInfo getTaskInfo(int taskId) {
        ActivityRecord base = null;
        ActivityRecord top = null;
        for (ActivityRecord record : records) {
            if (record.taskId == taskId) {
                if (base == null) {
                    base = record;
                }
                top = record;
            }
        }
        return base == null ? null : new AppTaskInfo(taskId, base.intent, base.component, top.component);
    }

    /**
     * Takes the token and task of an activity that has been created: the record of its start, or
     * a new one.
     */
    public synchronized void notifyActivityCreated(AppRecord process, ComponentName component, ComponentName caller, IBinder token,
                                                   Intent intent, String affinity, int taskId, int launchMode, int flags) {
        ActivityRecord record = findRecordByToken(process.userId, token);
        // Falls back to the earliest uncreated record of the same user and component, so two
        // pending starts of one component are claimed in start order, whichever activity comes up
        // first.
        if (record == null) {
            for (ActivityRecord started : records) {
                if (!started.created && started.userId == process.userId && started.component.equals(component)) {
                    record = started;
                    break;
                }
            }
        }
        if (record == null) {
            record = new ActivityRecord(process.userId, component, intent, process);
            records.add(record);
        }
        record.created = true;
        record.token = token;
        record.caller = caller;
        record.intent = intent;
        record.affinity = affinity;
        record.taskId = taskId;
        record.launchMode = launchMode;
        record.flags = flags;
    }

    /**
     * Starts the clone's process if needed, then the stub activity of its slot, which starts the
     * real intent there. -1 when no process slot can be had.
     */
    public int startActivity(int userId, Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode) {
        AppRecord process = manager.startProcessIfNeeded(ComponentUtils.getProcessName(info), userId, info.packageName);
        if (process == null) {
            return -1;
        }
        Context context = HostContext.getInstance().getContext();
        // Example: slot 0 picks DialogSlot0 of the dialog placeholder for a floating theme, else
        // ActivitySlot1, since activity slots count from 1.
        String stub = isFloating(info)
                ? PluginPlaceHolderDialogActivity.class.getName() + "$DialogSlot" + process.slot
                : PluginPlaceHolderActivity.class.getName() + "$ActivitySlot" + (process.slot + 1);
        Intent stubIntent = new Intent();
        stubIntent.setClassName(context.getPackageName(), stub);
        // The launch goes through the host context, and Android needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity from a context that is not an activity.
        stubIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingLaunchRequest.write(stubIntent, intent, info, userId);
        ActivityRecord record = new ActivityRecord(userId, ComponentUtils.getComponentName(info), intent, process);
        // The caller is only known when resultTo is the token of a record in this router.
        ActivityRecord from = resultTo == null ? null : findRecordByToken(userId, resultTo);
        record.caller = from != null ? from.component : null;
        // Only the add holds the monitor; the record is listed before the launch so
        // notifyActivityCreated can claim it.
        synchronized (this) {
            records.add(record);
        }
        context.startActivity(stubIntent, options);
        return 0;
    }

    public int startActivities(int userId, Intent[] intents, ActivityInfo[] infos, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        // Each intent gets the same resultTo and options, no resultWho and request code -1; the
        // first failure stops the loop, leaving earlier starts and their records in place.
        for (int i = 0; i < intents.length; i++) {
            if (startActivity(userId, intents[i], infos[i], resultTo, options, null, -1) < 0) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Whether the activity's theme floats, as dialogs do; read in the clone's own resources.
     */
    private static boolean isFloating(ActivityInfo info) {
        // With no StyleCache instance or no loaded style the activity counts as not floating.
        StyleCache cache = StyleCache.getInstance();
        StyleCache.CachedStyle style = cache == null ? null : cache.loadStyle(info.packageName, info.getThemeResource(), FLOATING_ATTRS);
        return style != null && style.typedArray.getBoolean(0, false);
    }
}
