/*
 * Shared constants: preference key names, a permission list and name suffixes. The keys are plain
 * strings, so renaming one changes which stored preference is read, and values saved under the old
 * name are no longer found.
 */
package core;

public class AppConstants {

    /**
     * LockerManager passes relockIntervalKey and lockMainAppKey to PreferenceHelper, reading the
     * first as a string of seconds and the second as a boolean.
     */
    public static class PrefKeys {
        public static final String privacyKey = "privacy";
        public static final String lockerKey = "locker";
        public static final String resetPasswordKey = "reset_password";
        public static final String lockerSwitcherKey = "locker_switcher";
        public static final String lockMainAppKey = "lock_main_app";
        public static final String relockIntervalKey = "relock_interval";
        public static final String shareKey = "share";
        public static final String rateUsKey = "rate_us";
        public static final String versionKey = "version";
        public static final String notificationKey = "notification";
        public static final String lockHideFromRecentKey = "lock_hide_from_recent";
        public static final String succOpenPluginCountKey = "succ_open_plugin_count";
        public static final String rateUsFlagsKey = "rate_us_flags";
    }

    /**
     * Despite the name, the list holds two storage permissions and three network permissions.
     */
    public static final String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",
    };

    public final static String settingSuffix = ".setting";
    public final static String loadingSuffix = ".loading";
    public final static String launcherSuffix = ".launcher";
    public final static String hostAppsSuffix = ".list_host_apps";


}
