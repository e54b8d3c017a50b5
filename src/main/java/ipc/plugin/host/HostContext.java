/*
 * Connects the app to the clone engine in each of its processes. attach stores the host context
 * and loads saved clone state; only in the main process does it install PluginServiceManager and
 * the proxy-broadcast receiver. setCallback then runs the app's init steps and releases waiters on
 * the ready condition. Installs and uninstalls change PluginStateManager's package records under
 * its lock and update PackageRegistry, then notify registered IPackageObservers outside the lock.
 * Queries read the same records.
 */
package ipc.plugin.host;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.ConditionVariable;
import android.os.RemoteException;

import com.lansavel.cloner.androidstub.pclable.InstallResult;
import com.lansavel.cloner.androidstub.pclable.InstalledAppInfo;
import com.lansavel.cloner.androidstub.pclable.PendingResultData;
import com.lansavel.cloner.androidstub.pm.PluginPackageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.binding.PluginServiceManager;
import app.binding.ProxyIntents;
import app.cloner.plugin.hook.proxy.callback.LifecycleCallbacks;
import app.cloner.plugin.hook.proxy.callback.NameProcessor;
import app.cloner.plugin.hook.proxy.callback.TaskDescriptionProcessor;
import app.dual.core.hooks.ApplicationHook;
import app.ipc2.IPackageObserver;
import common.util.Logger;
import core.virtual.runtime.base.component.ComponentUtils;
import core.virtual.runtime.client.stub.ProcessLimits;
import core.virtual.runtime.server.pm.PackageRegistry;
import core.virtual.runtime.server.pm.PluginPackageManager;
import core.virtual.runtime.server.pm.PluginStateManager;

/**
 * The engine as the app sees it: the host's context, the clones of the virtual space and the
 * hooks that the app registers for clone activities.
 */
public class HostContext {

    public static final String TAG = Logger.tagOf(HostContext.class);
    public static HostContext instance;

    /**
     * Set by attach; getContext, getPackageName and installApk depend on it, so attach must run
     * first.
     */
    private Context context;
    /**
     * Closed until setCallback finishes; once opened it stays open, so later waiters pass at once.
     */
    private final ConditionVariable readyCondition = new ConditionVariable();
    /**
     * Copy-on-write lists let notifyObservers iterate a snapshot while observers are added or
     * removed, including removal from inside that loop.
     */
    private final List<IPackageObserver> observers = new CopyOnWriteArrayList<>();
    public final List<LifecycleCallbacks> lifecycleCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Only one processor of each kind is kept, so registering again replaces the previous one.
     */
    public NameProcessor nameProcessor;
    public TaskDescriptionProcessor taskDescriptionProcessor;

    /**
     * Called in this order once the application is created: onHostAttached, onRegisterHooks,
     * onReady.
     */
    public interface InitCallback {
        void onReady();

        void onHostAttached();

        void onRegisterHooks();
    }

    public static HostContext get() {
        return getInstance();
    }

    public static synchronized HostContext getInstance() {
        if (instance == null) {
            instance = new HostContext();
        }
        return instance;
    }

    /**
     * Runs in every process of the app. The host's main process also runs the engine's service
     * side and its receiver for proxied broadcasts.
     */
    public void attach(Context base) {
        context = base;
        // Runs before the main-process check, so every process reads the saved clone records.
        PluginStateManager.getInstance().load(base);
        // The main process is the one whose name equals the package name; other processes of the
        // app skip the service side and the receiver.
        if (base.getPackageName().equals(ActivityThread.currentProcessName())) {
            PluginServiceManager.install(base);
            base.registerReceiver(new ProxyBroadcastReceiver(), new IntentFilter(ComponentUtils.ACTION_PROXY_BROADCAST));
        }
    }

    public void setCallback(InitCallback callback) {
        // Runs the three steps synchronously on the caller's thread; calling setCallback again
        // runs them again.
        callback.onHostAttached();
        callback.onRegisterHooks();
        callback.onReady();
        // Opened only after onReady returns, so a waiter never proceeds before all three steps are
        // done.
        readyCondition.open();
    }

