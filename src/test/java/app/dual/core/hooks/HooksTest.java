/*
 * Tests the host's start-up sequence and the hooks that act on clone activities. One test swaps
 * HostContext.instance for a subclass that records each init callback before delegating, then runs
 * attach and onCreate again to check the callback order and the state built for the locker,
 * analytics and the identity root folder. Another launches the sample clone through its stub and
 * checks the "[dual] " task label, the bordered task icon and which lifecycle events reach
 * registered callbacks. The rest call TaskDescriptionHook directly and check that the host's own
 * MainActivity keeps its title and task.
 */
package app.dual.core.hooks;

import android.app.Activity;
import android.app.ActivityManager.TaskDescription;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;

import com.lansavel.appcloner.DualApp;
import com.lansavel.appcloner.MainActivity;
import com.lansavel.appcloner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.AnalyticsManager;
import caller.identity.IdentityHelper;
import clone.sample.SampleActivity;
import hooks.LifecycleAdapter;
import hooks.TaskDescriptionHook;
import ipc.plugin.host.HostContext;
import locker.LockerManager;
import testing.AppTest;
import testing.Clones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HooksTest extends AppTest {

    private static TaskDescription taskDescription(Activity activity) throws Exception {
        // Activity keeps the last task description it set in this private field, and it has no
        // public getter, so reflection reads it.
        Field field = Activity.class.getDeclaredField("mTaskDescription");
        field.setAccessible(true);
        return (TaskDescription) field.get(activity);
    }

    @Test
    public void theStartRunsTheCallbacksInOrderAndIsReadyBeforeMainActivityResumes() {
        DualApp app = (DualApp) RuntimeEnvironment.getApplication();
        // Before the swap, the host context wraps the application's base context.
        assertSame(app.getBaseContext(), HostContext.getInstance().getContext());
        List<String> order = new ArrayList<>();
        // Each callback is recorded and then passed to the real one, so start-up still runs in
        // full while its order is captured.
        HostContext.instance = new HostContext() {
            @Override
            public void setCallback(InitCallback callback) {
                super.setCallback(new InitCallback() {
                    @Override
                    public void onHostAttached() {
                        order.add("onHostAttached");
                        callback.onHostAttached();
                    }

                    @Override
                    public void onRegisterHooks() {
                        order.add("onRegisterHooks");
                        callback.onRegisterHooks();
                    }

                    @Override
                    public void onReady() {
                        order.add("onReady");
                        callback.onReady();
                    }
                });
            }
        };
        // Both singletons are cleared, so the non-null checks below prove onCreate built them
        // again.
        LockerManager.instance = null;
        AnalyticsManager.instance = null;
        // attach runs before onCreate, as the platform attaches a base context before creating the
        // application.
        HostContext.getInstance().attach(app.getBaseContext());
        app.onCreate();

        assertEquals(Arrays.asList("onHostAttached", "onRegisterHooks", "onReady"), order);
        // block(1) waits at most a millisecond, so the ready condition must already be open when
        // onCreate returns.
        assertTrue(HostContext.getInstance().getReadyCondition().block(1));
        assertNotNull(LockerManager.getInstance().lockProvider);
        assertNotNull(AnalyticsManager.getInstance().analytics);
        // Without mounted external storage the identity root is the app's files folder.
        assertEquals(startApp().getFilesDir(), IdentityHelper.root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startApp();
        // After mounting storage and granting write access, a fresh start moves the root to
        // external storage.
        assertEquals(Environment.getExternalStorageDirectory(), IdentityHelper.root);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCloneActivityGetsTheDualTaskAndItsEventsReachTheCallbacks() throws Exception {
        List<String> events = new ArrayList<>();
        HostContext.getInstance().registerLifecycle(new LifecycleAdapter() {
            @Override
            public void onActivityCreated(Activity activity) {
                events.add("created");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                events.add("resumed");
            }

            @Override
            public void onActivityFinished(Activity activity) {
                events.add("finished");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                events.add("destroyed");
            }
        });
        Clones.install(Clones.SAMPLE, "Sample");
        Bitmap blue = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        Application application = RuntimeEnvironment.getApplication();
        // The sample's icon is a solid blue 96 px square, so blue pixels show the icon and red
        // ones the added border.
        shadowOf(application.getPackageManager()).setApplicationIcon(Clones.SAMPLE, new BitmapDrawable(application.getResources(), blue));
        MainActivity main = addClones("Sample");
        list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stub = shadowOf(application).getNextStartedActivity();
        // The stub is run as in LaunchCloneTest, and the real activity it starts is then set up.
        Robolectric.buildActivity(Class.forName(stub.getComponent().getClassName()).asSubclass(Activity.class), stub).create();
        Intent real = shadowOf(application).getNextStartedActivity();
        ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class, real).setup();

        // The clone activity's title is the clone's label, "Sample".
        assertEquals("Sample", controller.get().getTitle().toString());
        TaskDescription task = taskDescription(controller.get());
        assertEquals("[dual] Sample", task.getLabel());
        Bitmap icon = task.getIcon();
        int size = icon.getWidth();
        // 96 px with an 8 px border, scaled by the activity to the launcher's size.
        assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0));
        // size / 24 falls inside the border: at 96 px it is 4, within the 8 px red band, while
        // size / 2 = 48 is in the blue middle.
        assertEquals(Color.RED, icon.getPixel(size / 2, size / 24));
        assertEquals(Color.RED, icon.getPixel(size / 24, size / 2));
        assertEquals(Color.BLUE, icon.getPixel(size / 2, size / 2));
        // finish() is called before destroy so that the finished event is reported ahead of
        // destroyed.
        controller.get().finish();
        controller.pause().stop().destroy();
        // MainActivity's and the stub's events, also reported since registering, are not handed on.
        assertEquals(Arrays.asList("created", "resumed", "finished", "destroyed"), events);
    }

    @Test
    public void thePrefixIsAddedOnceAndANullDescriptionStaysNull() {
        TaskDescriptionHook hook = new TaskDescriptionHook();
        TaskDescription once = hook.processTaskDescription(new TaskDescription("Sample"));
        assertEquals("[dual] Sample", once.getLabel());
        // A label that already has the prefix is left as it is, not prefixed twice.
        assertEquals("[dual] Sample", hook.processTaskDescription(once).getLabel());
        assertNull(hook.processTaskDescription(null));
        // A description with no label comes back with just the prefix.
        assertEquals("[dual] ", hook.processTaskDescription(new TaskDescription()).getLabel());
    }

    @Test
    public void theHostsOwnActivitiesKeepTheirTitleAndTask() throws Exception {
        MainActivity main = startApp();
        // The host's own activity keeps its app-name title, and its task description has neither a
        // label nor an icon set.
        assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
        assertNull(taskDescription(main).getLabel());
        assertNull(taskDescription(main).getIcon());
    }
}
