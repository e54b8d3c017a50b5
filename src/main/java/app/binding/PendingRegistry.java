package app.binding;

import android.content.pm.ActivityInfo;
import android.os.IBinder;

import com.lansavel.cloner.androidstub.pclable.PendingResultData;

import java.util.HashMap;
import java.util.Map;

/**
 * The broadcasts handed to clone receivers and not finished yet, by result token.
 */
public class PendingRegistry {

    public static PendingRegistry instance;

    public final Map<IBinder, Pending> pending = new HashMap<>();

    public static synchronized PendingRegistry getInstance() {
        if (instance == null) {
            instance = new PendingRegistry();
        }
        return instance;
    }

    public static class Pending {
        public final int uid;
        public final ActivityInfo receiver;

        Pending(int uid, ActivityInfo receiver) {
            this.uid = uid;
            this.receiver = receiver;
        }
    }

    /**
     * Registers a delivery before it is made; a delivery without a result needs none.
     */
    public synchronized void prepareLaunch(int uid, ActivityInfo receiver, PendingResultData result) {
        if (result != null) {
            pending.put(result.token, new Pending(uid, receiver));
        }
    }

    public synchronized void finish(PendingResultData result) {
        pending.remove(result.token);
    }
}
