/*
 * Describes an app entry that is either installed, built from InstalledAppInfo, or still being
 * installed, built from an AppInfo, or is a copy of another entry. It holds the package name,
 * label as accountName, icon, appId, and the firstOpen, loading, installing and progress state.
 * Identity depends on the purpose: equals and hashCode use the package name ignoring case, the
 * Matchable methods also compare the three status fields, and compareTo orders entries by appId.
 */
package model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.lansavel.cloner.androidstub.pclable.InstalledAppInfo;

import app.cloner.core.list.diff.Matchable;
import app.support.text.util.StringUtils;

import java.util.Locale;

public class PluginAppInfo implements Matchable<PluginAppInfo>, Comparable {

    public String packageName;
    public String accountName;
    public boolean firstOpen;
    public boolean loading;
    public boolean installing;
    public int progress;

    @Expose(serialize = false, deserialize = false)
    public Drawable icon;

    public int appId;

    /**
     * firstOpen stays true until the app has been launched for user 0; progress is set to 100,
     * installing to false, and loading keeps its default false. The label and icon come from the
     * ApplicationInfo of the first entry in getInstalledUsers().
     */
    public PluginAppInfo(Context context, InstalledAppInfo info) {
        this.packageName = info.packageName;
        this.firstOpen = !info.isLaunched(0);
        this.installing = false;
        this.progress = 100;
        this.appId = info.appId;

        ApplicationInfo applicationInfo = info.getApplicationInfo(info.getInstalledUsers()[0]);

        loadLabelAndIcon(context, applicationInfo);
    }

    /**
     * Null info leaves accountName and icon null. Any error while loading is printed and
     * swallowed, so an entry can end up with a label but no icon.
     */
    private void loadLabelAndIcon(Context context, ApplicationInfo info) {
        if (null == info) return;

        PackageManager packageManager = context.getPackageManager();
        try {
            CharSequence name = info.loadLabel(packageManager);
            if (name != null) {
                accountName = name.toString();
            }
            icon = info.loadIcon(packageManager);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a non-null argument and package name. Both Matchable methods treat the same package
     * with a different progress, loading or installing value as a different item.
     */
    @Override
    public boolean equalsApp(PluginAppInfo o) {
        return packageName.equalsIgnoreCase(o.packageName) &&
                (o.installing == installing) && (o.progress == progress) &&
                loading == o.loading;
    }

    /**
     * Orders by ascending appId through Integer.compare; any other type gives -1. This ordering
     * key differs from the one equals uses.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof PluginAppInfo) {
            PluginAppInfo pluginAppInfo = (PluginAppInfo) o;
            return Integer.compare(appId, pluginAppInfo.appId);
        } else {
            return -1;
        }
    }

    @Override
    public boolean matchesApp(PluginAppInfo obj) {
        return !(packageName == null || obj == null || obj.packageName == null) && packageName.equalsIgnoreCase(obj.packageName)
                && (obj.installing == installing) && (obj.progress == progress) &&
                loading == obj.loading;
    }

    /**
     * Compares package names ignoring case; null or any non-PluginAppInfo gives false.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof PluginAppInfo)) return false;
        PluginAppInfo obj = (PluginAppInfo) o;
        return packageName.equalsIgnoreCase(obj.packageName);
    }

    /**
     * Lower-casing with Locale.ROOT gives equal hashes to names that equals treats as equal, such
     * as "Com.App" and "com.app", whatever the device locale.
     */
    @Override
    public int hashCode() {
        return packageName.toLowerCase(Locale.ROOT).hashCode();
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isFirstOpen() {
        return firstOpen;
    }

    public boolean isInstalling() {
        return installing;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public String toString() {
        StringBuilder str = StringUtils.builderOf("{", "packageName:");
        str.append(packageName).append(",");
        str.append("accountName:").append(accountName).append(",");
        str.append("isFirstOpen:").append(firstOpen).append(",");
        str.append("isLoading:").append(loading).append(",");
        str.append("isInstalling:").append(installing).append(",");
        str.append("progress:").append(progress);
        str.append("}");
        return str.toString();
    }

    /**
     * Entry for an app whose install is under way: loading and installing are true, progress
     * starts at 20, the AppInfo label becomes accountName, and appId keeps its default 0.
     */
    public PluginAppInfo(AppInfo apk) {
        this.installing = true;
        this.packageName = apk.packageName;
        this.accountName = apk.label;
        this.firstOpen = false;
        this.loading = true;
        this.icon = apk.icon;
        this.progress = 20;
    }

    /**
     * The icon is shared by reference, not duplicated.
     */
    public PluginAppInfo(PluginAppInfo pluginAppInfo) {
        this.appId = pluginAppInfo.appId;

        this.packageName = pluginAppInfo.packageName;
        this.accountName = pluginAppInfo.accountName;
        this.icon = pluginAppInfo.icon;

        this.firstOpen = pluginAppInfo.firstOpen;
        this.loading = pluginAppInfo.loading;
        this.installing = pluginAppInfo.installing;
        this.progress = pluginAppInfo.progress;

        this.appId = pluginAppInfo.appId;
    }

    /**
     * Each capability check returns true for every entry.
     */
    public boolean canLaunch() {
        return true;
    }

    public boolean canClone() {
        return true;
    }

    public boolean canUpdate() {
        return true;
    }

    public boolean canRemove() {
        return true;
    }
}
