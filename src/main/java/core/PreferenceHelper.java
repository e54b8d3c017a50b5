/*
 * Singleton access to the app's default SharedPreferences, obtained lazily on the first read or
 * write. Getters without a default fall back to false, 0 or "". Writes use commit, which stores
 * synchronously on the calling thread.
 */
package core;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.lansavel.appcloner.DualApp;

public class PreferenceHelper {

    public SharedPreferences prefs;

    /**
     * The lookup uses the context returned by the app class's static getAppContext(), so that
     * context must already be set when the first preference call is made.
     */
    private SharedPreferences getPrefs() {
        if (null == prefs) {
            prefs = PreferenceManager.getDefaultSharedPreferences(DualApp.getAppContext());
        }
        return prefs;
    }

    public static PreferenceHelper instance;

    public static PreferenceHelper getInstance() {
        if (null == instance) {
            synchronized (PreferenceHelper.class) {
                if (null == instance) {
                    instance = new PreferenceHelper();
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public boolean getBoolean(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public int getInt(String key) {
        return getPrefs().getInt(key, 0);
    }

    public String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public String getString(String key) {
        return getPrefs().getString(key, "");
    }

    /**
     * A missing key reads as -1 and is stored as 1; otherwise the stored value goes up by one, so
     * 4 becomes 5. A stored -1 is also treated as missing and becomes 1.
     */
    public void incrementInt(String key) {
        int value = getInt(key, -1);
        if (value != -1) {
            putInt(key, ++value);
        } else {
            putInt(key, 1);
        }
    }

    public void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }
}
