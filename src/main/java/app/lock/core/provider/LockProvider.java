package app.lock.core.provider;

import android.content.Context;

/**
 * Keeps the app's password and locks the app when it comes back.
 */
public interface LockProvider {
    void resume(Context context);

    String readPassword(Context context);

    void writePassword(Context context, String password);
}
