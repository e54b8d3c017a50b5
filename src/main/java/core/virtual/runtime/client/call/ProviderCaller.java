package core.virtual.runtime.client.call;

import android.net.Uri;
import android.os.Bundle;

import common.util.Logger;
import ipc.plugin.host.HostContext;

public class ProviderCaller {

    public static final String TAG = Logger.tagOf(ProviderCaller.class);

    /**
     * Calls a provider of the host; null when it can't be reached.
     */
    public static Bundle call(String authority, String method, String arg, Bundle extras) {
        // Any exception, such as a missing provider, is logged with the authority and turned into
        // null. Callers must handle that null as well as a null Bundle that the provider itself
        // returns.
        try {
            return HostContext.getInstance().getContext().getContentResolver()
                    .call(Uri.parse("content://" + authority), method, arg, extras);
        } catch (Exception e) {
            Logger.error(TAG, e, "call " + authority + " failed");
            return null;
        }
    }
}
