/*
 * Builds the list of apps on the device that can be offered for installation, and publishes it
 * through LiveData. loadAllApps runs the package query on a background executor. It posts the
 * result into the one MutableLiveData held by a lazily created singleton, so every load refreshes
 * every observer of that object. queryInstalledApps walks the PackageManager's installed packages
 * and drops this app, system packages and names matched by PackageFilters. For each package it
 * keeps, it asks the host whether that package already has installed users.
 */
package app.installer.list;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.lansavel.cloner.androidstub.pclable.InstalledAppInfo;

import common.util.Logger;
import core.ExecutorHolder;
import engine.PackageFilters;
import ipc.plugin.host.HostContext;
import model.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AppListRepository {
    public static final String TAG = Logger.tagOf(AppListRepository.class);

    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed object to
     * other threads.
     */
    public static volatile AppListRepository instance;

    public MutableLiveData<ArrayList<AppInfo>> appLiveData;

    public AppListRepository() {
        appLiveData = new MutableLiveData<>();
    }

    /**
     * The outer null test avoids taking the class lock once the instance exists. The inner test
     * stops two threads that both saw null from each creating an instance.
     */
    public static AppListRepository getInstance() {
        if (null == instance) {
            synchronized (AppListRepository.class) {
                if (null == instance) {
                    instance = new AppListRepository();
                }
            }
        }

        return instance;
    }


    /**
     * Returns the shared LiveData at once, and the list arrives later through postValue. A null
     * result posts nothing and a failure is only logged, so observers keep whatever list they last
     * had.
     */
    public LiveData<ArrayList<AppInfo>> loadAllApps(final Context context) {

        Tasks.call(ExecutorHolder.backgroundExecutor, new Callable<ArrayList<AppInfo>>() {
            @Override
            public ArrayList<AppInfo> call() throws Exception {
                return listInstalledApps(context);
            }
        }).addOnCompleteListener(new OnCompleteListener<ArrayList<AppInfo>>() {
            @Override
            public void onComplete(@NonNull Task<ArrayList<AppInfo>> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    appLiveData.postValue(task.getResult());
                } else if (!task.isSuccessful()) {
                    Logger.warn(getTag(), "loadAllApp Failed. exception:" + task.getException());
                }
            }
        });

        return appLiveData;


    }

    public static ArrayList listInstalledApps(Context context) {

        return queryInstalledApps(context);
    }

    /**
     * A package with FLAG_SYSTEM still counts as non-system when PackageFilters allows its name:
     * FLAG_SYSTEM set and isAllowed true gives false.
     */
    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                && !PackageFilters.isAllowed(pkgInfo.packageName);
    }

    /**
     * A name that the filters block, allow or hide counts as filtered, and queryInstalledApps
     * skips a package when either this or isSystemPackage is true.
     */
    public static boolean isFilteredPackage(PackageInfo pkgInfo) {
        return PackageFilters.isBlocked(pkgInfo.packageName)
                || PackageFilters.isAllowed(pkgInfo.packageName)
                || PackageFilters.isHidden(pkgInfo.packageName);
    }

    public static ArrayList<AppInfo> queryInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        // The list is sized for the case where no package is skipped.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        ArrayList<AppInfo> installedApps = new ArrayList<>(packages.size());

        String myPackageName = context.getPackageName();

        // Add the allowed apps.
        for (PackageInfo pkg : packages) {
            // Keeps this app itself out of the list.
            if (myPackageName.equals(pkg.packageName)) {
                continue;
            }

            if (isSystemPackage(pkg) || isFilteredPackage(pkg))
                continue;

            ApplicationInfo ai = pkg.applicationInfo;
            // Prefers publicSourceDir and falls back to sourceDir. A package with neither is
            // skipped, because PluginRepository.installPlugin installs from this path.
            String path = ai.publicSourceDir != null ? ai.publicSourceDir : ai.sourceDir;
            if (path == null)
                continue;

            AppInfo appInfo = new AppInfo(pm, ai);
            appInfo.packageName = pkg.packageName;
            appInfo.path = path;
            // The icon is loaded for each kept package during the query, which runs on the
            // background executor when called through loadAllApps.
            appInfo.icon = ai.loadIcon(pm);
            // The host is asked about user 0. plugined is set to true only when at least one user
            // has the package, and is left at AppInfo's default when the host returns no record.
            InstalledAppInfo installedInfo = HostContext.get().getInstalledInfo(pkg.packageName, 0);
            if (installedInfo != null) {
                appInfo.plugined = installedInfo.getInstalledUsers().length > 0;
            }

            installedApps.add(appInfo);
        }

        Logger.info(TAG, "install app count: " + installedApps.size());


        return installedApps;
    }

    public static String getTag() {
        return TAG;
    }
}
