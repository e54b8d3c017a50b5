package com.lansavel.cloner.androidstub.pclable;

import android.os.Process;

/**
 * A user of the virtual space; uids are made the way Android makes them: userId * 100000 + appId.
 */
public class DualUserHandle {

    public static final int PER_USER_RANGE = 100000;

    public final int userId;

    public DualUserHandle(int userId) {
        this.userId = userId;
    }

    public int getIdentifier() {
        return userId;
    }

    public static int getUid(int userId, int appId) {
        return userId * PER_USER_RANGE + (appId % PER_USER_RANGE);
    }

    public static int getUserId(int uid) {
        return uid / PER_USER_RANGE;
    }

    public static int myUserId() {
        return getUserId(Process.myUid());
    }
}
