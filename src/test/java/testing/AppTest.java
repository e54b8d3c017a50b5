/*
 * Helpers that drive MainActivity through the clone flow: starting it, reading list rows, tapping
 * entries, adding clones and simulating a restart. An after-hook clears the singletons and static
 * sets named in resetStatics. Tests call these statics in sequence, and each returns only after
 * the main looper or Clones.settle has let pending work run.
 */
package testing;

import android.os.Looper;

import com.lansavel.appcloner.DualApp;
import com.lansavel.appcloner.MainActivity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lansavel.appcloner.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsManager;
import app.binding.PendingRegistry;
import app.binding.PluginServiceManager;
import app.binding.StyleCache;
import app.installer.list.AppListRepository;
import app.installer.list.PluginRepository;
import clone.sample.Events;
import core.PreferenceHelper;
import core.virtual.runtime.client.call.NotificationHelper;
import core.virtual.runtime.server.pm.PackageRegistry;
import core.virtual.runtime.server.pm.PluginStateManager;
import dual.app.core.manager.client.PluginManagerProxy;
import dual.engine.core.plugin.PluginInstance;
import dual.engine.core.plugin.runtime.ServiceRegistry;
import engine.PackageFilters;
import ipc.plugin.host.HostContext;
import locker.LockerManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric keeps static state between tests, so the app's
 * singletons are dropped after each one, as a new process would start without them.
 */
public abstract class AppTest {

    /**
     * setup runs create, start and resume, and settle lets background work finish before the
     * activity is returned.
     */
    public static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Clones.settle();
        return activity;
    }

    public static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.rv_content);
    }

    /**
     * Scrolls to each row and idles so it is bound before its text is read. Every row must hold a
     * TextView with textId.
     */
    public static List<String> shownTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    public static void tapApp(MainActivity activity, String label) {
        RecyclerView list = list(activity);
        // The label must be on the list. With duplicate labels, indexOf picks the first.
        int position = shownTexts(list, R.id.tv_label).indexOf(label);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call starts a new activity, taps the labels in the given order, presses add and returns
     * once the add has settled.
     */
    public static MainActivity addClones(String... labels) {
        MainActivity activity = startApp();
        activity.findViewById(R.id.fab_import_app).performClick();
        Clones.settle();
        for (String label : labels) {
            tapApp(activity, label);
        }
        activity.findViewById(R.id.tv_begin_import).performClick();
        Clones.settle();
        return activity;
    }

    /**
     * The app as a new process finds it: no singletons, then the application's start again.
     */
    public static void restart() {
        // Pending work is finished first, so it runs against the singletons it began with.
        Clones.settle();
        resetStatics();
        DualApp app = (DualApp) RuntimeEnvironment.getApplication();
        // HostContext.instance has just been nulled, so the base context is attached again before
        // the application's onCreate runs.
        HostContext.getInstance().attach(app.getBaseContext());
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void dropStatics() {
        Clones.settle();
        resetStatics();
    }

    private static void resetStatics() {
        PluginRepository.instance = null;
        AppListRepository.instance = null;
        PreferenceHelper.instance = null;
        LockerManager.instance = null;
        AnalyticsManager.instance = null;
        StyleCache.instance = null;
        // This instance sits in a holder with set, so it is cleared through set(null) rather than
        // by assignment.
        PluginServiceManager.sInstance.set(null);
        HostContext.instance = null;
        PluginStateManager.instance = null;
        PackageRegistry.instance = null;
        PluginInstance.instance = null;
        ServiceRegistry.instance = null;
        NotificationHelper.instance = null;
        PendingRegistry.instance = null;
        PluginManagerProxy.instance = null;
        // The filter sets are cleared in place because tests add to these static sets directly.
        PackageFilters.allowed.clear();
        PackageFilters.blocked.clear();
        PackageFilters.hidden.clear();
        // Cleared so each test reads only the events of its own sample-clone components.
        Events.seen.clear();
    }
}
