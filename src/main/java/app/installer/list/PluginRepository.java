/*
 * Keeps an in-memory list of plugin apps installed in the host and mirrors it to observers through
 * LiveData. Host calls for install, uninstall, query and observer registration are queued on the
 * serial executor, so they run one after another in submission order. Results from queries and
 * from host package callbacks are merged into pluginList on the main handler. installPlugins first
 * merges placeholder entries with fresh ids so they appear right away. Callbacks delivered through
 * PackageStatusListener then update the progress and install state of the matching entries.
 * Entries are matched by package name ignoring case, and kept sorted by appId.
 */
package app.installer.list;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.lansavel.cloner.androidstub.pclable.InstallResult;
import com.lansavel.cloner.androidstub.pclable.InstalledAppInfo;

import app.ipc2.IPackageObserver;
import common.util.Logger;
import common.util.ObjectFormatter;
import core.ExecutorHolder;
import ipc.plugin.host.HostContext;
import model.AppInfo;
import model.PluginAppInfo;
import model.TaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class PluginRepository {
    public static final String TAG = Logger.tagOf(PluginRepository.class);
    /**
     * volatile supports the double-checked lock in getInstance.
     */
    public static volatile PluginRepository instance;
    /**
     * Every path that adds an entry first checks for an existing name ignoring case, so no two
     * entries share a package name.
     */
    public ArrayList<PluginAppInfo> pluginList;

    public MutableLiveData<ArrayList<PluginAppInfo>> pluginLiveData;

    public PackageStatusListener observer;

    /**
     * new Handler() binds to the looper of the thread that runs the constructor. getInstance must
     * therefore first be called on a thread with a Looper, and merges and status updates run on
     * that looper.
     */
    public Handler mainHandler;


    public PluginRepository() {
        pluginList = new ArrayList<>();
        pluginLiveData = new MutableLiveData<>();
        mainHandler = new Handler();
        // Created once and reused, so unregisterPackageObserver hands the host the same object
        // that registerPackageObserver registered.
        observer = new PackageStatusListener(this);
    }

    public static PluginRepository getInstance() {
        if (null == instance) {
            synchronized (PluginRepository.class) {
                if (null == instance) {
                    instance = new PluginRepository();
                }
            }
        }

        return instance;
    }


    /**
     * This is a direct host call made on the calling thread. installPlugins calls it on the serial
     * executor.
     */
    public InstallResult installPlugin(AppInfo appInfo) {
        Logger.info(TAG, "add plugin: " + appInfo.toString());
        // 104 is the install flag mask passed to the host
        return HostContext.get().installApk(appInfo.path, 104);
    }

    /**
     * Only returns the shared LiveData. Filling it is left to loadAllPlugins and the merge paths.
     */
    public LiveData<ArrayList<PluginAppInfo>> getPluginLiveData(Context context) {
        return pluginLiveData;
    }

    public ArrayList<PluginAppInfo> getPluginList() {
        return pluginList;
    }

    /**
     * Placeholders are merged before any install starts, so the list can show the apps at once.
     * The installs then run in list order on the serial executor, each after the previous one
     * returns. Progress and completion arrive through PackageStatusListener rather than through
     * this task.
     */
    public void installPlugins(final List<AppInfo> apps) {
        addTempPlugins(apps);
        Tasks.call(ExecutorHolder.serialExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (AppInfo app : apps) {
                    installPlugin(app);
                }
                return null;
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {


            }
        });
    }

    /**
     * Reads the last value set on the LiveData, so a posted list that has not yet been delivered
     * is not seen. Returns false before the first value arrives.
     */
    public boolean isPluginInstalled(String packageName) {
        if (pluginLiveData.getValue() == null) {
            return false;
        }
        for (PluginAppInfo appInfo : pluginLiveData.getValue()) {
            if (appInfo.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The query is queued behind any pending installs or removals on the serial executor. When an
     * entry with that name is already in pluginList, for example a placeholder, the existing
     * object is kept.
     */
    public LiveData<ArrayList<PluginAppInfo>> loadAllPlugins(final Context context) {

        Tasks.call(ExecutorHolder.serialExecutor, new Callable<ArrayList<PluginAppInfo>>() {


            @Override
            public ArrayList<PluginAppInfo> call() throws Exception {
                return queryInstalledPlugins(context);
            }
        }).addOnCompleteListener(new OnCompleteListener<ArrayList<PluginAppInfo>>() {
            @Override
            public void onComplete(@NonNull Task<ArrayList<PluginAppInfo>> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    Logger.info(getTag(), "server installed plugin count:" + task.getResult().size());
                    mergePlugins(task.getResult(), 0);

                } else if (!task.isSuccessful()) {
                    Logger.error(getTag(), "load all plugin failed, err:" + ((task.getException() != null) ? task.getException() : "unkown"));
                }
            }
        });

        return pluginLiveData;


    }

    /**
     * Registration goes through the serial executor, so it is ordered with the other host calls. A
     * failure is only logged.
     */
    public void registerPackageObserver(LifecycleOwner owner, final Observer<ArrayList<TaskStatus>> observer) {
        Tasks.call(ExecutorHolder.serialExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HostContext.get().registerObserver(PluginRepository.this.observer);
                return null;
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    Logger.error(getTag(), task.getException(), "register package observer failed");
                }
            }
        });

    }


    /**
     * A null plugin or a null or empty name does nothing. The local list changes on the calling
     * thread before the host uninstall is queued, so observers drop the entry even if the
     * uninstall then fails.
     */
    public void removePlugin(final PluginAppInfo plugin) {
        if (plugin == null) {
            return;
        } else if (plugin.packageName == null || plugin.packageName.isEmpty()) {
            return;
        }

        // Only the first entry with a case-insensitive name match is removed. A copy of the list
        // is posted, so a screen that observes pluginLiveData later does not show the entry again.
        Iterator<PluginAppInfo> iterator = pluginList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().packageName.equalsIgnoreCase(plugin.packageName)) {
                iterator.remove();
                break;
            }
        }
        pluginLiveData.postValue(new ArrayList<PluginAppInfo>(pluginList));

        try {

            // The catch only sees errors thrown while the task is submitted. An error inside the
            // task reaches the listener, which logs only on success.
            Tasks.call(ExecutorHolder.serialExecutor, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    HostContext.get().uninstallPlugin(plugin.packageName, 0);
                    return null;
                }
            }).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Logger.debug(getTag(), " remove:%s", plugin);
                    }
                }
            });


        } catch (Throwable throwable) {

            Logger.debug(TAG, "remove (%s) exception.", plugin);
        }
    }


    public void unregisterPackageObserver() {
        Tasks.call(ExecutorHolder.serialExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HostContext.get().unregisterObserver(observer);
                return null;
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Logger.info(getTag(), "unregister package observer succ.");
                } else {
                    Logger.error(getTag(), task.getException(), "unregister package observer failed");
                }
            }
        });

    }

    /**
     * Ids continue from the current maximum, so placeholders sort after existing entries. With a
     * maximum appId of 7 and two apps, the placeholders get 8 and 9. The maximum is read on the
     * calling thread, before the posted merge runs.
     */
    private void addTempPlugins(List<AppInfo> appInfos) {
        ArrayList<PluginAppInfo> tempPlugins = new ArrayList<>();

        int tempId = getMaxAppId();

        for (AppInfo appInfo : appInfos) {
            PluginAppInfo pluginAppInfo = new PluginAppInfo(appInfo);

            pluginAppInfo.appId = ++tempId;

            tempPlugins.add(pluginAppInfo);

        }
        Logger.debugValues(TAG, "addTempApps:", tempPlugins, ",appInfos:", appInfos);
        mergePlugins(tempPlugins, 0);


    }


    /**
     * Keeps only packages whose plugin is present and that are installed for user 0. A null host
     * list gives an empty result.
     */
    private ArrayList<PluginAppInfo> queryInstalledPlugins(Context context) {

        HostContext hostContext = HostContext.get();

        List<InstalledAppInfo> installedApps = hostContext.getInstalledList(0);

        if (installedApps == null) {
            return new ArrayList<>();
        }

        ArrayList<PluginAppInfo> installedPlugins = new ArrayList<>();

        for (InstalledAppInfo installedAppInfo : installedApps) {
            if (!hostContext.isPluginPresent(installedAppInfo.packageName))
                continue;

            PluginAppInfo plugin = new PluginAppInfo(context, installedAppInfo);

            if (hostContext.isInstalledForUser(0, installedAppInfo.packageName)) {
                installedPlugins.add(plugin);
            }
        }
        return installedPlugins;
    }

    /**
     * An incoming entry is added only when no entry has the same name ignoring case, so on a clash
     * the entry already in the list wins. Later entries from the same batch are checked against
     * earlier ones, because those have just been appended.
     */
    private void mergePlugins(final ArrayList<PluginAppInfo> plugins, long delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                for (PluginAppInfo plugin : plugins) {
                    boolean isContain = false;
                    for (PluginAppInfo info : pluginList) {
                        if (info.packageName.equalsIgnoreCase(plugin.packageName)) {

                            isContain = true;
                            break;
                        }
                    }
                    if (!isContain) {
                        pluginList.add(plugin);
                    }
                }

                Collections.sort(pluginList, new PositionComparator());

                // Posts pluginList itself, while the other update paths post a copy.
                pluginLiveData.postValue(pluginList);
            }
        }, delay);


    }


    /**
     * The update runs one second later on the main handler. If no entry matches, the host record
     * for the package is fetched and added as a new entry, then the list is re-sorted. The
     * matching entry is then updated. An installing status copies progress, and an installed
     * status sets progress to 100 and clears the installing and loading flags. Any other status
     * posts nothing.
     */
    private void notifyPackageStatusChanged(final TaskStatus status) {

        // Status callbacks can arrive from the host while this object is still running its
        // constructor, before mainHandler is set, so such updates are dropped.
        if (mainHandler == null) {
            return;
        }

        Logger.info(TAG, "notifyPackageStatusChanged:" + ObjectFormatter.format(status));

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                boolean isContain = false;
                for (PluginAppInfo source : pluginList) {

                    if (source.packageName.equalsIgnoreCase(status.packageName)) {

                        isContain = true;
                        break;
                    }
                }

                if (!isContain) {
                    InstalledAppInfo installedInfo = HostContext.get().getInstalledInfo(status.packageName, 0);
                    if (installedInfo != null) {
                        pluginList.add(new PluginAppInfo(HostContext.get().getContext(), installedInfo));
                        Collections.sort(pluginList, new PositionComparator());
                    }
                }


                for (PluginAppInfo appInfo : pluginList) {

                    if (appInfo.packageName.equalsIgnoreCase(status.packageName)) {
                        if (status.isFailed()) {

                        } else if (status.isInstalling()) {
                            appInfo.progress = status.progress;
                            pluginLiveData.postValue(new ArrayList<PluginAppInfo>(pluginList));

                        } else if (status.isInstalled()) {
                            appInfo.progress = 100;
                            appInfo.installing = false;
                            appInfo.loading = false;
                            pluginLiveData.postValue(new ArrayList<PluginAppInfo>(pluginList));

                        }

                        // Because names are unique, stopping at the first match covers the whole
                        // list.
                        break;
                    }

                }
            }
        }, 1000);
    }

    /**
     * Returns 0 for an empty list. Ids of 0 or below never raise the maximum, so the result is
     * never negative.
     */
    private int getMaxAppId() {
        int maxAppId = 0;
        if (pluginList.isEmpty()) {
            return maxAppId;
        } else {
            for (PluginAppInfo appInfo : pluginList) {
                if (appInfo.appId > maxAppId) {
                    maxAppId = appInfo.appId;
                }
            }
        }

        return maxAppId;
    }

    // Status codes: 1 installing, 2 installed, 3 uninstalled.
    public static class PackageStatusListener extends IPackageObserver.PackageObserverStub {
        public PluginRepository owner;

        public PackageStatusListener(PluginRepository owner) {
            this.owner = owner;
        }

        @Override
        public void onPackageUninstalled(String packageName) throws RemoteException {
            owner.notifyPackageStatusChanged(new TaskStatus(packageName, 3, 100));
        }

        @Override
        public void onPackageInstalled(String packageName) throws RemoteException {
            owner.notifyPackageStatusChanged(new TaskStatus(packageName, TaskStatus.StatusDef.STATUS_INSTALLED, 100));
        }

        @Override
        public void onPackageRemoved(int userId, String packageName) throws RemoteException {
            owner.notifyPackageStatusChanged(new TaskStatus(packageName, 3, 100));
        }

        @Override
        public void onPackageProgress(String packageName, int progress) throws RemoteException {
            owner.notifyPackageStatusChanged(new TaskStatus(packageName, TaskStatus.StatusDef.STATUS_INSTALLING, progress));
        }

        @Override
        public void onPackageInstalledForUser(int userId, String packageName) throws RemoteException {
            owner.notifyPackageStatusChanged(new TaskStatus(packageName, TaskStatus.StatusDef.STATUS_INSTALLED, 100));
        }
    }

    /**
     * Orders by ascending appId, comparing instead of subtracting so extreme ids cannot overflow.
     * Collections.sort is stable, so entries with equal ids keep their relative order.
     */
    public class PositionComparator implements Comparator<PluginAppInfo> {
        public int compare(PluginAppInfo item0, PluginAppInfo item1) {

            int appId0 = item0.appId;
            int appId1 = item1.appId;

            if (appId0 > appId1) {
                return 1;
            } else if (appId0 == appId1) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    public static String getTag() {
        return TAG;
    }

}
