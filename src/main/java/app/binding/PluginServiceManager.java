/*
 * Runs plugin apps inside a fixed pool of host stub processes and acts as their activity manager:
 * it starts a process by calling the stub provider for a free slot, and it tracks each process in
 * two indexes, by pid and by (process name, uid). It drives each service through create, start,
 * bind, unbind and destroy by scheduling calls on the process's plugin interface, keeping one
 * ServiceRecord per user and service in serviceRecords. When a process binder dies, its entries in
 * both indexes and its service records are dropped together. Most public entry points lock the
 * manager itself, while the two process indexes and serviceRecords use their own locks. Activity
 * and task bookkeeping goes to ServiceRouter and pending intents to PendingIntentRegistry, and
 * install must run before getInstance returns anything but null.
 */
package app.binding;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.IServiceConnection;
import android.app.IStopUserCallback;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Log;

import com.lansavel.cloner.androidstub.pclable.AppTaskInfo;
import com.lansavel.cloner.androidstub.pclable.BadgerInfo;
import com.lansavel.cloner.androidstub.pclable.DualParceledListSlice;
import com.lansavel.cloner.androidstub.pclable.DualUserHandle;
import com.lansavel.cloner.androidstub.pclable.PendingResultData;
import com.lansavel.cloner.androidstub.pm.PluginPackageLite;
import com.lansavel.cloner.plugin.placeholder.PluginPlaceHolderPendingActivity;
import com.lansavel.cloner.plugin.placeholder.ProxyPendingReceiver;
import com.lansavel.cloner.plugin.placeholder.ProxyPendingService;

