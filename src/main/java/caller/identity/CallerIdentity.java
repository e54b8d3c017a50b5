package caller.identity;

import android.os.Binder;

public class CallerIdentity {

    /**
     * The pid of the process that made the current binder call, or this process's own pid.
     */
    public static int getCallingPid() {
        return Binder.getCallingPid();
    }
}
