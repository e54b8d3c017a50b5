/*
 * Parses clone APKs into PackageInfo with their components, caches them by package name, and
 * answers lookups of a clone's application, activities, services and receivers. getPackageInfo
 * fills the cache lazily: it takes the APK path from the saved state in PluginPackageManager,
 * parses the APK, and caches only a successful result. The per-user lookups first ask HostContext
 * whether the clone is installed for that user. Receiver lookup by action parses the APK again
 * with PackageParser on each call, because PackageInfo carries no intent filters.
 */
package core.virtual.runtime.server.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ServiceInfo;

import com.lansavel.cloner.androidstub.pclable.DualUserHandle;
import com.lansavel.cloner.androidstub.pm.PluginPackageLite;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.util.Logger;
import ipc.plugin.host.HostContext;

/**
 * The clones' packages as their APKs declare them, read once per package.
 */
public class PackageRegistry {

    public static final String TAG = Logger.tagOf(PackageRegistry.class);
    /**
     * Without these flags the component arrays come back null and every resolve and query below
     * finds nothing.
     */
    public static final int PARSE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
            | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA;

    public static PackageRegistry instance;
    /**
     * Guarded by the synchronized methods. getApplicationInfo and the resolvers are not
     * synchronized, but they reach the map only through getPackageInfo.
     */
    private final Map<String, PackageInfo> packages = new HashMap<>();

    public static synchronized PackageRegistry getInstance() {
        if (instance == null) {
            instance = new PackageRegistry();
        }
        return instance;
    }

    /**
     * Reads the APK; each component gets its application and, when it names none, the
     * application's process.
     */
    public static PackageInfo parse(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, PARSE_FLAGS);
        // getPackageArchiveInfo gives null for an APK it cannot read.
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo app = info.applicationInfo;
        // The archive info does not point at its APK; queryReceivers later finds the file to parse
        // again through sourceDir.
        app.sourceDir = apkPath;
        app.publicSourceDir = apkPath;
        if (app.processName == null) {
            app.processName = info.packageName;
        }
        for (ComponentInfo[] components : new ComponentInfo[][]{info.activities, info.services, info.receivers, info.providers}) {
            if (components != null) {
                for (ComponentInfo component : components) {
                    // All components share this one ApplicationInfo object, so a change to it
                    // shows through all of them.
                    component.applicationInfo = app;
                    if (component.processName == null) {
                        component.processName = app.processName;
                    }
                }
            }
        }
        return info;
    }

    public synchronized PackageInfo getPackageInfo(String packageName) {
        PackageInfo info = packages.get(packageName);
        if (info == null) {
            PluginPackageLite lite = PluginPackageManager.getPackageLite(packageName);
            if (lite == null) {
                return null;
            }
            info = parse(HostContext.getInstance().getContext(), lite.apkPath);
            // A failed parse is not cached, so the next call tries to parse again.
            if (info != null) {
                packages.put(packageName, info);
            }
        }
        return info;
    }

    public synchronized void put(PackageInfo info) {
        packages.put(info.packageName, info);
    }

    public synchronized void remove(String packageName) {
        packages.remove(packageName);
    }

    /**
     * A copy of the clone's application for that user, with the user's uid; null when the clone is
     * not installed for the user.
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        // When the clone is not installed for the user, this returns null without parsing
        // anything.
        PackageInfo info = HostContext.getInstance().isInstalledForUser(userId, packageName) ? getPackageInfo(packageName) : null;
        if (info == null) {
            return null;
        }
        // A copy, so setting the uid leaves the cached, shared ApplicationInfo unchanged.
        ApplicationInfo app = new ApplicationInfo(info.applicationInfo);
        // For user 2 and appId 10057 the uid is 2 * 100000 + 10057 = 210057.
        app.uid = DualUserHandle.getUid(userId, PluginPackageManager.getPackageLite(packageName).appId);
        return app;
    }

    public ActivityInfo resolveActivity(Intent intent, int userId) {
        return find(intent, userId, new Components<ActivityInfo>() {
            @Override
            public ActivityInfo[] of(PackageInfo info) {
                return info.activities;
            }
        });
    }

    public ServiceInfo resolveService(Intent intent, int userId) {
        return find(intent, userId, new Components<ServiceInfo>() {
            @Override
            public ServiceInfo[] of(PackageInfo info) {
                return info.services;
            }
        });
    }

    /**
     * The clone's receivers that take the intent: its explicit component, or else those whose
     * filters match its action.
     */
    public List<ActivityInfo> queryReceivers(String packageName, Intent intent) {
        List<ActivityInfo> result = new ArrayList<>();
        PackageInfo info = getPackageInfo(packageName);
        if (info == null || info.receivers == null) {
            return result;
        }
        ComponentName component = intent.getComponent();
        // An explicit component matches only the receiver with that package and class, and filters
        // are ignored; the list is empty when none matches.
        if (component != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (component.equals(new ComponentName(receiver.packageName, receiver.name))) {
                    result.add(receiver);
                }
            }
            return result;
        }
        try {
            PackageParser.Package parsed = new PackageParser().parsePackage(new File(info.applicationInfo.sourceDir), 0);
            for (PackageParser.Activity receiver : parsed.receivers) {
                for (PackageParser.ActivityIntentInfo filter : receiver.intents) {
                    if (filter.matchAction(intent.getAction())) {
                        for (ActivityInfo declared : info.receivers) {
                            if (declared.name.equals(receiver.className)) {
                                result.add(declared);
                            }
                        }
                        // Stops at the first matching filter, so a receiver with several matching
                        // filters is added once.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is logged, and the receivers gathered before it are still returned.
            Logger.error(TAG, e, "parse receivers failed");
        }
        return result;
    }

    private interface Components<T extends ComponentInfo> {
        T[] of(PackageInfo info);
    }

    private <T extends ComponentInfo> T find(Intent intent, int userId, Components<T> components) {
        ComponentName component = intent.getComponent();
        // Only explicit intents resolve; an intent without a component always gives null.
        if (component == null || !HostContext.getInstance().isInstalledForUser(userId, component.getPackageName())) {
            return null;
        }
        PackageInfo info = getPackageInfo(component.getPackageName());
        T[] declared = info == null ? null : components.of(info);
        if (declared != null) {
            for (T item : declared) {
                // The match is by class name within the component's package.
                if (item.name.equals(component.getClassName())) {
                    return item;
                }
            }
        }
        return null;
    }
}