import app.support.text.util.StringUtils;
import common.util.Logger;
import app.pending.PendingRecord;
import core.virtual.runtime.base.collection.RecordArray;
import core.virtual.runtime.base.ipc.BundleUtils;
import core.virtual.runtime.base.ipc.ServiceScheduler;
import core.virtual.runtime.base.ipc.StubInterfaces;
import core.virtual.runtime.base.ipc.VersionUtils;
import core.virtual.runtime.base.component.ComponentUtils;
import core.virtual.runtime.server.pm.PackageRegistry;
import core.virtual.runtime.server.pm.PluginPackageManager;
import core.virtual.runtime.server.pm.PluginStateManager;
import ipc.plugin.host.HostContext;
import core.virtual.runtime.client.env.IntentUtils;
import core.virtual.runtime.client.call.NotificationHelper;
import core.virtual.runtime.client.call.ProviderCaller;
import core.virtual.runtime.client.stub.ProcessLimits;
import core.virtual.runtime.hook.proxies.app.CompatService;
import binder.proxy.ServiceProxy;
import caller.identity.CallerIdentity;
import ipc.plugin.PluginNail;
import app.ipc2.ServiceManagerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class PluginServiceManager implements ServiceManagerInterface {
    public static final boolean DEBUG = false;
    public static final String logTag;
    /**
     * Process records keyed by pid. attachProcess writes them and cleanupProcess removes them,
     * both while holding the processMap lock, so this array and processMap change together.
     */
    public final RecordArray<AppRecord> processes = new RecordArray<>();
    /**
     * Holds the single manager. Only setup sets it, and only after the host package check passes.
     */
    public static final AtomicReference<PluginServiceManager> sInstance = new AtomicReference<>();
    public final ServiceRouter mServiceRouter = new ServiceRouter(this);
    /**
     * One record per created service and user. Every read and write takes this set's own lock,
     * because the manager lock is not held on every path, such as cleanup after a death.
     */
    public final Set<ServiceRecord> serviceRecords = new HashSet<>();
    /**
     * The same AppRecords as processes, keyed by process name and uid. startProcessIfNeeded uses
     * it to reuse a live process.
     */
    public final SparseArrayMap<AppRecord> processMap = new SparseArrayMap<>();
    public final PendingIntentRegistry intentRegistry = new PendingIntentRegistry();
    public ActivityManager activityManager;
    public NotificationManager notificationManager;

    /**
     * Builds the manager and registers it. If setup throws, nothing is stored and getInstance
     * keeps returning null.
     */
    public static void install(Context context) {
        new PluginServiceManager().setup(context);
    }

    static {
        logTag = Logger.tagOf(PluginServiceManager.class);
    }

    /**
     * Both system services come from the host context, so HostContext must be ready before this
     * constructor runs.
     */
    public PluginServiceManager() {
        activityManager = (ActivityManager) HostContext.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        notificationManager = (NotificationManager) HostContext.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static PluginServiceManager getInstance() {
        return sInstance.get();
    }

    /**
     * Undoes attachProcess for a dead process. It first removes the record from both indexes under
     * one lock, then drops the process's service records and router state, and last opens
     * record.ready, the same signal markProcessReady opens.
     */
    private void cleanupProcess(AppRecord record) {
        synchronized (processMap) {
            processMap.remove(record.processName, record.uid);
            processes.remove(record.pid);
        }
        // This runs after the index removal and matches service records by record.pid, so the pid
        // must still be the one set at attach time.
        removeProcessRecords(record);
        record.ready.open();
    }

    /**
     * Checks the reply from a newly started stub before accepting it. The binder must yield a
     * PluginNail, the nail must yield a plugin interface, and its token must be an AppRecord. If
     * any step fails, the pid is killed and nothing is indexed. Only when all pass is a death link
     * set up and the record indexed.
     */
    private void attachProcess(final int pid, final IBinder binder) {
        final PluginNail nail = PluginNail.PluginNailStub.asInterface(binder);
        if (nail == null) {
            Process.killProcess(pid);
            return;
        }
        IInterface service = null;
        try {
            // A RemoteException here leaves service null, which the next check turns into a kill.
            service = StubInterfaces.asInterface(nail.getPluginBinder());
        } catch (RemoteException e) {
        }
        if (service == null) {
            Process.killProcess(pid);
            return;
        }
        AppRecord record = null;
        try {
            IBinder token = nail.getToken();
            // When a local Binder object travels through IPC and comes back into its own process,
            // it is returned as the same object. So this test passes only for the AppRecord that
            // startNewProcess put in the request bundle.
            if (token instanceof AppRecord) {
                record = (AppRecord) token;
            }
        } catch (RemoteException e) {
        }
        if (record == null) {
            Process.killProcess(pid);
            return;
        }
        try {
            final AppRecord target = record;
            // The recipient captures the record as it was at attach time, so a later death removes
            // exactly this pid and process-name entry.
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    // Unlinking first means the recipient cannot fire again for this binder before
                    // cleanup runs.
                    binder.unlinkToDeath(this, 0);
                    handleProcessDeath(PluginServiceManager.this, target);
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The fields are filled before the record enters either index, so a lookup never sees an
        // indexed record without a nail, service or pid.
        record.nail = nail;
        record.service = service;
        record.pid = pid;
        // Both indexes are written under the processMap lock, the same lock cleanupProcess takes
        // to remove them.
        synchronized (processMap) {
            processMap.put(record.processName, record.uid, record);
            processes.put(record.pid, record);
        }
    }

    private void addServiceRecord(ServiceRecord serviceRecord) {
        synchronized (serviceRecords) {
            serviceRecords.add(serviceRecord);
        }
    }

    /**
     * deliverStart selects whether a start command is delivered. Binding passes false so that it
     * only creates the service. The service is created at most once per user and service, and each
     * start raises startId by one.
     */
    private ComponentName startServiceCommon(Intent intent, boolean deliverStart, int userId) {
        ServiceInfo serviceInfo = resolveServiceInfo(intent, userId);
        if (serviceInfo == null) {
            return null;
        }
        Logger.debug(logTag, StringUtils.newBuilder("startServiceCommon:packageName=").append(serviceInfo.packageName).append("; processName=").append(serviceInfo.processName).append("; accountName=").append(serviceInfo.name).toString());
        // The process name comes from the service info, and a missing or dead process for it is
        // started first. A null result means no slot or no package, and nothing is scheduled.
        AppRecord processRecord = startProcessIfNeeded(ComponentUtils.getProcessName(serviceInfo), userId, serviceInfo.packageName);
        if (processRecord == null) {
            Logger.error(logTag, StringUtils.newBuilder("Unable to start new Process for : ").append(ComponentUtils.getComponentName(serviceInfo)).toString());
            return null;
        }
        IInterface service = processRecord.service;
        // An existing record for this user and service is reused, so a second start sends only
        // another start command and no second create.
        ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
        if (serviceRecord == null) {
            serviceRecord = new ServiceRecord();
            // startId 0 marks a created but not started service. getRunningServices reports
            // started as startId > 0, and unbindService destroys only while startId <= 0.
            serviceRecord.startId = 0;
            serviceRecord.startTime = SystemClock.elapsedRealtime();
            serviceRecord.process = processRecord;
            serviceRecord.serviceInfo = serviceInfo;
            try {
                // The create is scheduled before the record is added. If scheduling throws, the
                // exception is only printed, and the record is still added and treated as created.
                ServiceScheduler.scheduleCreateService(service, serviceRecord, serviceInfo, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            addServiceRecord(serviceRecord);
        }
        // Set on every call, creates and bind-only calls included. getRunningServices reports it
        // as lastActivityTime.
        serviceRecord.restartTime = SystemClock.uptimeMillis();
        if (deliverStart) {
            // Raised before delivery, so the first start sends startId 1 and the third sends 3.
            // stopServiceToken compares against this latest value.
            serviceRecord.startId++;
            // True only when application info is present and its targetSdkVersion is below 5
            // (ECLAIR). For example, target 4 gives true, and a null applicationInfo gives false.
            boolean isBeforeEclair = serviceInfo.applicationInfo != null && serviceInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.ECLAIR;
            try {
                ServiceScheduler.scheduleStartService(service, serviceRecord, isBeforeEclair, serviceRecord.startId, 0, intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The component is returned even if scheduling the create or the start threw, because
        // those failures are only printed.
        return ComponentUtils.getComponentName(serviceInfo);
    }

    /**
     * NotificationHelper maps the plugin's id and package, for this user, to the host-side id and
     * tag. Computing them the same way as postServiceNotification makes the cancel hit the entry
     * that was posted.
     */
    private void cancelServiceNotification(int userId, int id, String packageName) {
        int notificationId = NotificationHelper.getInstance().getNotificationId(id, packageName, null, userId);
        notificationManager.cancel(NotificationHelper.getInstance().getNotificationTag(notificationId, packageName, null, userId), notificationId);
    }

    private void postServiceNotification(int userId, int id, String packageName, Notification notification) {
        int notificationId = NotificationHelper.getInstance().getNotificationId(id, packageName, null, userId);
        String tag = NotificationHelper.getInstance().getNotificationTag(notificationId, packageName, null, userId);
        // The mapping is recorded with NotificationHelper before posting. Any failure from notify
        // is caught and printed, so the foreground call does not throw for it.
        NotificationHelper.getInstance().addNotification(notificationId, tag, packageName, userId);
        try {
            notificationManager.notify(tag, notificationId, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The service binder is wrapped in a ServiceProxy carrying the component before it reaches the
     * client. From API 26 the call goes through CompatBinding, which also carries the dead flag.
     */
    private void notifyServiceConnected(IServiceConnection connection, ComponentName componentName, ServiceRecord.ConnectionEntry entry, boolean dead) {
        try {
            ServiceProxy serviceProxy = new ServiceProxy(componentName, entry.binder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CompatService.CompatBinding.notifyConnected(connection, componentName, serviceProxy, dead);
            } else {
                connection.connected(componentName, serviceProxy, dead);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear scan that returns the first match. A record whose process is null matches any user
     * id. Otherwise the process's user must equal userId.
     */
    private ServiceRecord findServiceRecord(int userId, ServiceInfo serviceInfo) {
        synchronized (serviceRecords) {
            for (ServiceRecord serviceRecord : serviceRecords) {
                if (serviceRecord.process == null || serviceRecord.process.userId == userId) {
                    if (ComponentUtils.isSameService(serviceInfo, serviceRecord.serviceInfo)) {
                        return serviceRecord;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns the first record holding the connection, in the HashSet's unspecified order. The
     * result is null if no record holds it.
     */
    private ServiceRecord findRecordByConnection(IServiceConnection connection) {
        synchronized (serviceRecords) {
            for (ServiceRecord serviceRecord : serviceRecords) {
                if (serviceRecord.hasConnection(connection)) {
                    return serviceRecord;
                }
            }
            return null;
        }
    }

    /**
     * Tears a service down in a set order. Each bound client is told the service died, with a null
     * binder and dead=true. Then one unbind is scheduled per connection entry, then the destroy,
     * and only then is the record removed, so later lookups no longer find it.
     */
    private void stopServiceRecord(ServiceRecord serviceRecord, ComponentName componentName) {
        for (ServiceRecord.ConnectionEntry entry : serviceRecord.connections) {
            for (IServiceConnection connection : entry.connections) {
                try {
                    // Tell every bound client that the service is gone
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CompatService.CompatBinding.notifyConnected(connection, componentName, null, true);
                    } else {
                        connection.connected(componentName, null, true);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            try {
                // One unbind per entry, which is one per distinct bind intent, whatever the number
                // of clients on that entry.
                ServiceScheduler.scheduleUnbindService(serviceRecord.process.service, serviceRecord, entry.intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        try {
            ServiceScheduler.scheduleDestroyService(serviceRecord.process.service, serviceRecord);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        synchronized (serviceRecords) {
            serviceRecords.remove(serviceRecord);
        }
    }

    /**
     * Drops every service record whose process has this record's pid, then clears the router's
     * state for the process, all while holding the serviceRecords lock.
     */
    private void removeProcessRecords(AppRecord record) {
        synchronized (serviceRecords) {
            Iterator<ServiceRecord> iterator = serviceRecords.iterator();
            while (iterator.hasNext()) {
                ServiceRecord serviceRecord = iterator.next();
                // A record with a null process is kept, because it cannot be tied to any pid.
                if (serviceRecord.process != null && serviceRecord.process.pid == record.pid) {
                    iterator.remove();
                }
            }
            mServiceRouter.removeProcess(record);
        }
    }

    /**
     * Returns the lowest slot in [0, MAX_PROCESSES) that no record's slot field equals, or -1 when
     * all are taken. Example: if records hold 0 and 2, this returns 1.
     */
    private int findFreeStubSlot() {
        for (int slot = 0; slot < ProcessLimits.MAX_PROCESSES; slot++) {
            int size = processes.size();
            boolean taken = false;
            // Scans the records from last to first, stopping at the first one whose slot equals
            // the candidate. That gives up to MAX_PROCESSES times the record count comparisons.
            while (true) {
                int index = size - 1;
                if (size <= 0) {
                    break;
                } else if (processes.valueAt(index).slot == slot) {
                    taken = true;
                    break;
                } else {
                    size = index;
                }
            }
            if (!taken) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Static entry point that the death recipient in attachProcess calls.
     */
    public static void handleProcessDeath(PluginServiceManager manager, AppRecord record) {
        manager.cleanupProcess(record);
    }

    /**
     * Returns null for a null intent or an unresolved one. Callers treat null as nothing to do:
     * startServiceCommon returns null, and stopService and bindService return 0.
     */
    public static ServiceInfo resolveServiceInfo(Intent intent, int userId) {
        Logger.debug(logTag, "resolveServiceInfo ", "service:", intent, "userId:", userId);
        if (intent != null) {
            ServiceInfo serviceInfo = HostContext.getInstance().resolveService(intent, userId);
            if (serviceInfo != null) {
                return serviceInfo;
            }
        }
        return null;
    }

    /**
     * Builds ACTION_PACKAGE_FIRST_LAUNCH with a package: data Uri, limited to the plugin's own
     * package. It carries the plugin's uid for this user and the user id, and goes through
     * broadcastIntent with no user handle.
     */
    private void sendFirstLaunchBroadcast(PluginPackageLite pluginPackageLite, int userId) {
        Intent centerIntent = new Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH, Uri.fromParts("package", pluginPackageLite.packageName, null));
        centerIntent.setPackage(pluginPackageLite.packageName);
        centerIntent.putExtra(Intent.EXTRA_UID, DualUserHandle.getUid(userId, pluginPackageLite.appId));
        centerIntent.putExtra("android.intent.extra.user_handle", userId);
        broadcastIntent(centerIntent, null);
    }

    @Override
    public void finishReceiver(PendingResultData pendingResultData) {
        // Completion of an ordered broadcast is passed to PendingRegistry, which launchInProcess
        // primed through prepareLaunch.
        PendingRegistry.getInstance().finish(pendingResultData);
    }

    /**
     * Returns a live process for the name and package. It may free slots, send the first-launch
     * broadcast once per user, reuse a live indexed process, or start a new one in the lowest free
     * slot. It returns null when the package is unknown, no slot is free, or the stub provider
     * does not reply.
     */
    public AppRecord startProcessIfNeeded(String processName, int userId, String packageName) {
        Logger.debug(logTag, "startProcessIfNeedLocked, processName:", processName, ", userId", userId, ", packageName:", packageName);
        // Free up the stub processes when few are left
        if (getInstance().getFreeStubCount() < 3) {
            killAllProcesses();
        }
        PluginPackageLite packageLite = PluginPackageManager.getPackageLite(packageName);
        ApplicationInfo info = PackageRegistry.getInstance().getApplicationInfo(packageName, 0, userId);
        // Both the lightweight package entry and the per-user ApplicationInfo are needed: the
        // first for the app id and launch state, the second for starting the process.
        if (packageLite == null || info == null) {
            Logger.debug("getApplicationInfo: retun null, packageName: ", packageName);
            return null;
        }
        // The launched flag is set per user and saved through PluginStateManager, so the
        // first-launch broadcast goes out once per user, not once per process start.
        if (!packageLite.isLaunched(userId)) {
            sendFirstLaunchBroadcast(packageLite, userId);
            packageLite.setLaunched(userId, true);
            PluginStateManager.getInstance().save();
        }
        // The uid combines the user id with the plugin's app id. It is the second key of
        // processMap, so one process name can have a separate record for each user.
        int uid = DualUserHandle.getUid(userId, packageLite.appId);
        AppRecord appRecord = processMap.get(processName, uid);
        // An indexed record is reused only while its nail binder is alive. Otherwise a new process
        // is started in a fresh slot.
        if (appRecord != null && appRecord.nail.asBinder().isBinderAlive()) {
            Log.d(logTag, "use old app: packageName:" + packageName);
            return appRecord;
        }
        int slot = findFreeStubSlot();
        if (slot == -1) {
            Logger.info(logTag, StringUtils.newBuilder("queryFreeStubProcessLocked, return -1, pkg:").append(info.packageName).toString());
            return null;
        }
        AppRecord record = startNewProcess(uid, slot, info, processName);
        if (record == null) {
            return null;
        }
        // The packages set is what killProcessesForPackage and getProcessPackages read, so a
        // package must be added here for a new process to count as running it.
        record.packages.add(info.packageName);
        return record;
    }

    /**
     * When componentName is given, it must equal the receiver's own component, or the method
     * returns false without delivering. When it passes, the action is replaced with
     * IntentUtils.resolveAction's result whenever that result is non-null. The method then returns
     * true whether or not a target process was found.
     */
    private boolean dispatchIntent(int uid, ActivityInfo activityInfo, ComponentName componentName, Intent intent, PendingResultData resultData) {
        if (!(componentName == null || ComponentUtils.getComponentName(activityInfo).equals(componentName))) {
            return false;
        }
        String action = IntentUtils.resolveAction(intent.getAction());
        if (action != null) {
            intent.setAction(action);
        }
        deliverToProcess(uid, activityInfo, intent, resultData);
        return true;
    }

    /**
     * Delivers only to a process already indexed under this name and uid that has a plugin
     * interface. No process is started here, and with no such process nothing is delivered.
     */
    private void deliverToProcess(int uid, ActivityInfo activityInfo, Intent intent, PendingResultData pendingResultData) {
        synchronized (this) {
            AppRecord targetApp = findProcess(activityInfo.processName, uid);
            if (!(targetApp == null || targetApp.service == null)) {
                launchInProcess(targetApp.nail, uid, activityInfo, intent, pendingResultData);
            }
        }
    }

    @Override
    public void sendBadgerChange(BadgerInfo badgerInfo) {
        Intent intent = new Intent("com.lansavel.cloner.BADGER_CHANGE");
        intent.putExtra("accountUsrId", badgerInfo.userId);
        intent.putExtra("packageName", badgerInfo.packageName);
        intent.putExtra("badgerCount", badgerInfo.badgerCount);
        HostContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * serviceRecord.foregroundId holds the id of the foreground notification currently shown, and 0
     * means none. A new non-zero id cancels the old notification before posting. Id 0 with
     * removeNotification set cancels and clears it. Id 0 without removeNotification changes nothing.
     */
    @Override
    public void setServiceForeground(ComponentName componentName, IBinder token, int id, Notification notification, boolean removeNotification, int userId) {
        // The token must be the ServiceRecord handed to the process when scheduling. Any other
        // binder type throws ClassCastException.
        ServiceRecord serviceRecord = (ServiceRecord) token;
        Logger.debug(logTag, "setServiceForeground, className:", componentName, "token:", token, "id:", id, "notification:", notification, "removeNotification:", removeNotification, "serviceRecord:", serviceRecord);
        if (serviceRecord != null) {
            if (id != 0) {
                if (notification != null) {
                    int originalId = serviceRecord.foregroundId;
                    // Example: with foregroundId 5 and a call with id 7, notification 5 is
                    // cancelled, 7 is stored, and 7 is posted. A call with id 5 again only
                    // re-posts 5 with the new notification.
                    if (originalId != id) {
                        if (originalId != 0) {
                            cancelServiceNotification(userId, originalId, serviceRecord.serviceInfo.packageName);
                        }
                        serviceRecord.foregroundId = id;
                    }
                    serviceRecord.notification = notification;
                    postServiceNotification(userId, id, serviceRecord.serviceInfo.packageName, notification);
                    return;
                }
                // A non-zero id with a null notification is rejected, and the stored id and
                // notification stay as they were.
                throw new IllegalArgumentException("null notification");
            } else if (removeNotification) {
                cancelServiceNotification(userId, serviceRecord.foregroundId, serviceRecord.serviceInfo.packageName);
                serviceRecord.foregroundId = 0;
                serviceRecord.notification = null;
            }
        }
    }

    /**
     * Asks the stub provider for the given slot to start the process, passing the record as a
     * binder plus uid, process name and package. The reply carries the pid and plugin binder used
     * to attach.
     * Returns null when the provider call gives no reply.
     */
    private AppRecord startNewProcess(int uid, int slot, ApplicationInfo applicationInfo, String processName) {
        Logger.debug(logTag, "performStartProcessLocked, pkg:", applicationInfo.packageName, "; precessName:", processName);
        // The new record holds its slot from creation, so findFreeStubSlot skips that slot once
        // the record is indexed.
        AppRecord record = new AppRecord(applicationInfo, processName, uid, slot);
        Bundle bundle = new Bundle();
        // The record itself travels as a binder. attachProcess later accepts the reply only if the
        // process hands this same object back as its token.
        BundleUtils.putBinder(bundle, ".dualplugin_|_bnder_", record);
        bundle.putInt(".dualplugin_|_vuid_", uid);
        bundle.putString(".dualplugin_|_process_", processName);
        bundle.putString(".dualplugin_|_pkg_", applicationInfo.packageName);
        Bundle reply = ProviderCaller.call(ProcessLimits.getAuthority(slot), ".dualplugin_|_init_process_", null, bundle);
        if (reply != null) {
            // attachProcess indexes the record only if the reply passes its checks, and this
            // method returns the record either way.
            attachProcess(reply.getInt(".dualplugin_|_pid_"), BundleUtils.getBinder(reply, ".dualplugin_|_plugin_"));
            return record;
        }
        Logger.debug("ProviderCall.call return null, startProcess failed; pkg:", applicationInfo.packageName);
        return null;
    }

    @Override
    public boolean hasConnection(int userId, IBinder token) {
        return mServiceRouter.findRecordByToken(userId, token) != null;
    }

    /**
     * Signals every process of this user, walking the pid array from last to first. It then
     * reports the user stopped to the callback and returns 0. The records are removed later by
     * their death callbacks. A failing callback is only printed.
     */
    public int stopUserProcesses(int userId, IStopUserCallback.Stub callback) {
        synchronized (processes) {
            int size = processes.size();
            while (true) {
                int index = size - 1;
                if (size <= 0) {
                    break;
                }
                AppRecord appRecord = processes.valueAt(index);
                if (appRecord.userId == userId) {
                    Process.killProcess(appRecord.pid);
                }
                size = index;
            }
        }
        try {
            callback.userStopped(userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void releaseBinding(int userId, IBinder token) {
        mServiceRouter.releaseRecord(userId, token);
    }

    @Override
    public IBinder peekService(Intent intent, String resolvedType, int userId) {
        synchronized (this) {
            Logger.debug("peekService, service:", intent, "resolvedType:", resolvedType, "userId:", userId);
            ServiceInfo serviceInfo = resolveServiceInfo(intent, userId);
            if (serviceInfo == null) {
                return null;
            }
            ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
            if (serviceRecord != null) {
                ServiceRecord.ConnectionEntry entry = serviceRecord.findConnection(intent);
                if (entry != null) {
                    return entry.binder;
                }
            }
            return null;
        }
    }

    @Override
    public boolean isServiceRecord(IBinder token) {
        return token instanceof ServiceRecord;
    }

    @Override
    public ComponentName getComponentForToken(int userId, IBinder token) {
        return mServiceRouter.getComponentForToken(userId, token);
    }

    /**
     * Puts the user id from the handle, when there is one, in the extra that handleBroadcastIntent
     * reads. It then sends an ordered broadcast through the host context with the given receiver,
     * handler and initial result values.
     */
    public void sendOrderedUserBroadcast(Intent intent, DualUserHandle dualUserHandle, String receiverPermission, BroadcastReceiver broadcastReceiver, Handler handler, int initialCode, String initialData, Bundle initialExtras) {
        Context context = HostContext.getInstance().getContext();
        if (dualUserHandle != null) {
            intent.putExtra(".dualplugin_|_user_id_", dualUserHandle.getIdentifier());
        }
        context.sendOrderedBroadcast(intent, null, broadcastReceiver, handler, initialCode, initialData, initialExtras);
    }

    @Override
    public List<String> getProcessPackages(int pid) {
        synchronized (processes) {
            AppRecord appRecord = processes.get(pid);
            if (appRecord != null) {
                return new ArrayList<>(appRecord.packages);
            }
            return Collections.emptyList();
        }
    }

    /**
     * The intent is sanitized first, then tagged with the user id extra. A null handle leaves the
     * extra unset, and handleBroadcastIntent rejects a broadcast without it.
     */
    public void broadcastIntent(Intent intent, DualUserHandle dualUserHandle) {
        IntentUtils.sanitize(intent);
        Context context = HostContext.getInstance().getContext();
        if (dualUserHandle != null) {
            intent.putExtra(".dualplugin_|_user_id_", dualUserHandle.getIdentifier());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Does the same as broadcastIntent: sanitize, tag with the user id extra, then send a plain
     * broadcast.
     */
    public void sendUserBroadcast(Intent intent, DualUserHandle dualUserHandle, String receiverPermission) {
        IntentUtils.sanitize(intent);
        Context context = HostContext.getInstance().getContext();
        if (dualUserHandle != null) {
            intent.putExtra(".dualplugin_|_user_id_", dualUserHandle.getIdentifier());
        }
        context.sendBroadcast(intent);
    }

    @Override
    public ComponentName getComponentForActivity(int userId, IBinder token) {
        return mServiceRouter.getComponentForActivity(userId, token);
    }

    @Override
    public void killProcessByName(String processName, int uid) {
        synchronized (processMap) {
            AppRecord appRecord = processMap.get(processName, uid);
            if (appRecord != null) {
                Process.killProcess(appRecord.pid);
            }
        }
    }

    @Override
    public void startPluginProcess(String pkgName, String proName, int usrId) {
        int callingPid = CallerIdentity.getCallingPid();
        int uid = DualUserHandle.getUid(usrId, PluginStateManager.getInstance().getPluginAppId(pkgName));
        synchronized (this) {
            if (getProcessRecord(callingPid) == null) {
                ApplicationInfo info = PackageRegistry.getInstance().getApplicationInfo(pkgName, 0, usrId);
                // The flag is set on the fetched ApplicationInfo before it is used to start the
                // process.
                info.flags |= ApplicationInfo.FLAG_HAS_CODE;
                int index = parsePluginIndex(findRunningProcessName(callingPid));
                if (index != -1) {
                    startNewProcess(uid, index, info, proName);
                }
            }
        }
    }

    @Override
    public String getProcessNameByPid(int pid) {
        synchronized (processes) {
            AppRecord appRecord = processes.get(pid);
            if (appRecord != null) {
                return appRecord.processName;
            }
            return null;
        }
    }

    /**
     * Unwraps a broadcast that reached a host receiver. The original intent and optional target
     * component come from extras, and the user id comes from the user id extra, with a default of
     * -10000. A missing original intent or a negative user id returns false and delivers nothing.
     */
    public boolean handleBroadcastIntent(int appId, ActivityInfo activityInfo, Intent intent, PendingResultData resultData) {
        Intent originalIntent = intent.getParcelableExtra(".dualplugin_|_itnt_");
        ComponentName componentName = intent.getParcelableExtra(".dualplugin_|_component_");
        int userId = intent.getIntExtra(".dualplugin_|_user_id_", -10000);
        if (originalIntent == null) {
            return false;
        }
        if (userId < 0) {
            Logger.warn(logTag, "Sent a broadcast without accountUsrId " + originalIntent);
            return false;
        }
        // The user id and appId are combined into the uid that the target process is registered under.
        return dispatchIntent(DualUserHandle.getUid(userId, appId), activityInfo, componentName, originalIntent, resultData);
    }

    @Override
    public void publishService(IBinder token, Intent intent, IBinder service, int userId) {
        synchronized (this) {
            ServiceRecord serviceRecord = (ServiceRecord) token;
            Logger.debug("publishService, service:", service, "token:", token, "userId:", userId, "intent:", intent, "serviceRecord:", serviceRecord);
            if (serviceRecord != null) {
                ServiceRecord.ConnectionEntry entry = serviceRecord.findConnection(intent);
                if (entry != null) {
                    entry.binder = service;
                    for (IServiceConnection connection : entry.connections) {
                        notifyServiceConnected(connection, ComponentUtils.getComponentName(serviceRecord.serviceInfo), entry, false);
                    }
                }
            }
        }
    }

    /**
     * The launch is registered with PendingRegistry before the process is called. If startPlugin
     * throws anything, the pending result is finished here, so an ordered broadcast is not left
     * waiting on this receiver.
     */
    private void launchInProcess(PluginNail pluginNail, int uid, ActivityInfo info, Intent intent, PendingResultData result) {
        ComponentName componentName = ComponentUtils.getComponentName(info);
        PendingRegistry.getInstance().prepareLaunch(uid, info, result);
        try {
            pluginNail.startPlugin(info.processName, componentName, intent, result);
        } catch (Throwable e) {
            if (result != null) {
                result.finish();
            }
        }
    }

    /**
     * Searches the system's running-process list for the pid. It returns null when the pid is not
     * there.
     */
    private String findRunningProcessName(int pid) {
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
            if (runningAppProcessInfo.pid == pid) {
                return runningAppProcessInfo.processName;
            }
        }
        return null;
    }

    /**
     * Returns the number after the host's ':plugin' suffix, or -1. With host x.y, the name
     * x.y:plugin12 gives 12, while x.y:plugin and x.y:pluginA fail to parse and give -1, as does a
     * null or foreign name.
     */
    private int parsePluginIndex(String processName) {
        String pluginPrefix = HostContext.getInstance().getPackageName() + ":plugin";
        boolean isValid = processName != null && processName.startsWith(pluginPrefix);
        if (isValid) {
            try {
                return Integer.parseInt(processName.substring(pluginPrefix.length()));
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    @Override
    public ComponentName startService(IBinder caller, Intent intent, String resolvedType, int userId) {
        synchronized (this) {
            return startServiceCommon(intent, true, userId);
        }
    }

    @Override
    public int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int userId) {
        Logger.debug(logTag, "startActivity:", "intent:", intent, "Activityinfo:", info, "resultTo:", resultTo, "options:", options, "resultWho:", resultWho, "requestCode:", requestCode, "userId:", userId);
        synchronized (this) {
            return mServiceRouter.startActivity(userId, intent, info, resultTo, options, resultWho, requestCode);
        }
    }

    @Override
    public void killAllProcesses() {
        synchronized (processes) {
            for (int i = 0; i < processes.size(); i++) {
                Process.killProcess(processes.valueAt(i).pid);
            }
        }
    }

    /**
     * Reads processMap without taking its lock.
     */
    public AppRecord findProcess(String processName, int uid) {
        return processMap.get(processName, uid);
    }

    @Override
    public void killProcessesForPackage(String packageName, int userId) {
        synchronized (processMap) {
            ArrayMap<String, RecordArray<AppRecord>> map = processMap.getMap();
            int size = map.size();
            AppRecord appRecord;
            while (true) {
                int index = size - 1;
                if (size <= 0) {
                    break;
                }
                RecordArray<AppRecord> recordArray = map.valueAt(index);
                int recordIndex = 0;
                while (recordIndex < recordArray.size()) {
                    appRecord = recordArray.valueAt(recordIndex);
                    boolean userMatches;
                    if (userId == -1) {
                        userMatches = true;
                    } else {
                        userMatches = appRecord.userId == userId;
                    }
                    if (userMatches && appRecord.packages.contains(packageName)) {
                        Process.killProcess(appRecord.pid);
                    }
                    recordIndex++;
                }
                size = index;
            }
        }
    }

    @Override
    public void serviceDoneExecuting(IBinder binder, int type, int startId, int res, int userId) {
        Logger.debug(logTag, "serviceDoneExecuting, token:", binder, "type:", type, "startId:", startId, " res:", res, "userId:", userId);
        synchronized (this) {
            // The binder is the ServiceRecord passed when scheduling, so it is cast directly.
            ServiceRecord serviceRecord = (ServiceRecord) binder;
            if (serviceRecord != null) {
                // Only a stop drops the record. Other types are just logged.
                if (ActivityThread.SERVICE_DONE_EXECUTING_STOP == type) {
                    synchronized (serviceRecords) {
                        serviceRecords.remove(serviceRecord);
                    }
                }
            }
        }
    }

    /**
     * The intent is copied, so the user id extra does not change the caller's intent. The bind
     * then goes through the host context.
     */
    public boolean bindServiceForUser(Intent intent, ServiceConnection serviceConnection, int flags, DualUserHandle dualUserHandle) {
        Intent copy = new Intent(intent);
        if (dualUserHandle != null) {
            copy.putExtra(".dualplugin_|_user_id_", dualUserHandle.getIdentifier());
        }
        return HostContext.getInstance().getContext().bindService(copy, serviceConnection, flags);
    }

    @Override
    public String getProcessPackage(int pid) {
        synchronized (processes) {
            AppRecord appRecord = processes.get(pid);
            if (appRecord != null) {
                return appRecord.appInfo.packageName;
            }
            return null;
        }
    }

    @Override
    public PendingRecord getPendingRecord(IBinder binder) {
        return intentRegistry.getRecord(binder);
    }

    @Override
    public boolean stopServiceToken(ComponentName componentName, IBinder token, int startId, int userId) {
        synchronized (this) {
            ServiceRecord serviceRecord = (ServiceRecord) token;
            if (serviceRecord != null) {
                if (serviceRecord.startId == startId || startId == -1) {
                    stopServiceRecord(serviceRecord, componentName);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public int getProcessUid(int pid) {
        synchronized (processes) {
            AppRecord processRecord = getProcessRecord(pid);
            if (processRecord != null) {
                return processRecord.uid;
            }
            return Process.myUid();
        }
    }

    @Override
    public int getFreeStubCount() {
        return ProcessLimits.MAX_PROCESSES - processes.size();
    }

    @Override
    public boolean hasProcess(int pid) {
        synchronized (processes) {
            return getProcessRecord(pid) != null;
        }
    }

    @Override
    public int startProcessAndGetPid(String packageName, String processName, int userId) {
        synchronized (this) {
            AppRecord record = startProcessIfNeeded(processName, userId, packageName);
            return record != null ? record.pid : -1;
        }
    }

    @Override
    public boolean unbindService(IServiceConnection connection, int userId) {
        Logger.debug(logTag, "unbindService, connection", connection, "userId:", userId);
        synchronized (this) {
            ServiceRecord serviceRecord = findRecordByConnection(connection);
            if (serviceRecord != null) {
                for (ServiceRecord.ConnectionEntry entry : serviceRecord.connections) {
                    if (entry.contains(connection)) {
                        entry.remove(connection);
                        try {
                            ServiceScheduler.scheduleUnbindService(serviceRecord.process.service, serviceRecord, entry.intent);
                        } catch (RemoteException e) {
                            Logger.debug(logTag, "scheduleUnbindService 1 exception", e);
                        }
                    }
                }
                // Destroy is scheduled only for a service that was never started and has no
                // bindings left. Example: a service bound by two connections and not started is
                // destroyed on the second unbind, not the first. A started service survives until
                // a stop.
                if (serviceRecord.startId <= 0) {
                    if (serviceRecord.getBindingCount() <= 0) {
                        try {
                            ServiceScheduler.scheduleDestroyService(serviceRecord.process.service, serviceRecord);
                        } catch (RemoteException e) {
                            Logger.debug(logTag, "scheduleUnbindService 2 exception", e);
                        }
                        // Below API 21 the record is dropped here. Otherwise it stays until
                        // serviceDoneExecuting reports a stop or its process dies.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            synchronized (serviceRecords) {
                                serviceRecords.remove(serviceRecord);
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean isPackageRunning(String packageName, int userId) {
        synchronized (processes) {
            int size = processes.size();
            while (true) {
                int index = size - 1;
                if (size <= 0) {
                    return false;
                }
                AppRecord record = processes.valueAt(index);
                if (record.userId == userId && record.appInfo.packageName.equals(packageName)) {
                    return true;
                }
                size = index;
            }
        }
    }

    /**
     * Reads the pid index without taking a lock.
     */
    public AppRecord getProcessRecord(int pid) {
        return processes.get(pid);
    }

    @Override
    public void removePendingIntent(IBinder binder) {
        intentRegistry.cancelByBinder(binder);
    }

    @Override
    public boolean isPluginProcess(String processName) {
        if (parsePluginIndex(processName) != -1) {
            return true;
        }
        return false;
    }

    @Override
    public int stopService(IBinder token, Intent service, String resolvedType, int userId) {
        synchronized (this) {
            ServiceInfo serviceInfo = resolveServiceInfo(service, userId);
            if (serviceInfo == null) {
                return 0;
            }
            ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
            if (serviceRecord == null) {
                return 0;
            }
            stopServiceRecord(serviceRecord, ComponentUtils.getComponentName(serviceInfo));
            return 1;
        }
    }

    @Override
    public IBinder getContentProvider(int userId, ProviderInfo providerInfo) {
        synchronized (processes) {
            getProcessRecord(CallerIdentity.getCallingPid());
        }
        String processName = providerInfo.processName;
        AppRecord record;
        // The process is started while holding the manager lock. The provider request goes out
        // after the lock is released.
        synchronized (this) {
            record = startProcessIfNeeded(processName, userId, providerInfo.packageName);
        }
        // Returns null when the process could not be started or its nail binder is dead. A
        // RemoteException from getProvider also ends in null.
        if (record == null || !record.nail.asBinder().isBinderAlive()) {
            return null;
        }
        try {
            return record.nail.getProvider(providerInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DualParceledListSlice<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int userId) {
        synchronized (serviceRecords) {
            ArrayList<ActivityManager.RunningServiceInfo> services = new ArrayList<>(serviceRecords.size());
            for (ServiceRecord serviceRecord : serviceRecords) {
                if (serviceRecord.process.userId == userId) {
                    ActivityManager.RunningServiceInfo runningServiceInfo = new ActivityManager.RunningServiceInfo();
                    runningServiceInfo.uid = serviceRecord.process.uid;
                    runningServiceInfo.pid = serviceRecord.process.pid;
                    AppRecord processRecord = getProcessRecord(serviceRecord.process.pid);
                    if (processRecord != null) {
                        runningServiceInfo.process = processRecord.processName;
                        runningServiceInfo.clientPackage = processRecord.appInfo.packageName;
                    }
                    runningServiceInfo.activeSince = serviceRecord.startTime;
                    runningServiceInfo.lastActivityTime = serviceRecord.restartTime;
                    // clientCount is the record's connection count, and started is true only when
                    // at least one start was delivered.
                    runningServiceInfo.clientCount = serviceRecord.getConnectionCount();
                    runningServiceInfo.service = ComponentUtils.getComponentName(serviceRecord.serviceInfo);
                    runningServiceInfo.started = serviceRecord.startId > 0;
                    services.add(runningServiceInfo);
                }
            }
            return new DualParceledListSlice<>(services);
        }
    }

    @Override
    public int getMaxProcessCount() {
        return HostContext.getInstance().getMaxProcesses();
    }

    @Override
    public String getPendingPackage(IBinder binder) {
        PendingRecord record = intentRegistry.getRecord(binder);
        if (record != null) {
            return record.packageName;
        }
        return null;
    }

    @Override
    public PendingIntent getRedirectedPendingIntent(int type, String pkgName, String featureId, int callingUid, int userId, IBinder token, String resultWho, int requestCode, List<Intent> intentList, List<String> resolveTypes, int flags, Bundle options) {
        String[] resTypes;
        // intentList must not be null. resolveTypes may be null, and then no resolved type is
        // applied.
        Intent[] intents = intentList.toArray(new Intent[intentList.size()]);
        if (resolveTypes != null) {
            resTypes = resolveTypes.toArray(new String[resolveTypes.size()]);
        } else {
            resTypes = null;
        }
        Logger.debug(logTag, " type:", type, " packageName:", pkgName, " freatureId:", featureId, " callingUid:", callingUid, " userId:", userId, " token:", token, " resultWho:", resultWho, " requestCode:", requestCode, " intents:", intents, " resolvedTypes:", resTypes, " flags:", flags);
        PendingRecord record = intentRegistry.getOrCreate(type, pkgName, featureId, callingUid, userId, token, resultWho, requestCode, intents, resTypes, flags, options);
        if (record == null) {
            Logger.info(logTag, "getIntentSender return null");
            return null;
        } else if (intents == null || intents.length == 0) {
            Logger.info(logTag, "intents is null or empty for getPendingIntent");
            return null;
        } else {
            Context context = HostContext.getInstance().getContext();
            // Only the last intent and its matching resolved type are wrapped, and earlier ones in
            // the list are not used.
            Intent lastIntent = intents[intents.length - 1];
            String resolvedType = resTypes == null ? null : resTypes[resTypes.length - 1];
            PendingIntent pendingIntent;
            String extraTarget = record.getTargetPackage();
            String hostPackage = HostContext.getInstance().getPackageName();
            Logger.info(logTag, "getIntentSender, type: " + type);
            // Wrap the real intent in one of the host's proxy components
            switch (type) {
                case ActivityManager.INTENT_SENDER_ACTIVITY:
                    Intent proxyIntent = ProxyIntents.newIntent(hostPackage, PluginPlaceHolderPendingActivity.class.getName(), lastIntent, extraTarget, userId, false, extraTarget);
                    // The options bundle is passed only where the platform call that accepts it is
                    // supported.
                    if (VersionUtils.isActivityOptionsSupported()) {
                        pendingIntent = PendingIntent.getActivity(context, requestCode, proxyIntent, flags, options);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, requestCode, proxyIntent, flags);
                    }
                    break;
                case ActivityManager.INTENT_SENDER_BROADCAST:
                    pendingIntent = PendingIntent.getBroadcast(context, requestCode, ProxyIntents.newIntent(hostPackage, ProxyPendingReceiver.class.getName(), lastIntent, extraTarget, userId, false, extraTarget), flags);
                    break;
                case ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE:
                // Service and foreground service share the service proxy. Foreground is passed on
                // as the proxy's flag.
                case ActivityManager.INTENT_SENDER_SERVICE:
                    // The resolved type becomes the intent's MIME type, and its data Uri is kept,
                    // so the service proxy receives both.
                    lastIntent.setDataAndType(lastIntent.getData(), resolvedType);
                    pendingIntent = PendingIntent.getService(context, requestCode, ProxyIntents.newIntent(hostPackage, ProxyPendingService.class.getName(), lastIntent, extraTarget, userId, type == ActivityManager.INTENT_SENDER_FOREGROUND_SERVICE, extraTarget), flags);
                    break;
                default:
                    Logger.error(logTag, StringUtils.concat("redirectIntentSender could not handle this type: ", type));
                    return null;
            }
            if (pendingIntent != null) {
                // The registry is keyed by the system's binder for this PendingIntent, which is
                // what later removal and lookup calls pass in.
                IBinder binder = ProxyIntents.getInterface(pendingIntent).asBinder();
                intentRegistry.attach(record, binder, pendingIntent);
            }
            Logger.info(logTag, "return pendingIntent");
            return pendingIntent;
        }
    }

    @Override
    public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options, int userId) {
        // Every intent is resolved before anything starts. If one fails to resolve, -1 is returned
        // and no activity is launched.
        synchronized (this) {
            ActivityInfo[] activityInfos = new ActivityInfo[intents.length];
            for (int index = 0; index < intents.length; index++) {
                ActivityInfo activityInfo = HostContext.getInstance().resolveActivity(intents[index], userId);
                if (activityInfo == null) {
                    return -1;
                }
                activityInfos[index] = activityInfo;
            }
            return mServiceRouter.startActivities(userId, intents, activityInfos, resolvedTypes, resultTo, options);
        }
    }

    @Override
    public String getProcessNameForToken(int userId, IBinder token) {
        return mServiceRouter.getProcessNameForToken(userId, token);
    }

    @Override
    public String getPackageForToken(int userId, IBinder token) {
        return mServiceRouter.getPackageForToken(userId, token);
    }

    @Override
    public void onSystemReady() {
    }

    @Override
    public AppTaskInfo getTaskInfo(int taskId) {
        return mServiceRouter.getTaskInfo(taskId);
    }

    @Override
    public void onUserUnlocked() {
    }

    /**
     * Prepares StyleCache, then checks that the host's own package info, with activities,
     * providers and meta-data, can be read. It throws if not. The instance is published only after
     * that check passes.
     */
    public void setup(Context context) {
        StyleCache.init(context);
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            throw new RuntimeException(StringUtils.newBuilder("Unable to found PackageInfo : ").append(context.getPackageName()).toString());
        }
        sInstance.set(this);
    }

    @Override
    public void registerPendingRecord(IBinder binder, String packageName) {
        intentRegistry.register(binder, packageName);
    }

    @Override
    public int bindService(IBinder caller, IBinder token, Intent intent, String resolvedType, IServiceConnection connection, int flags, int userId) {
        synchronized (this) {
            Logger.debug(logTag, "bindService, callar:", caller, "token:", token, "service:", intent, "resolveType:", resolvedType, "connection:", connection, "flags", flags, "userId:", userId);
            ServiceInfo serviceInfo = resolveServiceInfo(intent, userId);
            if (serviceInfo == null) {
                return 0;
            }
            ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
            // Without BIND_AUTO_CREATE, a service with no record is not created, and the call
            // returns 0.
            if (serviceRecord == null && (flags & Context.BIND_AUTO_CREATE) != 0) {
                startServiceCommon(intent, false, userId);
                serviceRecord = findServiceRecord(userId, serviceInfo);
            }
            if (serviceRecord == null) {
                return 0;
            } else {
                ServiceRecord.ConnectionEntry entry = serviceRecord.findConnection(intent);
                // When nothing live is published for this intent, a first bind is scheduled with
                // rebind false. publishService later notifies the connections on the matching
                // entry.
                if (entry == null || entry.binder == null || !entry.binder.isBinderAlive()) {
                    try {
                        ServiceScheduler.scheduleBindService(serviceRecord.process.service, serviceRecord, intent, false, 0);
                    } catch (RemoteException e) {
                        Logger.debug(logTag, "scheduleBindService 2 exception", e);
                    }
                } else {
                    // entry.bound is set by setIntentRedeliver. When true, a rebind is scheduled
                    // before the existing binder is passed to the new client.
                    if (entry.bound) {
                        try {
                            ServiceScheduler.scheduleBindService(serviceRecord.process.service, serviceRecord, intent, true, 0);
                        } catch (RemoteException e) {
                            Logger.debug(logTag, "scheduleBindService 1 exception", e);
                        }
                    }
                    notifyServiceConnected(connection, new ComponentName(serviceRecord.serviceInfo.packageName, serviceRecord.serviceInfo.name), entry, false);
                }
                // Binding also refreshes the time that getRunningServices reports as
                // lastActivityTime.
                serviceRecord.restartTime = SystemClock.uptimeMillis();
                serviceRecord.bind(intent, connection);
                return 1;
            }
        }
    }

    @Override
    public void releasePendingIntent(IBinder binder) {
        // Drops the registry record for this PendingIntent binder through removeRecord.
        intentRegistry.removeRecord(binder);
    }

    /**
     * Sets the flag that bindService reads to decide on a rebind.
     */
    @Override
    public void setIntentRedeliver(IBinder token, Intent intent, boolean redeliver, int userId) {
        synchronized (this) {
            ServiceRecord serviceRecord = (ServiceRecord) token;
            if (serviceRecord != null) {
                ServiceRecord.ConnectionEntry entry = serviceRecord.findConnection(intent);
                if (entry != null) {
                    entry.bound = redeliver;
                }
            }
        }
    }

    @Override
    public void logIntentArray(Intent[] intents) {
        // Only logs the call. The intents are not inspected.
        Logger.info(logTag, "testIntentArray was call");
    }

    @Override
    public void markProcessReady() {
        synchronized (processes) {
            AppRecord appRecord = processes.get(CallerIdentity.getCallingPid());
            if (appRecord != null) {
                appRecord.started = true;
                appRecord.ready.open();
            }
        }
    }

    @Override
    public void notifyActivityCreated(ComponentName component, ComponentName caller, IBinder token, Intent intent, String affinity, int taskId, int launchMode, int flags) {
        AppRecord processRecord = getProcessRecord(Binder.getCallingPid());
        Logger.debug(logTag, "onActivityCreated, component:", component, "caller:", caller, "token:", token, "intent:", intent, "affinity:", affinity, "taskId:", taskId, "launchMode:", launchMode, "flags:", flags, "targetApp:", processRecord);
        if (processRecord != null) {
            mServiceRouter.notifyActivityCreated(processRecord, component, caller, token, intent, affinity, taskId, launchMode, flags);
        }
    }

    @Override
    public void onRecordBound(IBinder token, Intent intent, String resolvedType, IBinder binder, String resultWho, int requestCode, int flags, int userId, Bundle options) {
    }
}
