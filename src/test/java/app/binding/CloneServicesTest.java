/*
 * Robolectric tests that drive PluginServiceManager against the sample clone installed before each
 * test. They check service start, bind, unbind, stop and foreground handling, process bookkeeping
 * and provider creation. Engine calls post service steps to the main looper, so each test runs
 * idle after a call before reading Events.seen, the ordered log that the sample service and
 * provider write.
 */
package app.binding;

import android.app.ActivityManager;
import android.app.IServiceConnection;
import android.app.IStopUserCallback;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderNative;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import binder.proxy.ServiceProxy;
import clone.sample.Events;
import clone.sample.SampleProvider;
import clone.sample.SampleService;
import core.virtual.runtime.client.call.NotificationHelper;
import core.virtual.runtime.server.pm.PackageRegistry;
import dual.app.core.manager.client.PluginManagerProxy;
import testing.AppTest;
import testing.Clones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloneServicesTest extends AppTest {

    /**
     * The sample clone's service, addressed explicitly in every intent the tests send.
     */
    private static final ComponentName SERVICE = new ComponentName(Clones.SAMPLE, SampleService.class.getName());
    private PluginServiceManager manager;

    /**
     * A client of the service, as Android's service connections are.
     */
    static class Connection extends IServiceConnection.Stub {
        /**
         * Records each delivered binder in order, so a test can check a second delivery at index
         * 1, or the null binder sent after a stop.
         */
        final List<IBinder> binders = new ArrayList<>();
        boolean dead;

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
            binders.add(service);
            this.dead = dead;
        }
    }

    @Before
    public void addSampleClone() throws Exception {
        // Each test starts from the installed sample clone with rebind reset, so onUnbind asks for
        // no rebind unless a test sets it.
        Clones.install(Clones.SAMPLE, "Sample");
        addClones("Sample");
        manager = PluginServiceManager.getInstance();
        SampleService.rebind = false;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including the ServiceThread steps, so the
        // service's calls have happened when it returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent service() {
        return new Intent().setComponent(SERVICE);
    }

    private ServiceRecord record() {
        return manager.serviceRecords.iterator().next();
    }

    @Test
    public void startingCreatesTheServiceOnceAndDeliversEachStartInOrder() {
        // The proxy start returns the resolved component. The second start reuses the created
        // service, so onCreate appears once and start ids run 1 then 2. A class missing from the
        // clone gives null.
        assertEquals(SERVICE, PluginManagerProxy.getInstance().startPluginService(null, service(), null, 0));
        idle();
        manager.startService(null, service(), null, 0);
        idle();
        assertEquals(Arrays.asList("onCreate", "onStartCommand 1", "onStartCommand 2"), Events.seen);
        assertNull(manager.startService(null, new Intent().setClassName(Clones.SAMPLE, "clone.sample.Missing"), null, 0));
    }

    @Test
    public void bindingCreatesAndBindsOnceThenHandsOnTheCachedBinder() {
        Connection first = new Connection();
        Connection second = new Connection();
        // bindService answers 1 when the service resolves and 0 otherwise, as the last assertion
        // shows with an unknown class.
        assertEquals(1, manager.bindService(null, null, service(), null, first, Context.BIND_AUTO_CREATE, 0));
        idle();
        assertEquals(Arrays.asList("onCreate", "onBind"), Events.seen);
        // Clients get a ServiceProxy wrapping the published binder, and peekService returns that
        // same binder.
        ServiceProxy proxy = (ServiceProxy) first.binders.get(0);
        assertEquals(SERVICE, proxy.component);
        assertSame(proxy.service, manager.peekService(service(), null, 0));

        manager.bindService(null, null, service(), null, second, Context.BIND_AUTO_CREATE, 0);
        idle();
        assertSame(proxy.service, ((ServiceProxy) second.binders.get(0)).service);
        // The second bind adds no event: onBind ran once, and its cached binder went to the second
        // client.
        assertEquals(2, Events.seen.size());
        assertEquals(0, manager.bindService(null, null, new Intent().setClassName(Clones.SAMPLE, "x.Y"), null, first, Context.BIND_AUTO_CREATE, 0));
    }

    @Test
    public void aServiceThatAsksForRebindGetsItOnTheNextBind() {
        // Set before the start, so the service's onUnbind returns true and the next bind arrives
        // as onRebind; the connection then holds two binders.
        SampleService.rebind = true;
        Connection connection = new Connection();
        manager.startService(null, service(), null, 0);
        idle();
        manager.bindService(null, null, service(), null, connection, Context.BIND_AUTO_CREATE, 0);
        idle();
        manager.unbindService(connection, 0);
        idle();
        manager.bindService(null, null, service(), null, connection, Context.BIND_AUTO_CREATE, 0);
        idle();
        assertEquals(Arrays.asList("onCreate", "onStartCommand 1", "onBind", "onUnbind", "onRebind"), Events.seen);
        assertEquals(2, connection.binders.size());
    }

    @Test
    public void unbindingDestroysOnlyAServiceThatWasNeverStartedAndHasNoBindingLeft() {
        Connection first = new Connection();
        Connection second = new Connection();
        // With two bound clients and no start, the first unbind keeps the service. The last unbind
        // destroys it and drops its record, and a further unbind of the same connection returns
        // false.
        manager.bindService(null, null, service(), null, first, Context.BIND_AUTO_CREATE, 0);
        idle();
        manager.bindService(null, null, service(), null, second, Context.BIND_AUTO_CREATE, 0);
        idle();
        assertTrue(manager.unbindService(first, 0));
        idle();
        assertFalse(Events.seen.contains("onDestroy"));
        manager.unbindService(second, 0);
        idle();
        assertEquals("onDestroy", Events.seen.get(Events.seen.size() - 1));
        assertTrue(manager.serviceRecords.isEmpty());
        assertFalse(manager.unbindService(second, 0));
        idle();

        Events.seen.clear();
        // A started service outlives its last binding: after the unbind it keeps its one record
        // and gets no onDestroy.
        manager.startService(null, service(), null, 0);
        idle();
        manager.bindService(null, null, service(), null, first, Context.BIND_AUTO_CREATE, 0);
        idle();
        manager.unbindService(first, 0);
        idle();
        assertFalse(Events.seen.contains("onDestroy"));
        assertEquals(1, manager.serviceRecords.size());
    }

    @Test
    public void stoppingTellsEveryClientTheServiceIsGoneThenUnbindsAndDestroysIt() {
        Connection connection = new Connection();
        manager.startService(null, service(), null, 0);
        idle();
        manager.bindService(null, null, service(), null, connection, Context.BIND_AUTO_CREATE, 0);
        idle();
        // stopService returns 1 for a running service. The client then receives a null binder with
        // dead set, the service gets onUnbind then onDestroy, and a second stop returns 0.
        assertEquals(1, manager.stopService(null, service(), null, 0));
        idle();
        assertNull(connection.binders.get(1));
        assertTrue(connection.dead);
        assertEquals(Arrays.asList("onUnbind", "onDestroy"), Events.seen.subList(Events.seen.size() - 2, Events.seen.size()));
        assertTrue(manager.serviceRecords.isEmpty());
        assertEquals(0, manager.stopService(null, service(), null, 0));
        idle();
    }

    @Test
    public void stopServiceTokenStopsOnlyForTheNewestStartIdOrMinusOne() {
        manager.startService(null, service(), null, 0);
        idle();
        manager.startService(null, service(), null, 0);
        idle();
        ServiceRecord record = record();
        // After two starts the newest start id is 2, so stopping with id 1 returns false and keeps
        // the service. Id 2 stops it, and -1 stops it regardless of the newest id.
        assertFalse(manager.stopServiceToken(SERVICE, record, 1, 0));
        idle();
        assertFalse(Events.seen.contains("onDestroy"));
        assertTrue(manager.stopServiceToken(SERVICE, record, 2, 0));
        idle();
        assertTrue(Events.seen.contains("onDestroy"));

        manager.startService(null, service(), null, 0);
        idle();
        assertTrue(manager.stopServiceToken(SERVICE, record(), -1, 0));
        idle();
        assertTrue(manager.serviceRecords.isEmpty());
    }

    @Test
    public void foregroundNotificationsArePostedUnderTheClonesIdAndTagReplacedAndCancelled() {
        manager.startService(null, service(), null, 0);
        idle();
        ServiceRecord record = record();
        Context context = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = new Notification();
        NotificationHelper helper = NotificationHelper.getInstance();
        // Ids and tags come from NotificationHelper for the clone package and user 0, so the test
        // looks notifications up the same way the engine posts them.
        int id7 = helper.getNotificationId(7, Clones.SAMPLE, null, 0);
        int id8 = helper.getNotificationId(8, Clones.SAMPLE, null, 0);

        manager.setServiceForeground(SERVICE, record, 7, notification, false, 0);
        assertSame(notification, notifications.getNotification(helper.getNotificationTag(id7, Clones.SAMPLE, null, 0), id7));
        // Moving to id 8 cancels the notification posted under id 7.
        manager.setServiceForeground(SERVICE, record, 8, notification, false, 0);
        assertNull(notifications.getNotification(helper.getNotificationTag(id7, Clones.SAMPLE, null, 0), id7));
        assertNotNull(notifications.getNotification(helper.getNotificationTag(id8, Clones.SAMPLE, null, 0), id8));
        // Leaving the foreground without removal keeps the last notification; with removal it is
        // cancelled and foregroundId resets to 0.
        manager.setServiceForeground(SERVICE, record, 0, null, false, 0);
        assertEquals(1, notifications.size());
        manager.setServiceForeground(SERVICE, record, 0, null, true, 0);
        assertEquals(0, notifications.size());
        assertEquals(0, record.foregroundId);
    }

    @Test
    public void runningServicesAndProcessesAnswerFromTheRecordsOfOneUser() {
        Connection connection = new Connection();
        manager.bindService(null, null, service(), null, connection, Context.BIND_AUTO_CREATE, 0);
        idle();
        // Under Robolectric the clone's process record carries this test process's pid.
        int pid = Process.myPid();
        // Results are per user: user 0 sees one bound but unstarted service with one client, and
        // user 1 sees none.
        List<ActivityManager.RunningServiceInfo> running = manager.getRunningServices(10, 0, 0).list;
        assertEquals(1, running.size());
        assertEquals(Clones.SAMPLE, running.get(0).process);
        assertEquals(1, running.get(0).clientCount);
        assertFalse(running.get(0).started);
        assertTrue(manager.getRunningServices(10, 0, 1).list.isEmpty());

        assertEquals(Arrays.asList(Clones.SAMPLE), manager.getProcessPackages(pid));
        assertEquals(Clones.SAMPLE, manager.getProcessNameByPid(pid));
        assertEquals(10001, manager.getProcessUid(pid));
        assertTrue(manager.hasProcess(pid));
        assertEquals(99, manager.getFreeStubCount());
        assertEquals(pid, manager.startProcessAndGetPid(Clones.SAMPLE, Clones.SAMPLE, 0));
        manager.markProcessReady();
        assertTrue(manager.getProcessRecord(pid).started);

        // Each kill path is checked through ShadowProcess, and the record is cleared between
        // checks so each assertion sees only its own kill. With user -1, killProcessesForPackage
        // still kills this process.
        manager.killProcessByName(Clones.SAMPLE, 10001);
        assertTrue(ShadowProcess.wasKilled(pid));
        ShadowProcess.clearKilledProcesses();
        manager.killProcessesForPackage(Clones.SAMPLE, -1);
        assertTrue(ShadowProcess.wasKilled(pid));
        ShadowProcess.clearKilledProcesses();
        manager.killAllProcesses();
        assertTrue(ShadowProcess.wasKilled(pid));
        final int[] stopped = {-1};
        manager.stopUserProcesses(0, new IStopUserCallback.Stub() {
            @Override
            public void userStopped(int userId) {
                stopped[0] = userId;
            }

            @Override
            public void userStopAborted(int userId) {
            }
        });
        assertEquals(0, stopped[0]);

        // The stub process's binder dies: its record and its services go.
        PluginServiceManager.handleProcessDeath(manager, manager.getProcessRecord(pid));
        assertFalse(manager.hasProcess(pid));
        assertFalse(manager.isPackageRunning(Clones.SAMPLE, 0));
        assertTrue(manager.serviceRecords.isEmpty());
    }

    @Test
    public void theEngineCreatesACloneProviderOnceInTheCloneContextAndHandsOnItsBinder() throws Exception {
        ProviderInfo info = PackageRegistry.getInstance().getPackageInfo(Clones.SAMPLE).providers[0];
        // The provider is created through the engine. Its binder converts back to the local
        // SampleProvider, whose context belongs to the clone package.
        IBinder binder = manager.getContentProvider(0, info);
        IContentProvider client = ContentProviderNative.asInterface(binder);
        ContentProvider provider = ContentProvider.coerceToLocalContentProvider(client);
        assertTrue(provider instanceof SampleProvider);
        assertEquals(Clones.SAMPLE, provider.getContext().getPackageName());
        Bundle answer = client.call(RuntimeEnvironment.getApplication().getAttributionSource(), info.authority, "ping", null, null);
        assertEquals("ping " + Clones.SAMPLE, answer.getString("answer"));
        // A second request returns the same binder, and onCreate stays at one event.
        assertSame(binder, manager.getContentProvider(0, info));
        assertEquals(Arrays.asList("provider onCreate"), Events.seen);

        // A copy naming a package the engine does not know yields null instead of a provider.
        ProviderInfo other = new ProviderInfo(info);
        other.packageName = "com.example.none";
        other.processName = "com.example.none";
        assertNull(manager.getContentProvider(0, other));
    }
}
