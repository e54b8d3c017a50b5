package core.virtual.runtime.client.env;

import android.content.Intent;

public class IntentUtils {

    /**
     * Android's own actions are protected: the host sends them under this prefix instead.
     */
    public static final String ACTION_PREFIX = "com.lansavel.cloner.action.";

    /**
     * The action that a clone should see for one the host sent, or null when it is unchanged.
     */
    public static String resolveAction(String action) {
        if (action != null && action.startsWith(ACTION_PREFIX)) {
            return action.substring(ACTION_PREFIX.length());
        }
        return null;
    }

    /**
     * Makes the intent one that the host may send: an Android action gets the host's prefix.
     */
    public static void sanitize(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.startsWith("android.")) {
            intent.setAction(ACTION_PREFIX + action);
        }
    }
}
