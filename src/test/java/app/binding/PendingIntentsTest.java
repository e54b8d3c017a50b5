/*
 * Tests how the engine wraps a clone's pending intents. getRedirectedPendingIntent stores the
 * clone's intent in a PendingRecord and returns a host pending intent aimed at a proxy activity,
 * service or receiver, picked by the type code. Sending it makes Robolectric deliver to that
 * proxy, which hands the real intent to the clone; the sample clone logs what it receives into
 * Events.seen. Other tests cover how records are keyed and how creation flags act on them,
 * cancelling and releasing, the user id extra on host broadcasts and binds, and a proxy content
 * provider that forwards calls to an origin URI.
 */
package app.binding;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.lansavel.cloner.androidstub.pclable.BadgerInfo;
import com.lansavel.cloner.androidstub.pclable.DualUserHandle;
import com.lansavel.cloner.plugin.placeholder.PluginExtDelegateContentProvider;
import com.lansavel.cloner.plugin.placeholder.PluginPlaceHolderActivity;
import com.lansavel.cloner.plugin.placeholder.PluginPlaceHolderContentProvider;
import com.lansavel.cloner.plugin.placeholder.PluginPlaceHolderPendingActivity;
import com.lansavel.cloner.plugin.placeholder.ProxyPendingReceiver;
import com.lansavel.cloner.plugin.placeholder.ProxyPendingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.binding.ProxyIntents;
import app.pending.PendingRecord;
import clone.sample.Events;
import core.virtual.runtime.client.env.IntentUtils;
import testing.AppTest;
import testing.BinderPendingIntent;
import testing.Clones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BinderPendingIntent.class)
public class PendingIntentsTest extends AppTest {

    private PluginServiceManager manager;
    private Application app;

    @Before
    public void addSampleClone() throws Exception {
        Clones.install(Clones.SAMPLE, "Sample");
        addClones("Sample");
        manager = PluginServiceManager.getInstance();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The type picks the proxy kind: these tests use 1 for broadcast, 2 for activity and 5 for
     * service. The remaining arguments are fixed, so records differ only by type, intent, request
     * code and flags.
     */
    private PendingIntent redirect(int type, Intent intent, int requestCode, int flags) {
        return manager.getRedirectedPendingIntent(type, Clones.SAMPLE, null, 10001, 0, null, null, requestCode,
                Collections.singletonList(intent), null, flags, null);
    }

    private static IBinder binderOf(PendingIntent pendingIntent) {
        // The binder of the pending intent's interface is the key the engine uses to look up,
        // remove and release records.
        return ProxyIntents.getInterface(pendingIntent).asBinder();
    }

    private static Intent ping() {
        // The sample receiver logs the action and the "word" extra, so this intent shows up as
        // "onReceive clone.sample.PING hi".
        return new Intent("clone.sample.PING").putExtra("word", "hi");
    }

    @Test
    public void anActivityPendingIntentLaunchesTheCloneActivityWhenSent() throws Exception {
        Intent real = new Intent().setClassName(Clones.SAMPLE, "clone.sample.SampleActivity");
        PendingIntent pendingIntent = redirect(2, real, 1, 0);
        // The record is looked up by binder and keeps the clone's package.
        PendingRecord record = manager.getPendingRecord(binderOf(pendingIntent));
        assertEquals(Clones.SAMPLE, record.packageName);
        assertEquals(Clones.SAMPLE, manager.getPendingPackage(binderOf(pendingIntent)));

        pendingIntent.send();
        Intent proxy = shadowOf(app).getNextStartedActivity();
        // Sending starts the pending-proxy activity rather than the clone's activity.
        assertEquals(PluginPlaceHolderPendingActivity.class.getName(), proxy.getComponent().getClassName());
        // Creating the proxy lets it pass the real intent to the engine, which starts the same
        // ActivitySlot1 stub that a tap would.
        Robolectric.buildActivity(PluginPlaceHolderPendingActivity.class, proxy).create();
        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginPlaceHolderActivity.class.getName() + "$ActivitySlot1", stub.getComponent().getClassName());
    }

