/*
 * Process-wide password lock state. initProvider must run before any other instance method,
 * because lockProvider is only assigned there and every password read, write or resume goes
 * through it. checkUnlocked and checkMainAppUnlocked open LockerActivity in lock mode when a
 * password exists and the session is not unlocked or has passed lockExpiry. setUnlocked(true)
 * starts a new window whose length comes from the relock interval preference.
 */
package locker;

import android.content.Context;
import android.text.TextUtils;

import com.lansavel.appcloner.locker.LockerActivity;

import core.AppConstants.PrefKeys;
import core.PreferenceHelper;
import app.lock.core.provider.LockProvider;
import app.lock.core.provider.PasswordLock;
import app.lock.core.util.LockerUtils;

public class LockerManager {

    /**
     * Starts false, so once a password is set the first check always shows the locker.
     */
    public boolean unlocked = false;
    /**
     * Wall-clock milliseconds after which an unlocked session counts as expired; it matters only
     * while unlocked is true.
     */
    public long lockExpiry;
    public LockProvider lockProvider;

    public static LockerManager instance;

    public static LockerManager getInstance() {
        if (null == instance) {
            synchronized (LockerManager.class) {
                if (null == instance) {
                    instance = new LockerManager();
                }
            }
        }
        return instance;
    }

    public void onResume(Context context) {
        lockProvider.resume(context);
    }

    /**
     * Whether user has set a password
     */
    public boolean hasPassword(Context context) {
        String password = getPassword(context);
        return !TextUtils.isEmpty(password);
    }

    /**
     * Returns false after launching the locker. True means the caller may proceed, which also
     * covers the case where no password is set.
     */
    public boolean checkUnlocked(Context context) {
        if (hasPassword(context) && isExpired(context)) {
            launchLocker(context);
            return false;
        }
        return true;
    }

    /**
     * Not being unlocked counts as expired, so the locker shows until setUnlocked(true) is called.
     */
    private boolean isExpired(Context context) {
        if (!unlocked) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        return currentTime > lockExpiry;
    }

    /**
     * Unlocking reads the relock interval as a string of seconds, defaulting to "5" when it is
     * absent or empty; a value of "30" gives an expiry 30000 ms from now. A non-numeric value
     * makes Integer.parseInt throw NumberFormatException. Passing false only clears the flag and
     * leaves lockExpiry as it was, which is harmless because isExpired checks the flag first.
     */
    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        if (unlocked) {
            String relockInterval = PreferenceHelper.getInstance().getString(PrefKeys.relockIntervalKey, null);
            if (null == relockInterval || TextUtils.isEmpty(relockInterval)) {
                relockInterval = "5";
            }
            lockExpiry = System.currentTimeMillis() + Integer.parseInt(relockInterval) * 1000;
        }
    }

    public String getPassword(Context context) {
        return lockProvider.readPassword(context);
    }

    /**
     * LockerUtils is initialised before the provider is created, and each call replaces any
     * existing provider.
     */
    public void initProvider(Context context) {
        LockerUtils.init(context);
        lockProvider = new PasswordLock();
    }

    public void setPassword(Context context, String password) {
        lockProvider.writePassword(context, password);
    }

    /**
     * Like checkUnlocked, but only when the lock-main-app setting is on; with it off, this always
     * returns true.
     */
    public boolean checkMainAppUnlocked(Context context) {
        if (hasPassword(context) && isExpired(context)) {
            if (PreferenceHelper.getInstance().getBoolean(PrefKeys.lockMainAppKey, false)) {
                launchLocker(context);
                return false;
            }
        }
        return true;
    }

    public void launchLockerSetup(Context context) {
        LockerActivity.launch(context, LockerActivity.MODE_SET);
    }

    public void launchLockerVerify(Context context) {
        LockerActivity.launch(context, LockerActivity.MODE_VERIFY);
    }

    private void launchLocker(Context context) {
        LockerActivity.launch(context, LockerActivity.MODE_LOCK);
    }
}
