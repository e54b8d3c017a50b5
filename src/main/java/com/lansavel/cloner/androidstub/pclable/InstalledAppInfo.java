/*
 * Wraps a clone's saved PluginPackageLite. packageName and appId are copied once in the
 * constructor, while the installed users and the launched state are read from the wrapped object
 * on each call, so they follow later changes to it. getApplicationInfo goes through
 * PackageRegistry, which returns null when the clone is not installed for that user.
 */
package com.lansavel.cloner.androidstub.pclable;

import android.content.pm.ApplicationInfo;

import com.lansavel.cloner.androidstub.pm.PluginPackageLite;

import core.virtual.runtime.server.pm.PackageRegistry;

/**
 * What the host tells about one clone: its package, appId and the users it is installed for.
 */
public class InstalledAppInfo {

    public final String packageName;
    public final int appId;
    private final PluginPackageLite lite;

    public InstalledAppInfo(PluginPackageLite lite) {
        this.lite = lite;
        this.packageName = lite.packageName;
        this.appId = lite.appId;
    }

    public int[] getInstalledUsers() {
        return lite.getInstalledUsers();
    }

    public ApplicationInfo getApplicationInfo(int userId) {
        return PackageRegistry.getInstance().getApplicationInfo(packageName, 0, userId);
    }

    public boolean isLaunched(int userId) {
        return lite.isLaunched(userId);
    }
}
