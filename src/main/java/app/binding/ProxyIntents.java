/*
 * Builds and unpacks wrapper intents that address a given component and carry the real intent, a
 * user id, a foreground flag and an id as extras. It also reaches the binder behind a
 * PendingIntent or IntentSender through mirror accessors.
 */
package app.binding;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.IBinder;
import android.os.IInterface;

import app.mirror.app.ProxyPendingIntent;
import app.mirror.content.IntentSenderProxy;
import app.mirror.content.sender.SenderTypes.ClassHolder;

public class ProxyIntents {

    /**
     * The keys of the extras that newIntent writes and the getters read back.
     */
    public static final String EXTRA_REAL_INTENT = ".dualplugin_|_itnt_";
    public static final String EXTRA_FOREGROUND_SERVICE = "extra_foreground_service";
    public static final String EXTRA_USER_ID = ".dualplugin_|_user_id_";
    public static final String EXTRA_ID = "extra_id";

    public static Intent newIntent(String packageName, String className, Intent realIntent, String action, int userId,
                                   boolean foreground, String id) {

        Intent intent = new Intent();
        intent.setPackage(packageName);
        // Sets both the package and an explicit component in that package, so the intent resolves
        // only to className.
        intent.setClassName(packageName, className);
        intent.setAction(action);
        intent.putExtra(ProxyIntents.EXTRA_USER_ID, userId);
        intent.putExtra(ProxyIntents.EXTRA_REAL_INTENT, realIntent);
        intent.putExtra(ProxyIntents.EXTRA_FOREGROUND_SERVICE, foreground);
        intent.putExtra(ProxyIntents.EXTRA_ID, id);

        return intent;
    }

    public static String getId(Intent intent) {
        return intent.getStringExtra(EXTRA_ID);
    }

    public static Intent getRealIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_REAL_INTENT);
    }

    public static int getUserId(Intent intent) {
        // A missing extra reads back as user 0; the foreground getter defaults to false, and the
        // id and real-intent getters return null.
        return intent.getIntExtra(EXTRA_USER_ID, 0);
    }

    public static boolean isForegroundService(Intent intent) {
        return intent.getBooleanExtra(EXTRA_FOREGROUND_SERVICE, false);
    }

    public static IInterface getInterface(PendingIntent pendingIntent) {
        try {
            // Any failure, including a failed reflective call or a cast to IInterface, yields
            // null.
            return (IInterface) ProxyPendingIntent.getTarget.call(pendingIntent);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns null for null or unrecognised input. An instance of the mirrored sender type is
     * unwrapped directly; an IntentSender is unwrapped through its target.
     */
    public static IBinder asBinder(Object obj) {
        if (obj == null) {
            return null;
        }
        // The null check on ClassHolder.type skips this branch when that type is unavailable.
        if (ClassHolder.type != null && ClassHolder.type.isInstance(obj)) {
            return ((IInterface) obj).asBinder();
        }
        if (obj instanceof IntentSender) {
            return ((IInterface) IntentSenderProxy.target.call(obj)).asBinder();
        }
        return null;
    }

}
