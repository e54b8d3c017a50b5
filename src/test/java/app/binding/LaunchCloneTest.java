/*
 * Robolectric tests that drive a clone launch from start to finish. A tap on the first row of the
 * main screen's list makes the engine start a placeholder stub activity, and running that stub as
 * Android would makes it start the clone's real activity. Every helper reads started intents from
 * the shadow application's queue, which removes each one it returns, so the order of reads
 * matters. The tests check the process slot chosen, the engine's per-package running and token
 * state, first-launch broadcasts, the locker gate and all-or-nothing batch starts.
 */
package app.binding;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.lansavel.appcloner.MainActivity;
import com.lansavel.appcloner.locker.LockerActivity;
import com.lansavel.cloner.plugin.placeholder.PluginPlaceHolderActivity;
import com.lansavel.cloner.plugin.placeholder.PluginPlaceHolderDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import clone.sample.SampleActivity;
import core.AppConstants.PrefKeys;
import core.PreferenceHelper;
import core.virtual.runtime.client.env.IntentUtils;
import core.virtual.runtime.server.pm.PluginPackageManager;
import dual.app.core.manager.client.PluginManagerProxy;
import locker.LockerManager;
import testing.AppTest;
import testing.Clones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchCloneTest extends AppTest {

    /**
     * The sample clone's real activity, expected once the stub has run and again from the engine's
     * token lookups.
     */
    private static final ComponentName SAMPLE_ACTIVITY = new ComponentName(Clones.SAMPLE, SampleActivity.class.getName());

    private static Intent nextStarted() {
        // Removes and returns the oldest activity start the shadow application recorded, or null
        // when none is left, so calling it twice in a row returns two different starts.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent tapClone(MainActivity activity) {
        // Row 0 holds the first clone added, which is the only clone in most tests.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click's work is posted to the main looper, so it must be idled before a started
        // intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        return nextStarted();
    }

    /**
     * Runs the stub activity that the engine started, as Android would, and gives what it starts.
     */
    private static Intent runStub(Intent stub) throws ClassNotFoundException {
        // Class.forName also resolves nested slot names such as
        // PluginPlaceHolderActivity$ActivitySlot1, since the name comes straight from the stub's
        // component.
        Class<?> type = Class.forName(stub.getComponent().getClassName());
        // Only create() runs, so whatever the stub starts during onCreate is what the following
        // read returns.
        Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), stub).create();
        return nextStarted();
    }

    @Test
    public void tappingACloneStartsItsProcessSlotWhoseStubStartsTheClone() throws Exception {
        Clones.install(Clones.SAMPLE, "Sample");
        MainActivity activity = addClones("Sample");
        Intent stub = tapClone(activity);

        // The first clone launched in a fresh test takes ActivitySlot1.
        assertEquals(PluginPlaceHolderActivity.class.getName() + "$ActivitySlot1", stub.getComponent().getClassName());
        PluginServiceManager manager = PluginServiceManager.getInstance();
        // Robolectric runs everything in one process, so the engine records the test's own pid as
        // the clone's process.
        assertEquals(Clones.SAMPLE, manager.getProcessNameByPid(Process.myPid()));
        assertTrue(manager.isPackageRunning(Clones.SAMPLE, 0));
        // A successful open raises this counter to 1; the locker test expects it to stay 0 when
        // the locker intercepts the tap.
        assertEquals(1, PreferenceHelper.getInstance().getInt(PrefKeys.succOpenPluginCountKey, 0));

        Intent real = runStub(stub);
        assertEquals(SAMPLE_ACTIVITY, real.getComponent());
    }

    @Test
    public void theFirstLaunchIsBroadcastOncePerUserAndRemembered() throws Exception {
        Clones.install(Clones.SAMPLE, "Sample");
        MainActivity activity = addClones("Sample");
        tapClone(activity);
        // A second tap on the same clone, which must not count as another first launch.
        tapClone(activity);
        int sent = 0;
        for (Intent broadcast : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The first-launch action is sent under the engine's prefix, so only prefixed
            // broadcasts are counted here.
            if ((IntentUtils.ACTION_PREFIX + Intent.ACTION_PACKAGE_FIRST_LAUNCH).equals(broadcast.getAction())) {
                sent++;
                // The default of -1 makes a broadcast with no uid extra fail rather than pass.
                assertEquals(10001, broadcast.getIntExtra(Intent.EXTRA_UID, -1));
            }
        }
        assertEquals(1, sent);
        restart();
        // The flag is still set after restart(), so the launched state for user 0 outlives the
        // in-memory engine.
        assertTrue(PluginPackageManager.getPackageLite(Clones.SAMPLE).isLaunched(0));
    }

    @Test
    public void withAPasswordAndTheUnlockExpiredTheLockerOpensInstead() throws Exception {
        Clones.install(Clones.SAMPLE, "Sample");
        MainActivity activity = addClones("Sample");
        LockerManager.getInstance().setPassword(activity, "1234");
        Intent started = tapClone(activity);
        assertEquals(LockerActivity.class.getName(), started.getComponent().getClassName());
        // Nothing follows the locker in the queue, so no stub was started behind it.
        assertNull(nextStarted());
        assertEquals(0, PreferenceHelper.getInstance().getInt(PrefKeys.succOpenPluginCountKey, 0));

        LockerManager.getInstance().setUnlocked(true);
        // Once unlocked, the next tap goes through, and this first start that passes still gets
        // ActivitySlot1.
        assertEquals(PluginPlaceHolderActivity.class.getName() + "$ActivitySlot1", tapClone(activity).getComponent().getClassName());
    }

    @Test
    public void anActivityWhoseThemeFloatsGetsTheDialogSlot() throws Exception {
        Clones.install(Clones.SAMPLE, "Sample");
        addClones("Sample");
        Intent intent = new Intent().setClassName(Clones.SAMPLE, "clone.sample.SampleDialogActivity");
        // Calls the engine directly for an activity that has no row in the list; 0 means the
        // launch succeeded.
        assertEquals(0, PluginManagerProxy.getInstance().launchActivity(intent, 0));
        Intent stub = nextStarted();
        // The floating-theme activity goes to the dialog placeholder family, whose numbering
        // starts at DialogSlot0, not 1.
        assertEquals(PluginPlaceHolderDialogActivity.class.getName() + "$DialogSlot0", stub.getComponent().getClassName());
        assertEquals("clone.sample.SampleDialogActivity", runStub(stub).getComponent().getClassName());
    }

    @Test
    public void aStubInAnotherProcessHandsTheIntentBackToTheEngine() throws Exception {
        Clones.install(Clones.SAMPLE, "Sample");
        Clones.install("com.example.other", "Other");
        MainActivity activity = addClones("Sample", "Other");
        Intent sampleStub = tapClone(activity);
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent otherStub = nextStarted();
        // The second clone, in its own process, takes the next activity slot, 2, while the sample
        // still holds slot 1.
        assertEquals(PluginPlaceHolderActivity.class.getName() + "$ActivitySlot2", otherStub.getComponent().getClassName());

        // This process now hosts the other clone: the sample's stub sends its start back.
        Intent again = runStub(sampleStub);
        // The forwarded start is a fresh ActivitySlot1 stub for the sample, not the sample's real
        // activity.
        assertEquals(PluginPlaceHolderActivity.class.getName() + "$ActivitySlot1", again.getComponent().getClassName());
    }

    @Test
    public void startActivitiesStartsNoneWhenOneDoesNotResolve() throws Exception {
        Clones.install(Clones.SAMPLE, "Sample");
        addClones("Sample");
        PluginServiceManager manager = PluginServiceManager.getInstance();
        Intent good = new Intent().setComponent(SAMPLE_ACTIVITY);
        Intent bad = new Intent().setClassName(Clones.SAMPLE, "clone.sample.Missing");
        // One intent that does not resolve makes the whole batch return -1.
        assertEquals(-1, manager.startActivities(new Intent[]{good, bad}, null, null, null, 0));
        // Nothing was queued, so resolution of every intent is checked before any start happens.
        assertNull(nextStarted());
        assertEquals(0, manager.startActivities(new Intent[]{good, good}, null, null, null, 0));
        // Both starts of the good batch are queued; && reads them in order, so each read must be
        // non-null.
        assertTrue(nextStarted() != null && nextStarted() != null);
    }

    @Test
    public void theCloneActivityIsFoundByItsTokenUntilItIsDestroyed() throws Exception {
        Clones.install(Clones.SAMPLE, "Sample");
        MainActivity activity = addClones("Sample");
        Intent real = runStub(tapClone(activity));
        // setup() takes the real activity through create, start and resume, so the engine has
        // recorded its token by the time of the lookups.
        ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class, real).setup();
        android.os.IBinder token = controller.get().getActivityToken();
        PluginServiceManager manager = PluginServiceManager.getInstance();

        assertEquals(SAMPLE_ACTIVITY, manager.getComponentForToken(0, token));
        assertEquals(Clones.SAMPLE, manager.getPackageForToken(0, token));
        assertEquals(Clones.SAMPLE, manager.getProcessNameForToken(0, token));
        assertTrue(manager.hasConnection(0, token));
        // The engine's task info for this activity's task id reports the clone activity as the top
        // one.
        assertEquals(SAMPLE_ACTIVITY, manager.getTaskInfo(controller.get().getTaskId()).topActivity);

        controller.destroy();
        // Once the activity is destroyed, its token no longer maps to any component.
        assertNull(manager.getComponentForToken(0, token));
    }
}
