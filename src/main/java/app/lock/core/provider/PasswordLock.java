package app.lock.core.provider;

import android.content.Context;

import app.lock.core.util.LockerUtils;
import locker.LockerManager;

/**
 * A password lock: the password is kept encrypted by LockerUtils, and the lock screen shows when
 * the app comes back with lock main app on and the unlock expired.
 */
public class PasswordLock implements LockProvider {

    @Override
    public void resume(Context context) {
        LockerManager.getInstance().checkMainAppUnlocked(context);
    }

    @Override
    public String readPassword(Context context) {
        return LockerUtils.readPassword();
    }

    @Override
    public void writePassword(Context context, String password) {
        LockerUtils.writePassword(password);
    }
}
