package core.virtual.runtime.base.ipc;

import android.os.Build;

public class VersionUtils {

    /**
     * PendingIntent.getActivity takes an options Bundle from API 16.
     */
    public static boolean isActivityOptionsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