    @Test
    public void aServicePendingIntentStartsTheCloneServiceWhenSent() throws Exception {
        PendingIntent pendingIntent = redirect(5, new Intent().setClassName(Clones.SAMPLE, "clone.sample.SampleService"), 1, 0);
        pendingIntent.send();
        Intent proxy = shadowOf(app).getNextStartedService();
        assertEquals(ProxyPendingService.class.getName(), proxy.getComponent().getClassName());
        // A service proxy intent carries a foreground flag as well as the embedded real intent,
        // and both are read back through ProxyIntents.
        assertTrue(ProxyIntents.isForegroundService(proxy));
        assertEquals("clone.sample.SampleService", ProxyIntents.getRealIntent(proxy).getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, and the id shows up in the logged
        // "onStartCommand 1".
        Robolectric.buildService(ProxyPendingService.class, proxy).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onCreate", "onStartCommand 1"), Events.seen);
    }

    @Test
    public void aBroadcastPendingIntentReachesTheCloneReceiverInItsProcess() throws Exception {
        PendingIntent pendingIntent = redirect(1, ping(), 1, 0);
        pendingIntent.send();
        // A broadcast pending intent leaves no start in a queue, so the proxy intent is read from
        // the pending intent's shadow.
        Intent proxy = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(ProxyPendingReceiver.class.getName(), proxy.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("onReceive clone.sample.PING hi"), Events.seen);
        // After delivery the registry's pending collection is empty, so nothing is left waiting
        // for the clone's process.
        assertTrue(PendingRegistry.getInstance().pending.isEmpty());
        assertTrue(manager.isPackageRunning(Clones.SAMPLE, 0));
    }

    @Test
    public void theEngineDeliversOnlyToTheReceiversThatTheIntentTargets() {
        // An explicit intent naming the sample receiver, which has no action; it is logged with a
        // null action.
        Intent explicit = new Intent().setClassName(Clones.SAMPLE, "clone.sample.SampleReceiver").putExtra("word", "direct");
        // An action no receiver in the clone handles, so it is dropped.
        Intent otherAction = new Intent("clone.sample.OTHER");
        // The right action but restricted to another package, so the sample's receiver must not
        // get it.
        Intent otherPackage = ping().setPackage("com.example.nobody");
        for (Intent intent : new Intent[]{explicit, otherAction, otherPackage}) {
            // Each intent is wrapped as the engine would wrap it for the sample clone, and handed
            // straight to a new proxy receiver.
            new ProxyPendingReceiver().onReceive(app, ProxyIntents.newIntent(app.getPackageName(), ProxyPendingReceiver.class.getName(), intent, Clones.SAMPLE, 0, false, Clones.SAMPLE));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the explicit intent arrives, logged as "onReceive null direct".
        assertEquals(Collections.singletonList("onReceive null direct"), Events.seen);
    }

    @Test
    public void theSameKeyGivesTheSameRecordAndTheFlagsDecideWhatIsNew() throws Exception {
        PendingIntent first = redirect(1, ping(), 7, 0);
        PendingRecord record = manager.getPendingRecord(binderOf(first));
        // The same type, package and request code 7 with a PING intent that lacks the extra
        // returns the same record, so extras are not part of the key.
        assertSame(record, manager.getPendingRecord(binderOf(redirect(1, new Intent("clone.sample.PING"), 7, 0))));
        // Request code 8 with an otherwise equal intent gives a different record.
        assertNotSame(record, manager.getPendingRecord(binderOf(redirect(1, ping(), 8, 0))));

        redirect(1, new Intent("clone.sample.PING").putExtra("word", "new"), 7, PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_UPDATE_CURRENT changes the stored intent's extras inside the existing record, so
        // the old reference now reads "new".
        assertEquals("new", record.key.requestIntent.getStringExtra("word"));

        // FLAG_CANCEL_CURRENT on the registry itself, with key 7, gives a record other than the
        // one kept above.
        PendingRecord fresh = manager.intentRegistry.getOrCreate(1, Clones.SAMPLE, null, 10001, 0, null, null, 7,
                new Intent[]{ping()}, null, PendingIntent.FLAG_CANCEL_CURRENT, null);
        assertNotSame(record, fresh);
        // FLAG_NO_CREATE with request code 9, which no record uses yet, gives null instead of a
        // new pending intent.
        assertNull(redirect(1, ping(), 9, PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void removingCancelsThePendingIntentAndReleasingForgetsItsBinder() throws Exception {
        PendingIntent pendingIntent = redirect(2, new Intent().setClassName(Clones.SAMPLE, "clone.sample.SampleActivity"), 1, 0);
        IBinder binder = binderOf(pendingIntent);
        // A second record, request code 2, has its reference cleared first, so the removal below
        // runs while another record holds a cleared reference.
        manager.getPendingRecord(binderOf(redirect(2, ping(), 2, 0))).reference.clear();
        manager.removePendingIntent(binder);
        assertTrue(shadowOf(pendingIntent).isCanceled());
        // Removing the same binder again does not throw.
        manager.removePendingIntent(binder);
        manager.releasePendingIntent(binder);
        // After release, the binder no longer maps to a record.
        assertNull(manager.getPendingRecord(binder));
    }

    @Test
    public void hostSendsCarryTheUserIdAndProtectedActionsAreSanitised() {
        DualUserHandle user = new DualUserHandle(0);
        manager.broadcastIntent(new Intent(Intent.ACTION_BOOT_COMPLETED), user);
        manager.sendUserBroadcast(new Intent("clone.sample.PING"), user, null);
        manager.sendOrderedUserBroadcast(new Intent("clone.sample.ORDERED"), user, null, null, null, 0, null, null);
        BadgerInfo badger = new BadgerInfo();
        badger.userId = 0;
        badger.packageName = Clones.SAMPLE;
        badger.badgerCount = 3;
        manager.sendBadgerChange(badger);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last four broadcasts are the four sends above, in order; the first goes out under
        // the engine's prefix instead of as the bare boot action.
        assertEquals(IntentUtils.ACTION_PREFIX + Intent.ACTION_BOOT_COMPLETED, sent.get(sent.size() - 4).getAction());
        // The three user sends, not the badger one, carry user id 0 in the engine's extra; the
        // default -1 makes a missing extra fail.
        for (Intent intent : sent.subList(sent.size() - 4, sent.size() - 1)) {
            assertEquals(0, intent.getIntExtra(".dualplugin_|_user_id_", -1));
        }
        // The badger broadcast carries the count set above, 3.
        assertEquals(3, sent.get(sent.size() - 1).getIntExtra("badgerCount", 0));

        Intent bind = new Intent().setClassName(app, ProxyPendingService.class.getName());
        assertTrue(manager.bindServiceForUser(bind, new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE, user));
        // The service started by the bind carries user id 0.
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra(".dualplugin_|_user_id_", -1));
        // The caller's own intent gets no extra, so the engine adds it to a separate intent.
        assertFalse(bind.hasExtra(".dualplugin_|_user_id_"));
    }

    /**
     * A clone's provider that the proxy provider forwards to.
     */
    public static class OriginProvider extends PluginPlaceHolderContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row and one column holding the URI the provider received, so the test can see
            // which URI the proxy forwarded.
            MatrixCursor cursor = new MatrixCursor(new String[]{"uri"});
            cursor.addRow(new Object[]{uri.toString()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // A fixed type, so the test can tell getType was forwarded to this provider.
            return "text/origin";
        }
    }

    @Test
    public void theProxyProviderForwardsEachCallToTheOriginUri() {
        // Registered under the origin authority, so forwarded calls reach this provider.
        Robolectric.setupContentProvider(OriginProvider.class, "com.example.sample.files");
        Uri origin = Uri.parse("content://com.example.sample.files/pictures/1");
        // The proxy authority is the host package plus the suffix; the path is "/proxy/" followed
        // by the whole origin URI encoded as one segment, with its "://" and slashes escaped.
        Uri proxy = Uri.parse("content://" + app.getPackageName() + PluginExtDelegateContentProvider.PROXY_AUTHORITY_SUFFIX
                + "/proxy/" + Uri.encode(origin.toString()));
        try (Cursor cursor = app.getContentResolver().query(proxy, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The forwarded query received the decoded origin URI, not the proxy URI.
            assertEquals(origin.toString(), cursor.getString(0));
        }
        assertEquals("text/origin", app.getContentResolver().getType(proxy));
    }
}
