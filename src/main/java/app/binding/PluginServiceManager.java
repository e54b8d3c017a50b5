package app.binding;

import android.app.ActivityManager;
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
    public final RecordArray<AppRecord> processes = new RecordArray<>();
    public static final AtomicReference<PluginServiceManager> sInstance = new AtomicReference<>();
    public final ServiceRouter mServiceRouter = new ServiceRouter(this);
    public final Set<ServiceRecord> serviceRecords = new HashSet<>();
    public final SparseArrayMap<AppRecord> processMap = new SparseArrayMap<>();
    public final PendingIntentRegistry intentRegistry = new PendingIntentRegistry();
    public ActivityManager activityManager;
    public NotificationManager notificationManager;

    /**
     * Creates the manager and publishes it as the singleton through setup.
     */
    public static void install(Context context) {
        new PluginServiceManager().setup(context);
    }

    static {
        logTag = Logger.tagOf(PluginServiceManager.class);
    }

    /**
     * Reads system services from the host context, so HostContext must be initialised before
     * construction.
     */
    public PluginServiceManager() {
        activityManager = (ActivityManager) HostContext.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        notificationManager = (NotificationManager) HostContext.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static PluginServiceManager getInstance() {
        return sInstance.get();
    }

    /**
     * Undoes attachProcess. It drops the name and pid entries and the service records of that pid,
     * then opens ready so no waiter stays blocked on a dead process.
     */
    private void cleanupProcess(AppRecord record) {
        synchronized (processMap) {
            processMap.remove(record.processName, record.uid);
            processes.remove(record.pid);
        }
        removeProcessRecords(record);
        record.ready.open();
    }

    /**
     * Validates the handshake from a newly started stub process. The pid is killed whenever the
     * nail interface, its plugin binder or its token is missing, so a process that cannot be
     * driven is never registered.
     */
    private void attachProcess(final int pid, final IBinder binder) {
        final PluginNail nail = PluginNail.PluginNailStub.asInterface(binder);
        if (nail == null) {
            Process.killProcess(pid);
            return;
        }
        IInterface service = null;
        try {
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
            // The token is the AppRecord passed in the startNewProcess bundle. Binder hands a
            // same-process object back as the local instance, so only that round trip passes this
            // instanceof check.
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
            // When the process dies, its record is cleaned up through handleProcessDeath. The
            // recipient unlinks itself first so it fires only once.
            binder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    binder.unlinkToDeath(this, 0);
                    handleProcessDeath(PluginServiceManager.this, target);
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        record.nail = nail;
        record.service = service;
        record.pid = pid;
        // Both indexes are written together: processMap by process name and uid, processes by pid.
        // cleanupProcess removes from both.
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
     * z selects whether a start command is delivered. Binding passes false so that it only creates
     * the service. The service is created at most once per user and service, and each start raises
     * startId by one.
     */
    private ComponentName startServiceCommon(Intent intent, boolean z, int userId) {
        ServiceInfo serviceInfo = resolveServiceInfo(intent, userId);
        if (serviceInfo == null) {
            return null;
        }
        Logger.debug(logTag, StringUtils.newBuilder("startServiceCommon:packageName=").append(serviceInfo.packageName).append("; processName=").append(serviceInfo.processName).append("; accountName=").append(serviceInfo.name).toString());
        AppRecord acquireProcess = startProcessIfNeeded(ComponentUtils.getProcessName(serviceInfo), userId, serviceInfo.packageName);
        if (acquireProcess == null) {
            Logger.error(logTag, StringUtils.newBuilder("Unable to start new Process for : ").append(ComponentUtils.getComponentName(serviceInfo)).toString());
            return null;
        }
        IInterface iInterface = acquireProcess.service;
        ServiceRecord serviceRecord = findServiceRecord(userId, serviceInfo);
        if (serviceRecord == null) {
            serviceRecord = new ServiceRecord();
            serviceRecord.startId = 0;
            serviceRecord.startTime = SystemClock.elapsedRealtime();
            serviceRecord.process = acquireProcess;
            serviceRecord.serviceInfo = serviceInfo;
            try {
                // A create failure is only logged. The record is still added so later starts and
                // binds find it.
                ServiceScheduler.scheduleCreateService(iInterface, serviceRecord, serviceInfo, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            addServiceRecord(serviceRecord);
        }
        // restartTime uses uptimeMillis while startTime uses elapsedRealtime. getRunningServices
        // reports them as lastActivityTime and activeSince, which follow those clocks.
        serviceRecord.restartTime = SystemClock.uptimeMillis();
        if (z) {
            serviceRecord.startId++;
            // True only for apps targeting API levels below 5. A missing applicationInfo counts as
            // false.
            boolean isBeforeICE_CREAM_SANDWICH = serviceInfo.applicationInfo != null && serviceInfo.applicationInfo.targetSdkVersion < 5;
            try {
                ServiceScheduler.scheduleStartService(iInterface, serviceRecord, isBeforeICE_CREAM_SANDWICH, serviceRecord.startId, 0, intent);
            } catch (RemoteException e2) {
                e2.printStackTrace();
            }
        }
        return ComponentUtils.getComponentName(serviceInfo);
    }

    /**
     * Id and tag come from the helper keyed by package and user, so cancel resolves the same pair
     * that postServiceNotification used.
     */
    private void cancelServiceNotification(int userId, int i, String str) {
        int notificationId = NotificationHelper.getInstance().getNotificationId(i, str, null, userId);
        notificationManager.cancel(NotificationHelper.getInstance().getNotificationTag(notificationId, str, null, userId), notificationId);
    }

    private void postServiceNotification(int userId, int i, String str, Notification notification) {
        int notificationId = NotificationHelper.getInstance().getNotificationId(i, str, null, userId);
        String tag = NotificationHelper.getInstance().getNotificationTag(notificationId, str, null, userId);
        // The helper registers the pair before the post, so it is tracked even if notify throws.
        NotificationHelper.getInstance().addNotification(notificationId, tag, str, userId);
        try {
            notificationManager.notify(tag, notificationId, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The service binder is wrapped in a ServiceProxy carrying the component before it reaches the
     * client. From API 26 the call goes through CompatBinding, which also carries the dead flag z.
     */
    private void notifyServiceConnected(IServiceConnection connection, ComponentName componentName, ServiceRecord.ConnectionEntry entry, boolean z) {
        try {
            ServiceProxy serviceProxy = new ServiceProxy(componentName, entry.binder);
            if (Build.VERSION.SDK_INT >= 26) {
                CompatService.CompatBinding.notifyConnected(connection, componentName, serviceProxy, Boolean.valueOf(z));
            } else {
                connection.connected(componentName, serviceProxy, z);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A record with no process matches any user. Otherwise both the user and the service identity
     * must match.
     */
    private ServiceRecord findServiceRecord(int i, ServiceInfo serviceInfo) {
        synchronized (serviceRecords) {
            for (ServiceRecord serviceRecord : serviceRecords) {
                if (serviceRecord.process == null || serviceRecord.process.userId == i) {
                    if (ComponentUtils.isSameService(serviceInfo, serviceRecord.serviceInfo)) {
                        return serviceRecord;
                    }
                }
            }
            return null;
        }
    }

    private ServiceRecord findRecordByConnection(IServiceConnection iServiceConnection) {
        synchronized (serviceRecords) {
            for (ServiceRecord serviceRecord : serviceRecords) {
                if (serviceRecord.hasConnection(iServiceConnection)) {
                    return serviceRecord;
                }
            }
            return null;
        }
    }

    /**
     * The order is: tell each bound client the service is gone by passing a null binder, unbind
     * every entry, then destroy and drop the record. Remote failures are logged so the teardown
     * always finishes.
     */
    private void stopServiceRecord(ServiceRecord serviceRecord, ComponentName componentName) {
        for (ServiceRecord.ConnectionEntry entry : serviceRecord.connections) {
            for (IServiceConnection iServiceConnection : entry.connections) {
                try {
                    // Tell every bound client that the service is gone
                    if (Build.VERSION.SDK_INT >= 26) {
                        CompatService.CompatBinding.notifyConnected(iServiceConnection, componentName, null, Boolean.TRUE);
                    } else {
                        iServiceConnection.connected(componentName, null, true);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            try {
                ServiceScheduler.scheduleUnbindService(serviceRecord.process.service, serviceRecord, entry.intent);
            } catch (RemoteException e2) {
                e2.printStackTrace();
            }
        }
        try {
            ServiceScheduler.scheduleDestroyService(serviceRecord.process.service, serviceRecord);
        } catch (RemoteException e3) {
            e3.printStackTrace();
        }
        synchronized (serviceRecords) {
            serviceRecords.remove(serviceRecord);
        }
    }

    /**
     * Matches service records by the dead process's pid, then clears that process from the router
     * as well.
     */
    private void removeProcessRecords(AppRecord record) {
        synchronized (serviceRecords) {
            Iterator<ServiceRecord> iterator = serviceRecords.iterator();
            while (iterator.hasNext()) {
                ServiceRecord serviceRecord = iterator.next();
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
        for (int i = 0; i < ProcessLimits.MAX_PROCESSES; i++) {
            int size = processes.size();
            boolean z = false;
            while (true) {
                int i2 = size - 1;
                if (size <= 0) {
                    break;
                } else if (processes.valueAt(i2).slot == i) {
                    z = true;
                    break;
                } else {
                    size = i2;
                }
            }
            if (!z) {
                return i;
            }
        }
        return -1;
    }

    public static void handleProcessDeath(PluginServiceManager targetApp, AppRecord record) {
        targetApp.cleanupProcess(record);
    }

    /**
     * A null intent, or one that does not resolve for this user, gives null.
     */
    public static ServiceInfo resolveServiceInfo(Intent intent, int i) {
        Logger.debug(logTag, "resolveServiceInfo ", "service:", intent, "userId:", Integer.valueOf(i));
        if (intent != null) {
            ServiceInfo serviceInfo = HostContext.getInstance().resolveService(intent, i);
            if (serviceInfo != null) {
                return serviceInfo;
            }
        }
        return null;
    }

    private void sendFirstLaunchBroadcast(PluginPackageLite pluginPackageLite, int i) {
        Intent centerIntent = new Intent(Intent.ACTION_PACKAGE_FIRST_LAUNCH, Uri.fromParts("package", pluginPackageLite.packageName, null));
        centerIntent.setPackage(pluginPackageLite.packageName);
        centerIntent.putExtra(Intent.EXTRA_UID, DualUserHandle.getUid(i, pluginPackageLite.appId));
        centerIntent.putExtra("android.intent.extra.user_handle", i);
        broadcastIntent(centerIntent, null);
    }

    @Override
    public void finishReceiver(PendingResultData pendingResultData) {
        PendingRegistry.getInstance().finish(pendingResultData);
    }

    /**
     * Returns a live record for processName under this user, starting one in a free stub slot if
     * needed. Returns null when the package is unknown, no slot is free or the start fails.
     */
    public AppRecord startProcessIfNeeded(String processName, int userId, String packageName) {
        Logger.debug(logTag, "startProcessIfNeedLocked, processName:", processName, ", userId", userId, ", packageName:", packageName);
        // Free up the stub processes when few are left
        if (getInstance().getFreeStubCount() < 3) {
            killAllProcesses();
        }
        PluginPackageLite packageLite = PluginPackageManager.getPackageLite(packageName);
        ApplicationInfo info = PackageRegistry.getInstance().getApplicationInfo(packageName, 0, userId);
        if (packageLite == null || info == null) {
            Logger.debug("getApplicationInfo: retun null, packageName: ", packageName);
            return null;
        }
        // The first-launch broadcast goes out once per user. The launched flag is persisted
        // straight away so it is not sent again after a restart.
        if (!packageLite.isLaunched(userId)) {
            sendFirstLaunchBroadcast(packageLite, userId);
            packageLite.setLaunched(userId, true);
            PluginStateManager.getInstance().save();
        }
        int uid = DualUserHandle.getUid(userId, packageLite.appId);
        AppRecord appRecord = processMap.get(processName, uid);
        // An existing record is reused only while its nail binder is alive. A record whose process
        // died is passed over and a new slot is taken.
        if (appRecord != null && appRecord.nail.asBinder().isBinderAlive()) {
            Log.d(logTag, "use old app: packageName:" + packageName);
            return appRecord;
        }
        int findFreeStubSlot = findFreeStubSlot();
        if (findFreeStubSlot == -1) {
            Logger.info(logTag, StringUtils.newBuilder("queryFreeStubProcessLocked, return -1, pkg:").append(info.packageName).toString());
            return null;
        }
        AppRecord performStartProcessLocked = startNewProcess(uid, findFreeStubSlot, info, processName);
        if (performStartProcessLocked == null) {
            return performStartProcessLocked;
        }
        // Records the package on the process. killProcessesForPackage and getProcessPackages read
        // this set.
        performStartProcessLocked.packages.add(info.packageName);
        return performStartProcessLocked;
    }

    /**
     * A null component accepts any receiver. Otherwise it must equal the resolved receiver, or the
     * intent is not delivered and false is returned.
     */
    private boolean dispatchIntent(int i, ActivityInfo activityInfo, ComponentName componentName, Intent intent, PendingResultData resultData) {
        if (!(componentName == null || ComponentUtils.getComponentName(activityInfo).equals(componentName))) {
            return false;
        }
        String resolveAction = IntentUtils.resolveAction(intent.getAction());
        if (resolveAction != null) {
            intent.setAction(resolveAction);
        }
        deliverToProcess(i, activityInfo, intent, resultData);
        return true;
    }

    /**
     * Delivery happens only to an already running and attached process. It never starts one.
     */
    private void deliverToProcess(int i, ActivityInfo activityInfo, Intent intent, PendingResultData pendingResultData) {
        synchronized (this) {
            AppRecord targetApp = findProcess(activityInfo.processName, i);
            if (!(targetApp == null || targetApp.service == null)) {
                launchInProcess(targetApp.nail, i, activityInfo, intent, pendingResultData);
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
     * serviceRecord.foregroundId holds the id of the foreground notification currently shown, and 0 means
     * none. A new non-zero id cancels the old notification before posting. Id 0 with z set cancels
     * and clears it. Id 0 without z changes nothing.
     */
    @Override
    public void setServiceForeground(ComponentName componentName, IBinder iBinder, int i, Notification notification, boolean z, int targetApp) {
        ServiceRecord serviceRecord = (ServiceRecord) iBinder;
        Logger.debug(logTag, "setServiceForeground, className:", componentName, "token:", iBinder, "id:", i, "notification:", notification, "removeNotification:", Boolean.valueOf(z), "serviceRecord:", serviceRecord);
        if (serviceRecord != null) {
            if (i != 0) {
                if (notification != null) {
                    int originalId = serviceRecord.foregroundId;
                    if (originalId != i) {
                        if (originalId != 0) {
                            cancelServiceNotification(targetApp, originalId, serviceRecord.serviceInfo.packageName);
                        }
                        serviceRecord.foregroundId = i;
                    }
                    serviceRecord.notification = notification;
                    postServiceNotification(targetApp, i, serviceRecord.serviceInfo.packageName, notification);
                    return;
                }
                // A non-zero id requires a notification.
                throw new IllegalArgumentException("null notification");
            } else if (z) {
                cancelServiceNotification(targetApp, serviceRecord.foregroundId, serviceRecord.serviceInfo.packageName);
                serviceRecord.foregroundId = 0;
                serviceRecord.notification = null;
            }
        }
    }

    /**
     * Asks the stub provider for slot i2 to start the process, passing the record as a binder plus
     * uid, process name and package. The reply carries the pid and plugin binder used to attach.
     * Returns null when the provider call gives no reply.
     */
    private AppRecord startNewProcess(int i, int i2, ApplicationInfo applicationInfo, String str) {
        Logger.debug(logTag, "performStartProcessLocked, pkg:", applicationInfo.packageName, "; precessName:", str);
        AppRecord record = new AppRecord(applicationInfo, str, i, i2);
        Bundle bundle = new Bundle();
        BundleUtils.putBinder(bundle, ".dualplugin_|_bnder_", record);
        bundle.putInt(".dualplugin_|_vuid_", i);
        bundle.putString(".dualplugin_|_process_", str);
        bundle.putString(".dualplugin_|_pkg_", applicationInfo.packageName);
        Bundle call = ProviderCaller.call(ProcessLimits.getAuthority(i2), ".dualplugin_|_init_process_", null, bundle);
        if (call != null) {
            attachProcess(call.getInt(".dualplugin_|_pid_"), BundleUtils.getBinder(call, ".dualplugin_|_plugin_"));
            return record;
        }
        Logger.debug("ProviderCall.call return null, startProcess failed; pkg:", applicationInfo.packageName);
        return null;
    }

    @Override
    public boolean hasConnection(int i, IBinder iBinder) {
        return mServiceRouter.findRecordByToken(i, iBinder) != null;
    }

    /**
     * Kills every process of the user, walking from the end, then reports the user as stopped
     * without waiting for the deaths. Always returns 0.
     */
    public int stopUserProcesses(int i, IStopUserCallback.Stub iStopUserCallback) {
        synchronized (processes) {
            int size = processes.size();
            while (true) {
                int i2 = size - 1;
                if (size <= 0) {
                    break;
                }
                AppRecord appRecord = processes.valueAt(i2);
                if (appRecord.userId == i) {
                    Process.killProcess(appRecord.pid);
                }
                size = i2;
            }
        }
        try {
            iStopUserCallback.userStopped(i);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void releaseBinding(int i, IBinder iBinder) {
        mServiceRouter.releaseRecord(i, iBinder);
    }

    @Override
    public IBinder peekService(Intent intent, String str, int i) {
        synchronized (this) {
            Logger.debug("peekService, service:", intent, "resolvedType:", str, "userId:", Integer.valueOf(i));
            ServiceInfo resolveServiceInfo = resolveServiceInfo(intent, i);
            if (resolveServiceInfo == null) {
                return null;
            }
            ServiceRecord findServiceRecord = findServiceRecord(i, resolveServiceInfo);
            if (findServiceRecord != null) {
                ServiceRecord.ConnectionEntry findConnection = findServiceRecord.findConnection(intent);
                if (findConnection != null) {
                    return findConnection.binder;
                }
            }
            return null;
        }
    }

    @Override
    public boolean isServiceRecord(IBinder iBinder) {
        return iBinder instanceof ServiceRecord;
    }

    @Override
    public ComponentName getComponentForToken(int i, IBinder iBinder) {
        return mServiceRouter.getComponentForToken(i, iBinder);
    }

    public void sendOrderedUserBroadcast(Intent intent, DualUserHandle dualUserHandle, String str, BroadcastReceiver broadcastReceiver, Handler handler, int i, String str2, Bundle bundle) {
        Context context = HostContext.getInstance().getContext();
        if (dualUserHandle != null) {
            intent.putExtra(".dualplugin_|_user_id_", dualUserHandle.getIdentifier());
        }
        context.sendOrderedBroadcast(intent, null, broadcastReceiver, handler, i, str2, bundle);
    }

    @Override
    public List<String> getProcessPackages(int i) {
        synchronized (processes) {
            AppRecord appRecord = processes.get(i);
            if (appRecord != null) {
                return new ArrayList<>(appRecord.packages);
            }
            return Collections.emptyList();
        }
    }

    /**
     * The intent is sanitised before the user id extra is added, and is then sent from the host
     * context.
     */
    public void broadcastIntent(Intent intent, DualUserHandle dualUserHandle) {
        IntentUtils.sanitize(intent);
        Context context = HostContext.getInstance().getContext();
        if (dualUserHandle != null) {
            intent.putExtra(".dualplugin_|_user_id_", dualUserHandle.getIdentifier());
        }
        context.sendBroadcast(intent);
    }

    public void sendUserBroadcast(Intent intent, DualUserHandle dualUserHandle, String receiverPermission) {
        IntentUtils.sanitize(intent);
        Context context = HostContext.getInstance().getContext();
        if (dualUserHandle != null) {
            intent.putExtra(".dualplugin_|_user_id_", dualUserHandle.getIdentifier());
        }
        context.sendBroadcast(intent);
    }

    @Override
    public ComponentName getComponentForActivity(int i, IBinder iBinder) {
        return mServiceRouter.getComponentForActivity(i, iBinder);
    }

    @Override
    public void killProcessByName(String str, int i) {
        synchronized (processMap) {
            AppRecord appRecord = processMap.get(str, i);
            if (appRecord != null) {
                Process.killProcess(appRecord.pid);
            }
        }
    }

    /**
     * Handles a stub process that started on its own and is not yet registered. Its slot index is
     * read from its process name, and it is attached as the given package and process.
     */
    @Override
    public void startPluginProcess(String pkgName, String proName, int usrId) {
        int callingPid = CallerIdentity.getCallingPid();
        int uid = DualUserHandle.getUid(usrId, PluginStateManager.getInstance().getPluginAppId(pkgName));
        synchronized (this) {
            if (getProcessRecord(callingPid) == null) {
                ApplicationInfo info = PackageRegistry.getInstance().getApplicationInfo(pkgName, 0, usrId);
                // FLAG_HAS_CODE is forced on the info handed to the new process.
                info.flags |= ApplicationInfo.FLAG_HAS_CODE;
                int index = parsePluginIndex(findRunningProcessName(callingPid));
                if (index != -1) {
                    startNewProcess(uid, index, info, proName);
                }
            }
        }
    }

    @Override
    public String getProcessNameByPid(int i) {
        synchronized (processes) {
            AppRecord appRecord = processes.get(i);
            if (appRecord != null) {
                return appRecord.processName;
            }
            return null;
        }
    }

    /**
     * Unwraps a proxied broadcast. The original intent, optional target component and user id
     * travel as extras. The -10000 default makes a missing user id negative, so it is rejected.
     */
    public boolean handleBroadcastIntent(int i, ActivityInfo activityInfo, Intent intent, PendingResultData resultData) {
        Intent intent2 = (Intent) intent.getParcelableExtra(".dualplugin_|_itnt_");
        ComponentName componentName = (ComponentName) intent.getParcelableExtra(".dualplugin_|_component_");
        int intExtra = intent.getIntExtra(".dualplugin_|_user_id_", -10000);
        if (intent2 == null) {
            return false;
        }
        if (intExtra < 0) {
            Logger.warn(logTag, "Sent a broadcast without accountUsrId " + intent2);
            return false;
        }
        // The user id and i are combined into the uid that the target process is registered under.
        return dispatchIntent(DualUserHandle.getUid(intExtra, i), activityInfo, componentName, intent2, resultData);
    }

    /**
     * Stores the binder the service returned on the entry matching the intent, then delivers it to
     * every client already waiting on that entry. Later binds reuse this binder.
     */
    @Override
    public void publishService(IBinder iBinder, Intent intent, IBinder iBinder2, int userId) {
        synchronized (this) {
            ServiceRecord serviceRecord = (ServiceRecord) iBinder;
            Logger.debug("publishService, service:", iBinder2, "token:", iBinder, "userId:", Integer.valueOf(userId), "intent:", intent, "serviceRecord:", serviceRecord);
            if (serviceRecord != null) {
                ServiceRecord.ConnectionEntry findConnection = serviceRecord.findConnection(intent);
                if (findConnection != null) {
                    findConnection.binder = iBinder2;
                    for (IServiceConnection notifyServiceConnected : findConnection.connections) {
                        notifyServiceConnected(notifyServiceConnected, ComponentUtils.getComponentName(serviceRecord.serviceInfo), findConnection, false);
                    }
                }
            }
        }
    }

    /**
     * The launch is registered before the remote call. If the call throws, the pending result is
     * finished so an ordered broadcast is not left waiting.
     */
    private void launchInProcess(PluginNail pluginNail, int userId, ActivityInfo info, Intent intent, PendingResultData result) {
        ComponentName componentName = ComponentUtils.getComponentName(info);
        PendingRegistry.getInstance().prepareLaunch(userId, info, result);
        try {
            pluginNail.startPlugin(info.processName, componentName, intent, result);
        } catch (Throwable e) {
            if (result != null) {
                result.finish();
            }
        }
    }

    /**
     * Returns null when no running process of the host has this pid.
     */
    private String findRunningProcessName(int i) {
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
            if (runningAppProcessInfo.pid == i) {
                return runningAppProcessInfo.processName;
            }
        }
        return null;
    }

    /**
     * Reads the slot from a "<host package>:plugin<N>" name. For example, a ":plugin3" suffix
     * gives 3. Any other name, or a non-numeric suffix, gives -1.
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
    public ComponentName startService(IBinder iBinder, Intent intent, String str, int i) {
        ComponentName startServiceCommon;
        synchronized (this) {
            startServiceCommon = startServiceCommon(intent, true, i);
        }
        return startServiceCommon;
    }

    @Override
    public int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int userId) {
        Object[] objArr = new Object[]{"startActivity:", "intent:", intent, "Activityinfo:", info, "resultTo:", resultTo, "options:", options, "resultWho:", resultWho, "requestCode:", requestCode, "userId:", Integer.valueOf(userId)};
        Logger.debug(logTag, objArr);
        synchronized (this) {
            int startActivity = mServiceRouter.startActivity(userId, intent, info, resultTo, options, resultWho, requestCode);
            return startActivity;
        }
    }

    /**
     * Only sends kills. Records are removed later by the death callbacks.
     */
    @Override
    public void killAllProcesses() {
        synchronized (processes) {
            for (int i = 0; i < processes.size(); i++) {
                Process.killProcess(processes.valueAt(i).pid);
            }
        }
    }

    public AppRecord findProcess(String str, int i) {
        return processMap.get(str, i);
    }

    /**
     * A user id of -1 matches every user. Any process whose package set holds the package is
     * killed, including shared processes that host other packages too.
     */
    @Override
    public void killProcessesForPackage(String str, int i) {
        synchronized (processMap) {
            ArrayMap map = processMap.getMap();
            int size = map.size();
            AppRecord appRecord;
            while (true) {
                int i2 = size - 1;
                if (size <= 0) {
                    break;
                }
                RecordArray recordArray = (RecordArray) map.valueAt(i2);
                int i3 = 0;
                while (i3 < recordArray.size()) {
                    appRecord = (AppRecord) recordArray.valueAt(i3);
                    boolean z;
                    if (i == -1) {
                        z = true;
                    } else {
                        z = appRecord.userId == i;
                    }
                    if (z && appRecord.packages.contains(str)) {
                        Process.killProcess(appRecord.pid);
                    }
                    i3++;
                }
                size = i2;
            }
        }
    }

    @Override
    public void serviceDoneExecuting(IBinder binder, int i, int i2, int i3, int i4) {
        Logger.debug(logTag, "serviceDoneExecuting, token:", binder, "type:", i, "startId:", i2, " res:", i3, "userId:", i4);
        synchronized (this) {
            ServiceRecord serviceRecord = (ServiceRecord) binder;
            if (serviceRecord != null) {
                // Only type 2 drops the record. Other types are just logged.
                if (2 == i) {
                    synchronized (serviceRecords) {
                        serviceRecords.remove(serviceRecord);
                    }
                }
            }
        }
    }

    /**
     * Copies the intent so the user id extra is not added to the caller's intent.
     */
    public boolean bindServiceForUser(Intent intent, ServiceConnection serviceConnection, int i, DualUserHandle dualUserHandle) {
        Intent intent2 = new Intent(intent);
        if (dualUserHandle != null) {
            intent2.putExtra(".dualplugin_|_user_id_", dualUserHandle.getIdentifier());
        }
        return HostContext.getInstance().getContext().bindService(intent2, serviceConnection, i);
    }

    @Override
    public String getProcessPackage(int i) {
        synchronized (processes) {
            AppRecord appRecord = processes.get(i);
            if (appRecord != null) {
                String str = appRecord.appInfo.packageName;
                return str;
            }
            return null;
        }
    }

    @Override
    public PendingRecord getPendingRecord(IBinder iBinder) {
        return intentRegistry.getRecord(iBinder);
    }

    /**
     * An id of -1 stops the service whatever its startId is. Otherwise only the most recent
     * startId stops it, so an older stop request is ignored.
     */
    @Override
    public boolean stopServiceToken(ComponentName componentName, IBinder iBinder, int i, int i2) {
        synchronized (this) {
            ServiceRecord serviceRecord = (ServiceRecord) iBinder;
            if (serviceRecord != null) {
                if (serviceRecord.startId == i || i == -1) {
                    stopServiceRecord(serviceRecord, componentName);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An unknown pid falls back to the host's own uid, not an error value.
     */
    @Override
    public int getProcessUid(int i) {
        synchronized (processes) {
            AppRecord processRecord = getProcessRecord(i);
            if (processRecord != null) {
                return processRecord.uid;
            }
            return Process.myUid();
        }
    }

    /**
     * Counts the slots not occupied by a registered process.
     */
    @Override
    public int getFreeStubCount() {
        return ProcessLimits.MAX_PROCESSES - processes.size();
    }

    @Override
    public boolean hasProcess(int i) {
        boolean z;
        synchronized (processes) {
            z = getProcessRecord(i) != null;
        }
        return z;
    }

    @Override
    public int startProcessAndGetPid(String packageName, String processName, int userId) {
        int i;
        synchronized (this) {
            AppRecord record = startProcessIfNeeded(processName, userId, packageName);
            i = record != null ? record.pid : -1;
        }
        return i;
    }

    /**
     * Removes the connection from every entry that holds it and schedules an unbind for each. The
     * service is destroyed only if it was never started (startId <= 0) and no bindings remain.
     */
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
                if (serviceRecord.startId <= 0) {
                    if (serviceRecord.getBindingCount() <= 0) {
                        try {
                            ServiceScheduler.scheduleDestroyService(serviceRecord.process.service, serviceRecord);
                        } catch (RemoteException e2) {
                            Logger.debug(logTag, "scheduleUnbindService 2 exception", e2);
                        }
                        // Below API 21 the record is dropped here. Otherwise it stays until
                        // serviceDoneExecuting reports type 2 or its process dies.
                        if (Build.VERSION.SDK_INT < 21) {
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
                int i = size - 1;
                if (size <= 0) {
                    return false;
                }
                AppRecord valueAt = processes.valueAt(i);
                if (valueAt.userId == userId && valueAt.appInfo.packageName.equals(packageName)) {
                    return true;
                }
                size = i;
            }
        }
    }

    public AppRecord getProcessRecord(int pid) {
        return processes.get(pid);
    }

    @Override
    public void removePendingIntent(IBinder iBinder) {
        intentRegistry.cancelByBinder(iBinder);
    }

    @Override
    public boolean isPluginProcess(String processName) {
        if (parsePluginIndex(processName) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1 when a running record was found and stopped, and 0 when the intent does not
     * resolve or nothing is running.
     */
    @Override
    public int stopService(IBinder token, Intent service, String resolvedType, int userId) {
        synchronized (this) {
            ServiceInfo serviceInfo = resolveServiceInfo(service, userId);
            if (serviceInfo == null) {
                return 0;
            }
            ServiceRecord findServiceRecord = findServiceRecord(userId, serviceInfo);
            if (findServiceRecord == null) {
                return 0;
            }
            stopServiceRecord(findServiceRecord, ComponentUtils.getComponentName(serviceInfo));
            return 1;
        }
    }

    /**
     * Returns null when the process cannot be started or its nail binder is already dead.
     */
    @Override
    public IBinder getContentProvider(int userId, ProviderInfo providerInfo) {
        synchronized (processes) {
            getProcessRecord(CallerIdentity.getCallingPid());
        }
        String str = providerInfo.processName;
        AppRecord startProcessIfNeeded;
        synchronized (this) {
            startProcessIfNeeded = startProcessIfNeeded(str, userId, providerInfo.packageName);
        }
        if (startProcessIfNeeded == null || !startProcessIfNeeded.nail.asBinder().isBinderAlive()) {
            return null;
        }
        try {
            return startProcessIfNeeded.nail.getProvider(providerInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists only services whose process belongs to userId. A service counts as started once
     * startId is above 0.
     */
    @Override
    public DualParceledListSlice<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int userId) {
        DualParceledListSlice<ActivityManager.RunningServiceInfo> parceledListSlice;
        synchronized (serviceRecords) {
            ArrayList arrayList = new ArrayList(serviceRecords.size());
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
                    runningServiceInfo.clientCount = serviceRecord.getConnectionCount();
                    runningServiceInfo.service = ComponentUtils.getComponentName(serviceRecord.serviceInfo);
                    runningServiceInfo.started = serviceRecord.startId > 0;
                    arrayList.add(runningServiceInfo);
                }
            }
            parceledListSlice = new DualParceledListSlice<>(arrayList);
        }
        return parceledListSlice;
    }

    @Override
    public int getMaxProcessCount() {
        return HostContext.getInstance().getMaxProcesses();
    }

    @Override
    public String getPendingPackage(IBinder iBinder) {
        PendingRecord record = intentRegistry.getRecord(iBinder);
        if (record != null) {
            return record.packageName;
        }
        return null;
    }

    /**
     * Registers a pending record, then wraps the last intent in a host proxy component, so the
     * system-held PendingIntent targets the host. Returns null for empty intents or an unhandled
     * type.
     */
    @Override
    public PendingIntent getRedirectedPendingIntent(int type, String pkgName, String featureId, int callingUid, int userId, IBinder iBinder, String resultWho, int requestCode, List<Intent> list, List<String> resolveTypes, int flags, Bundle bundle) {
        String[] resTypes;
        Intent[] intents = list.toArray(new Intent[list.size()]);
        if (resolveTypes != null) {
            resTypes = resolveTypes.toArray(new String[resolveTypes.size()]);
        } else {
            resTypes = null;
        }
        Logger.debug(logTag, " type:", Integer.valueOf(type), " packageName:", pkgName, " freatureId:", featureId, " callingUid:", Integer.valueOf(callingUid), " userId:", Integer.valueOf(userId), " token:", iBinder, " resultWho:", resultWho, " requestCode:", Integer.valueOf(requestCode), " intents:", intents, " resolvedTypes:", resTypes, " flags:", Integer.valueOf(flags));
        PendingRecord getOrCreate = intentRegistry.getOrCreate(type, pkgName, featureId, callingUid, userId, iBinder, resultWho, requestCode, intents, resTypes, flags, bundle);
        if (getOrCreate == null) {
            Logger.info(logTag, "getIntentSender return null");
            return null;
        } else if (intents == null || intents.length == 0) {
            Logger.info(logTag, "intents is null or empty for getPendingIntent");
            return null;
        } else {
            Context context = HostContext.getInstance().getContext();
            // Only the last intent and the last resolved type are used.
            Intent newIntent = intents[intents.length - 1];
            String type2 = resTypes == null ? null : resTypes[resTypes.length - 1];
            PendingIntent pendingIntent;
            String extraTarget = getOrCreate.getTargetPackage();
            String hostPackage = HostContext.getInstance().getPackageName();
            Logger.info(logTag, "getIntentSender, type: " + type);
            // Wrap the real intent in one of the host's proxy components
            switch (type) {
                case 2:
                    Intent newIntent2 = ProxyIntents.newIntent(hostPackage, PluginPlaceHolderPendingActivity.class.getName(), newIntent, extraTarget, userId, false, extraTarget);
                    if (VersionUtils.isActivityOptionsSupported()) {
                        pendingIntent = PendingIntent.getActivity(context, requestCode, newIntent2, flags, bundle);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, requestCode, newIntent2, flags);
                    }
                    break;
                case 1:
                    pendingIntent = PendingIntent.getBroadcast(context, requestCode, ProxyIntents.newIntent(hostPackage, ProxyPendingReceiver.class.getName(), newIntent, extraTarget, userId, false, extraTarget), flags);
                    break;
                case 5:
                // Types 4 and 5 share the service proxy. type == 5 is passed on as the proxy's
                // flag.
                case 4:
                    newIntent.setDataAndType(newIntent.getData(), type2);
                    pendingIntent = PendingIntent.getService(context, requestCode, ProxyIntents.newIntent(hostPackage, ProxyPendingService.class.getName(), newIntent, extraTarget, userId, type == 5, extraTarget), flags);
                    break;
                default:
                    String concat = StringUtils.concat("redirectIntentSender could not handle this type: ", type);
                    Logger.error(logTag, concat);
                    return null;
            }
            // The record is keyed by the PendingIntent's binder so later lookups by that binder
            // find it.
            if (pendingIntent != null) {
                IBinder asBinder = ProxyIntents.getInterface(pendingIntent).asBinder();
                intentRegistry.attach(getOrCreate, asBinder, pendingIntent);
            }
            Logger.info(logTag, "return pendingIntent");
            return pendingIntent;
        }
    }

    /**
     * Every intent must resolve before anything starts. One unresolvable intent returns -1 and
     * none are launched.
     */
    @Override
    public int startActivities(Intent[] intentArr, String[] strArr, IBinder iBinder, Bundle bundle, int i) {
        synchronized (this) {
            ActivityInfo[] activityInfoArr = new ActivityInfo[intentArr.length];
            for (int i2 = 0; i2 < intentArr.length; i2++) {
                ActivityInfo activityInfo = HostContext.getInstance().resolveActivity(intentArr[i2], i);
                if (activityInfo == null) {
                    return -1;
                }
                activityInfoArr[i2] = activityInfo;
            }
            int startActivities = mServiceRouter.startActivities(i, intentArr, activityInfoArr, strArr, iBinder, bundle);
            return startActivities;
        }
    }

    @Override
    public String getProcessNameForToken(int i, IBinder iBinder) {
        return mServiceRouter.getProcessNameForToken(i, iBinder);
    }

    @Override
    public String getPackageForToken(int i, IBinder iBinder) {
        return mServiceRouter.getPackageForToken(i, iBinder);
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
     * Fails hard if the host's own package info cannot be read. The instance is published only
     * after that check, so getInstance returns null until setup has completed.
     */
    public void setup(Context context) {
        StyleCache.init(context);
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // GET_ACTIVITIES | GET_PROVIDERS | GET_META_DATA
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 137);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when getPackageInfo threw NameNotFoundException.
        if (packageInfo == null) {
            throw new RuntimeException(StringUtils.newBuilder("Unable to found PackageInfo : ").append(context.getPackageName()).toString());
        }
        sInstance.set(this);
    }

    @Override
    public void unregisterPendingRecord(IBinder iBinder, String pendingRecord) {
        intentRegistry.register(iBinder, pendingRecord);
    }

    /**
     * Returns 1 when a service record exists or was created, and 0 when the intent does not
     * resolve or no service is running and auto-create is off.
     */
    @Override
    public int bindService2(IBinder iBinder, IBinder iBinder2, Intent intent, String str, IServiceConnection iServiceConnection, int i, int i2) {
        int i3;
        synchronized (this) {
            Logger.debug(logTag, "bindService, callar:", iBinder, "token:", iBinder2, "service:", intent, "resolveType:", str, "connection:", iServiceConnection, "flags", Integer.valueOf(i), "userId:", Integer.valueOf(i2));
            ServiceInfo resolveServiceInfo = resolveServiceInfo(intent, i2);
            if (resolveServiceInfo == null) {
                return 0;
            }
            ServiceRecord findServiceRecord = findServiceRecord(i2, resolveServiceInfo);
            // BIND_AUTO_CREATE
            if (findServiceRecord == null && (i & 1) != 0) {
                startServiceCommon(intent, false, i2);
                findServiceRecord = findServiceRecord(i2, resolveServiceInfo);
            }
            if (findServiceRecord == null) {
                i3 = 0;
            } else {
                ServiceRecord.ConnectionEntry findConnection = findServiceRecord.findConnection(intent);
                // With no live published binder, a plain bind is scheduled and the client is told
                // later through publishService.
                if (findConnection == null || findConnection.binder == null || !findConnection.binder.isBinderAlive()) {
                    try {
                        ServiceScheduler.scheduleBindService(findServiceRecord.process.service, findServiceRecord, intent, false, 0);
                    } catch (RemoteException e) {
                        Logger.debug(logTag, "scheduleBindService 2 exception", e);
                    }
                } else {
                    // bound is set by setIntentRedeliver. When set, a rebind is scheduled before
                    // the cached binder is handed over.
                    if (findConnection.bound) {
                        try {
                            ServiceScheduler.scheduleBindService(findServiceRecord.process.service, findServiceRecord, intent, true, 0);
                        } catch (RemoteException e2) {
                            Logger.debug(logTag, "scheduleBindService 1 exception", e2);
                        }
                    }
                    notifyServiceConnected(iServiceConnection, new ComponentName(findServiceRecord.serviceInfo.packageName, findServiceRecord.serviceInfo.name), findConnection, false);
                }
                findServiceRecord.restartTime = SystemClock.uptimeMillis();
                // The connection is recorded only after dispatch. unbindService and
                // findRecordByConnection find it through this entry.
                findServiceRecord.bind(intent, iServiceConnection);
                i3 = 1;
            }
        }
        return i3;
    }

    @Override
    public void releasePendingIntent(IBinder iBinder) {
        intentRegistry.removeRecord(iBinder);
    }

    /**
     * Sets the flag that bindService2 reads to decide on a rebind.
     */
    @Override
    public void setIntentRedeliver(IBinder iBinder, Intent intent, boolean z, int i) {
        synchronized (this) {
            ServiceRecord serviceRecord = (ServiceRecord) iBinder;
            if (serviceRecord != null) {
                ServiceRecord.ConnectionEntry findConnection = serviceRecord.findConnection(intent);
                if (findConnection != null) {
                    findConnection.bound = z;
                }
            }
        }
    }

    @Override
    public void logIntentArray(Intent[] intentArr) {
        Logger.info(logTag, "testIntentArray was call");
    }

    /**
     * The caller is identified by its pid. An unregistered caller is ignored, and a registered one
     * is marked started and its ready gate opened.
     */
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

    /**
     * Callbacks from pids without a record are dropped.
     */
    @Override
    public void notifyActivityCreated(ComponentName componentName, ComponentName componentName2, IBinder iBinder, Intent intent, String str, int i, int i2, int i3) {
        AppRecord processRecord = getProcessRecord(Binder.getCallingPid());
        Logger.debug(logTag, "onActivityCreated, component:", componentName, "caller:", componentName2, "token:", iBinder, "intent:", intent, "affinity:", str, "taskId:", Integer.valueOf(i), "launchMode:", Integer.valueOf(i2), "flags:", Integer.valueOf(i3), "targetApp:", processRecord);
        if (processRecord != null) {
            mServiceRouter.notifyActivityCreated(processRecord, componentName, componentName2, iBinder, intent, str, i, i2, i3);
        }
    }

    @Override
    public void onRecordBound(IBinder iBinder, Intent intent, String str, IBinder iBinder2, String str2, int i, int i2, int i3, Bundle bundle) {
    }
}
