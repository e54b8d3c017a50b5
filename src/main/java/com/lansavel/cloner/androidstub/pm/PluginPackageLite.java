package com.lansavel.cloner.androidstub.pm;

import java.util.Set;
import java.util.TreeSet;

/**
 * The saved state of one clone: its package, APK, appId, and for which users it is installed
 * and has been launched.
 */
public class PluginPackageLite {

    public String packageName;
    public String apkPath;
    public int appId;
    public Set<Integer> users = new TreeSet<>();
    public Set<Integer> launchedUsers = new TreeSet<>();

    public boolean isLaunched(int userId) {
        return launchedUsers.contains(userId);
    }

    public void setLaunched(int userId, boolean launched) {
        if (launched) {
            launchedUsers.add(userId);
        } else {
            launchedUsers.remove(userId);
        }
    }

    public int[] getInstalledUsers() {
        int[] result = new int[users.size()];
        int i = 0;
        for (int user : users) {
            result[i++] = user;
        }
        return result;
    }
}