    /**
     * Opened once the app has run its InitCallback; stub processes wait on it before taking work.
     */
    public ConditionVariable getReadyCondition() {
        return readyCondition;
    }

    public void registerCallbacks(ApplicationHook hook) {
        hook.application.registerActivityLifecycleCallbacks(hook);
    }

    public void registerLifecycle(LifecycleCallbacks callbacks) {
        lifecycleCallbacks.add(callbacks);
    }

    public void registerNameProcessor(NameProcessor processor) {
        nameProcessor = processor;
    }

    public void registerTaskDescriptionProcessor(TaskDescriptionProcessor processor) {
        taskDescriptionProcessor = processor;
    }

    public Context getContext() {
        return context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public int getMaxProcesses() {
        return ProcessLimits.MAX_PROCESSES;
    }

    /**
     * True for an activity of a clone's package; the host's own activities are not.
     */
    public boolean isPluginActivity(Activity activity) {
        ComponentName component = activity.getComponentName();
        // A null component gives false; otherwise the check is by package name alone, for any
        // user.
        return component != null && isPluginPresent(component.getPackageName());
    }

    /**
     * Adds the APK's package to the virtual space for user 0, under a new appId the first time.
     * The flags are the caller's install options and are passed on to no one.
     */
    public InstallResult installApk(String path, int flags) {
        // A null parse result ends the install with a failed result, and no observer is told
        // anything.
        PackageInfo info = PackageRegistry.parse(context, path);
        if (info == null) {
            Logger.warn(TAG, "not an APK: " + path);
            return new InstallResult(null, false);
        }
        String packageName = info.packageName;
        // Progress is reported at 50 before any record changes; no other progress value is sent.
        notifyObservers(new ObserverCall() {
            @Override
            public void call(IPackageObserver observer) throws RemoteException {
                observer.onPackageProgress(packageName, 50);
            }
        });
        PluginStateManager state = PluginStateManager.getInstance();
        synchronized (state) {
            // An existing record keeps its appId. For example, a second install of the same
            // package only replaces apkPath and adds user 0, and appId stays unchanged.
            PluginPackageLite lite = state.packages.get(packageName);
            if (lite == null) {
                lite = new PluginPackageLite();
                lite.packageName = packageName;
                lite.appId = state.nextAppId();
                state.packages.put(packageName, lite);
            }
            lite.apkPath = path;
            lite.users.add(0);
            // Persisted while the lock is held, so the saved state matches the map that other
            // locked readers see.
            state.save();
        }
        PackageRegistry.getInstance().put(info);
        // Observers hear onPackageInstalled before onPackageInstalledForUser for user 0.
        notifyObservers(new ObserverCall() {
            @Override
            public void call(IPackageObserver observer) throws RemoteException {
                observer.onPackageInstalled(packageName);
            }
        });
        notifyObservers(new ObserverCall() {
            @Override
            public void call(IPackageObserver observer) throws RemoteException {
                observer.onPackageInstalledForUser(0, packageName);
            }
        });
        return new InstallResult(packageName, true);
    }

    /**
     * Kills the clone's processes of that user and forgets it for the user; with no user left the
     * clone is gone.
     */
    public boolean uninstallPlugin(String packageName, int userId) {
        PluginServiceManager manager = PluginServiceManager.getInstance();
        // Processes are killed before the record is checked, so this also runs for a package or
        // user that is not installed.
        if (manager != null) {
            manager.killProcessesForPackage(packageName, userId);
        }
        boolean gone;
        PluginStateManager state = PluginStateManager.getInstance();
        synchronized (state) {
            PluginPackageLite lite = state.packages.get(packageName);
            // An unknown package, or a user not in the record, returns false without saving or
            // notifying.
            if (lite == null || !lite.users.remove(userId)) {
                return false;
            }
            lite.launchedUsers.remove(userId);
            // For example, a clone in users 0 and 1 uninstalled for user 1 keeps its record and
            // registry entry. Uninstalling user 0 next removes both and also sends
            // onPackageUninstalled.
            gone = lite.users.isEmpty();
            if (gone) {
                state.packages.remove(packageName);
                PackageRegistry.getInstance().remove(packageName);
            }
            state.save();
        }
        // Notifications go out after the lock is released, so observer calls never run while the
        // state lock is held.
        notifyObservers(new ObserverCall() {
            @Override
            public void call(IPackageObserver observer) throws RemoteException {
                observer.onPackageRemoved(userId, packageName);
            }
        });
        if (gone) {
            notifyObservers(new ObserverCall() {
                @Override
                public void call(IPackageObserver observer) throws RemoteException {
                    observer.onPackageUninstalled(packageName);
                }
            });
        }
        return true;
    }

    public InstalledAppInfo getInstalledInfo(String packageName, int userId) {
        PluginPackageLite lite = PluginPackageManager.getPackageLite(packageName);
        // Null when the package is unknown or is not installed for that user.
        return lite != null && lite.users.contains(userId) ? new InstalledAppInfo(lite) : null;
    }

    public List<InstalledAppInfo> getInstalledList(int userId) {
        List<InstalledAppInfo> list = new ArrayList<>();
        PluginStateManager state = PluginStateManager.getInstance();
        // Reads under the same lock as install and uninstall, so the list is built from one
        // consistent state; it is empty when no clone has that user.
        synchronized (state) {
            for (PluginPackageLite lite : state.packages.values()) {
                if (lite.users.contains(userId)) {
                    list.add(new InstalledAppInfo(lite));
                }
            }
        }
        return list;
    }

    public boolean isPluginPresent(String packageName) {
        return PluginPackageManager.getPackageLite(packageName) != null;
    }

    public boolean isInstalledForUser(int userId, String packageName) {
        return getInstalledInfo(packageName, userId) != null;
    }

    public ActivityInfo resolveActivity(Intent intent, int userId) {
        return PackageRegistry.getInstance().resolveActivity(intent, userId);
    }

    public ServiceInfo resolveService(Intent intent, int userId) {
        return PackageRegistry.getInstance().resolveService(intent, userId);
    }

    public void registerObserver(IPackageObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(IPackageObserver observer) {
        observers.remove(observer);
    }

    private interface ObserverCall {
        void call(IPackageObserver observer) throws RemoteException;
    }

    /**
     * Iterates a snapshot, so removing inside the loop is allowed. An observer that throws
     * RemoteException is dropped; other exceptions propagate to the caller.
     */
    private void notifyObservers(ObserverCall call) {
        for (IPackageObserver observer : observers) {
            try {
                call.call(observer);
            } catch (RemoteException e) {
                observers.remove(observer);
            }
        }
    }

    /**
     * Takes the host-only broadcasts that ProxyPendingReceiver sends and delivers the clone's
     * intent to each clone receiver that it targets, starting the receiver's process if needed.
     */
    public static class ProxyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent real = intent.getParcelableExtra(ProxyIntents.EXTRA_REAL_INTENT);
            // A missing user extra gives -1, which selects only clones recorded for user -1.
            int userId = intent.getIntExtra(ProxyIntents.EXTRA_USER_ID, -1);
            PluginServiceManager manager = PluginServiceManager.getInstance();
            // Without a wrapped intent, or without the service side running, the broadcast is
            // ignored.
            if (real == null || manager == null) {
                return;
            }
            // An explicit component's package wins over the intent's package. With neither, target
            // is null and every clone of the user is tried.
            String target = real.getComponent() != null ? real.getComponent().getPackageName() : real.getPackage();
            for (InstalledAppInfo app : getInstance().getInstalledList(userId)) {
                if (target != null && !target.equals(app.packageName)) {
                    continue;
                }
                for (ActivityInfo receiver : PackageRegistry.getInstance().queryReceivers(app.packageName, real)) {
                    // Process starts are serialized on the manager's lock; delivery itself runs
                    // outside it.
                    synchronized (manager) {
                        manager.startProcessIfNeeded(receiver.processName, userId, receiver.packageName);
                    }
                    // Each receiver gets its own PendingResultData.
                    manager.handleBroadcastIntent(app.appId, receiver, intent, new PendingResultData());
                }
            }
        }
    }
}
