package dual.engine.core.launch.request;

import android.content.Intent;
import android.content.pm.ActivityInfo;

/**
 * A clone activity start, read from the extras of the stub activity's intent.
 */
public class PendingLaunchRequest {

    public static final String EXTRA_INTENT = ".dualplugin_|_itnt_";
    public static final String EXTRA_INFO = ".dualplugin_|_info_";
    public static final String EXTRA_USER_ID = ".dualplugin_|_user_id_";

    public final Intent intent;
    public final ActivityInfo appInfo;
    public final int userId;

    public PendingLaunchRequest(Intent stubIntent) {
        intent = stubIntent.getParcelableExtra(EXTRA_INTENT);
        appInfo = stubIntent.getParcelableExtra(EXTRA_INFO);
        userId = stubIntent.getIntExtra(EXTRA_USER_ID, 0);
    }

    /**
     * Puts a start into the stub activity's intent.
     */
    public static void write(Intent stubIntent, Intent intent, ActivityInfo info, int userId) {
        stubIntent.putExtra(EXTRA_INTENT, intent);
        stubIntent.putExtra(EXTRA_INFO, info);
        stubIntent.putExtra(EXTRA_USER_ID, userId);
    }
}
