package dual.engine.core.launch.request;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import app.binding.ProxyIntents;

/**
 * A clone activity start, read from the extras of the stub activity's intent.
 */
public class PendingLaunchRequest {

    public static final String EXTRA_INFO = ".dualplugin_|_info_";

    public final Intent intent;
    public final ActivityInfo appInfo;
    public final int userId;

    public PendingLaunchRequest(Intent stubIntent) {
        intent = stubIntent.getParcelableExtra(ProxyIntents.EXTRA_REAL_INTENT);
        appInfo = stubIntent.getParcelableExtra(EXTRA_INFO);
        userId = stubIntent.getIntExtra(ProxyIntents.EXTRA_USER_ID, 0);
    }

    /**
     * Puts a start into the stub activity's intent.
     */
    public static void write(Intent stubIntent, Intent intent, ActivityInfo info, int userId) {
        stubIntent.putExtra(ProxyIntents.EXTRA_REAL_INTENT, intent);
        stubIntent.putExtra(EXTRA_INFO, info);
        stubIntent.putExtra(ProxyIntents.EXTRA_USER_ID, userId);
    }
}
