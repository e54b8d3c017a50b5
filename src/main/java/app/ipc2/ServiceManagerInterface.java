/*
 * Many calls name the clone user by an explicit userId and pick out activities, services and
 * pending records by IBinder tokens, the same keys ServiceRouter and the pending registries use.
 */
package app.ipc2;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.lansavel.cloner.androidstub.pclable.AppTaskInfo;
import com.lansavel.cloner.androidstub.pclable.BadgerInfo;
import com.lansavel.cloner.androidstub.pclable.DualParceledListSlice;
import com.lansavel.cloner.androidstub.pclable.PendingResultData;

import java.util.List;

import app.pending.PendingRecord;

/**
 * The engine's service side: clone processes, activities, services, broadcasts and
 * PendingIntents of the virtual space.
 */
public interface ServiceManagerInterface {

    /**
     * PendingRegistry keeps unfinished deliveries keyed by the token of this same
     * PendingResultData type.
     */
    void finishReceiver(PendingResultData pendingResultData);

    void sendBadgerChange(BadgerInfo badgerInfo);

    void setServiceForeground(ComponentName componentName, IBinder token, int id, Notification notification, boolean removeNotification, int userId);

    boolean hasConnection(int userId, IBinder token);

    /**
     * ApplicationHook calls this when a clone activity is destroyed, with the activity token and
     * the process's user id.
     */
    void releaseBinding(int userId, IBinder token);

    IBinder peekService(Intent service, String resolvedType, int userId);

    boolean isServiceRecord(IBinder token);

    ComponentName getComponentForToken(int userId, IBinder token);

    List<String> getProcessPackages(int pid);

    /**
     * Unlike getComponentForToken, ServiceRouter's method of this name returns the component that
     * started the activity, or null.
     */
    ComponentName getComponentForActivity(int userId, IBinder token);

    void killProcessByName(String processName, int uid);

    void startPluginProcess(String pkgName, String processName, int userId);

    String getProcessNameByPid(int pid);

    void publishService(IBinder token, Intent intent, IBinder service, int userId);

    ComponentName startService(IBinder caller, Intent service, String resolvedType, int userId);

    /**
     * The user id comes last here, while ServiceRouter.startActivity takes it first; there -1
     * means no process slot.
     */
    int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int userId);

    void killAllProcesses();

    void killProcessesForPackage(String packageName, int userId);

    void serviceDoneExecuting(IBinder token, int type, int startId, int res, int userId);

    String getProcessPackage(int pid);

    PendingRecord getPendingRecord(IBinder binder);

    boolean stopServiceToken(ComponentName componentName, IBinder token, int startId, int userId);

    int getProcessUid(int pid);

    int getFreeStubCount();

    boolean hasProcess(int pid);

    int startProcessAndGetPid(String packageName, String processName, int userId);

    boolean unbindService(IServiceConnection connection, int userId);

    boolean isPackageRunning(String packageName, int userId);

    void removePendingIntent(IBinder binder);

    boolean isPluginProcess(String processName);

    int stopService(IBinder token, Intent service, String resolvedType, int userId);

    IBinder getContentProvider(int userId, ProviderInfo providerInfo);

    DualParceledListSlice<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int userId);

    int getMaxProcessCount();

    String getPendingPackage(IBinder binder);

    /**
     * Intents come as lists where PendingIntentRegistry.getOrCreate takes arrays; there
     * FLAG_NO_CREATE, FLAG_CANCEL_CURRENT and FLAG_UPDATE_CURRENT choose between reuse,
     * replacement and no creation and take no part in matching.
     */
    PendingIntent getRedirectedPendingIntent(int type, String pkgName, String featureId, int callingUid, int userId, IBinder token, String resultWho, int requestCode, List<Intent> intents, List<String> resolvedTypes, int flags, Bundle options);

    int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options, int userId);

    String getProcessNameForToken(int userId, IBinder token);

    String getPackageForToken(int userId, IBinder token);

    void onSystemReady();

    /**
     * ServiceRouter's getTaskInfo gives null when no record has the task id.
     */
    AppTaskInfo getTaskInfo(int taskId);

    void onUserUnlocked();

    /**
     * Same pair that PendingIntentRegistry.register keys by binder; there a repeated binder only
     * gets its package name replaced.
     */
    void registerPendingRecord(IBinder binder, String packageName);

    int bindService(IBinder caller, IBinder token, Intent service, String resolvedType, IServiceConnection connection, int flags, int userId);

    void releasePendingIntent(IBinder binder);

    void setIntentRedeliver(IBinder token, Intent intent, boolean redeliver, int userId);

    void logIntentArray(Intent[] intents);

    void markProcessReady();

    /**
     * ApplicationHook sends these from a created clone activity, with null affinity and launch
     * mode 0 when its ActivityInfo cannot be resolved.
     */
    void notifyActivityCreated(ComponentName component, ComponentName caller, IBinder token, Intent intent, String affinity, int taskId, int launchMode, int flags);

    void onRecordBound(IBinder token, Intent intent, String resolvedType, IBinder binder, String resultWho, int requestCode, int flags, int userId, Bundle options);
}
