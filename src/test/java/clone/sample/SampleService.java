/*
 * A service for the sample clone, both bound and started, that appends each lifecycle callback to
 * Events.seen so tests can compare their order.
 */
package clone.sample;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class SampleService extends Service {
    /**
     * It is static so a test can set it before unbinding. onUnbind returns it, and true asks for
     * onRebind on the next bind.
     */
    public static boolean rebind;

    @Override
    public void onCreate() {
        Events.seen.add("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startId is logged, so repeated starts show as 1, 2 and so on.
        Events.seen.add("onStartCommand " + startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Events.seen.add("onBind");
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Events.seen.add("onUnbind");
        return rebind;
    }

    @Override
    public void onRebind(Intent intent) {
        Events.seen.add("onRebind");
    }

    @Override
    public void onDestroy() {
        Events.seen.add("onDestroy");
    }
}
