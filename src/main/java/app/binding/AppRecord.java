/*
 * Holds the state of one hosted process: the application it runs, its process name, the packages
 * loaded into it, its pid, uid, user id and slot, and the binder handles attached to it. Being a
 * Binder, a record can itself be passed across IPC as a token.
 */
package app.binding;

import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.IInterface;

import com.lansavel.cloner.androidstub.pclable.DualUserHandle;

import ipc.plugin.PluginNail;

import java.util.HashSet;
import java.util.Set;

public final class AppRecord extends Binder implements Comparable<AppRecord> {

    public final ApplicationInfo appInfo;
    /**
     * Starts closed, so block() on it waits until some code calls open().
     */
    public final ConditionVariable ready = new ConditionVariable();
    public final String processName;
    public final Set<String> packages = new HashSet<>();
    public int pid;
    public boolean started;
    public PluginNail nail;
    public IInterface service;
    // runtime fields
    public int priority;
    public int uid;
    public int userId;
    public int slot;

    public AppRecord(ApplicationInfo appInfo, String processName, int uid, int slot) {
        this.appInfo = appInfo;
        this.uid = uid;
        this.slot = slot;
        // The user id is derived once, here; later writes to uid do not update it.
        this.userId = DualUserHandle.getUserId(uid);
        this.processName = processName;
    }

    @Override
    public int compareTo(AppRecord o) {
        // Orders records by ascending priority, so lower values sort first.
        return priority - o.priority;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppRecord appRecord = (AppRecord) o;

        // Equality and the hash use only processName, so two records with the same process name
        // are equal whatever their uid or slot.
        return processName != null ? processName.equals(appRecord.processName) : appRecord.processName == null;
    }

    @Override
    public int hashCode() {
        return processName != null ? processName.hashCode() : 0;
    }

}
