package core.virtual.runtime.base.ipc;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Both ends of the process-start call use these, so a binder written here is read back here.
 */
public class BundleUtils {

    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        bundle.putBinder(key, binder);
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        return bundle.getBinder(key);
    }
}
