/*
 * Robolectric tests that drive MainActivity through cloning. The import button opens the
 * installed-app list, apps are picked and added, and the test then checks the home list, the
 * host's install records and what survives a restart. Device apps come from Clones.install, and
 * Clones.settle lets pending work finish between steps. Other tests cover the picker's rules: the
 * per-batch limit, the side-bar letter jump, the query's filtering and the sort order. Two tests
 * use the drag helper to move a home entry onto the delete area or onto another entry.
 */
package app.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansavel.appcloner.MainActivity;
import com.lansavel.appcloner.R;
import com.lansavel.appcloner.ui.widget.WaveSideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.installer.list.AppListRepository;
import app.ui.fragment.InstalledAppsFragment;
import app.ui.fragment.MainFragment;
import core.virtual.runtime.server.pm.PluginStateManager;
import engine.PackageFilters;
import ipc.plugin.host.HostContext;
import model.AppInfo;
import model.PluginAppInfo;
import testing.AppTest;
import testing.Clones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloneAppsTest extends AppTest {

    @Test
    public void homeShowsNoCloneAtFirstAndTheImportButtonOpensTheInstalledApps() throws Exception {
        // Alpha exists only as a device app; the next assertion checks that installing it did not
        // make it a clone.
        Clones.install("com.example.alpha", "Alpha");
        assertFalse(app.installer.list.PluginRepository.getInstance().isPluginInstalled("com.example.alpha"));
        MainActivity activity = startApp();
        View fab = activity.findViewById(R.id.fab_import_app);
        // A fresh start lists no clones, and the loading indicator is gone once startApp has
        // settled.
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading).getVisibility());
        assertTrue(fab.isClickable());

        fab.performClick();
        Clones.settle();
        // The import button swaps the container's fragment. The installed list shows labels in
        // tv_label, while the home grid uses tv_name.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InstalledAppsFragment);
        assertEquals(Collections.singletonList("Alpha"), shownTexts(list(activity), R.id.tv_label));

        // Back pops the installed list and leaves the home fragment in the container again.
        activity.onBackPressed();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }

    @Test
    public void addedAppsShowInstallingAtOnceThenInstalledAndStayAfterARestart() throws Exception {
        Clones.install("com.example.alpha", "Alpha");
        Clones.install("com.example.beta", "Beta");
        MainActivity activity = startApp();
        activity.findViewById(R.id.fab_import_app).performClick();
        Clones.settle();
        tapApp(activity, "Beta");
        Button add = activity.findViewById(R.id.tv_begin_import);
        assertEquals("Add (1)", add.getText().toString());
        add.performClick();
        // Only one looper pass, not Clones.settle, so the new entry is caught while it is still
        // installing.
        shadowOf(Looper.getMainLooper()).idle();

        PluginAppInfo installing = ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)) == null
                ? null : firstPlugin(activity);
        // Right after adding, the first entry already shows progress 20 with installing set. After
        // settle it reaches 100.
        assertEquals(20, installing.progress);
        assertTrue(installing.installing);

        Clones.settle();
        assertEquals(Collections.singletonList("Beta"), shownTexts(list(activity), R.id.tv_name));
        assertEquals(100, firstPlugin(activity).progress);
        // The install is checked on the host for user 0, and the state file must exist in the
        // files directory.
        assertTrue(HostContext.get().isInstalledForUser(0, "com.example.beta"));
        assertTrue(new File(activity.getFilesDir(), PluginStateManager.STATE_FILE).exists());

        // restart drops the singletons and reruns the application's onCreate, so Beta on the new
        // start's list is rebuilt by the app rather than kept in memory.
        restart();
        MainActivity again = startApp();
        assertEquals(Collections.singletonList("Beta"), shownTexts(list(again), R.id.tv_name));
    }

    private static PluginAppInfo firstPlugin(MainActivity activity) {
        return app.installer.list.PluginRepository.getInstance().getPluginList().get(0);
    }

    @Test
    public void addingAnAppThatIsAlreadyACloneAddsNoSecondEntry() throws Exception {
        Clones.install("com.example.alpha", "Alpha");
        // The first addClones makes Alpha a clone and fixes its appId. The second goes through a
        // new start and picks Alpha again.
        addClones("Alpha");
        int appId = HostContext.get().getInstalledInfo("com.example.alpha", 0).appId;
        MainActivity activity = addClones("Alpha");
        assertEquals(Collections.singletonList("Alpha"), shownTexts(list(activity), R.id.tv_name));
        // The appId is unchanged, so the second add neither made a second entry nor reinstalled
        // Alpha under a new id.
        assertEquals(appId, HostContext.get().getInstalledInfo("com.example.alpha", 0).appId);
    }

    @Test
    public void eachCloneGetsTheNextAppId() throws Exception {
        Clones.install("com.example.alpha", "Alpha");
        Clones.install("com.example.beta", "Beta");
        // Alpha and Beta are picked in that order in one batch, and the second clone's id is one
        // above the first.
        addClones("Alpha", "Beta");
        assertEquals(10001, HostContext.get().getInstalledInfo("com.example.alpha", 0).appId);
        assertEquals(10002, HostContext.get().getInstalledInfo("com.example.beta", 0).appId);
    }

    @Test
    public void theTenthSelectionShowsTheTipAndAddingNothingShowsAnother() throws Exception {
        for (int i = 0; i < 10; i++) {
            Clones.install("com.example.app" + i, "App" + i);
        }
        MainActivity activity = startApp();
        activity.findViewById(R.id.fab_import_app).performClick();
        Clones.settle();
        Button add = activity.findViewById(R.id.tv_begin_import);
        // With nothing selected, the add button gets a raw down and up touch at one point, which
        // brings up the no-selection dialog.
        long time = SystemClock.uptimeMillis();
        add.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        add.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.have_not_selected_any_app), dialogText());
        for (int i = 0; i < 10; i++) {
            tapApp(activity, "App" + i);
        }
        // After ten taps the dialog carries the limit of nine and the button stays at "Add (9)",
        // so the tenth pick is refused. Tapping App0 again unselects it and the count falls to 8.
        assertEquals(activity.getString(R.string.max_count_at_a_time, 9), dialogText());
        assertEquals("Add (9)", add.getText().toString());
        tapApp(activity, "App0");
        assertEquals("Add (8)", add.getText().toString());
    }

    /**
     * Reads the newest dialog by searching its decor view for the first text view.
     */
    private static String dialogText() {
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return findText(content);
    }

    /**
     * Depth-first search in child order that returns the first TextView's text, even when that
     * text is empty. It returns null when the subtree holds no TextView.
     */
    private static String findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String text = findText(((android.view.ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    @Test
    public void touchingALetterOnTheSideBarJumpsToItsFirstApp() throws Exception {
        for (int i = 0; i < 10; i++) {
            Clones.install("com.example.app" + i, "App" + i);
        }
        // Zoo sorts after App0 to App9, at position 10, and starts below the visible rows.
        Clones.install("com.example.zoo", "Zoo");
        MainActivity activity = startApp();
        activity.findViewById(R.id.fab_import_app).performClick();
        Clones.settle();
        RecyclerView list = list(activity);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findLastVisibleItemPosition() < 10);

        WaveSideBar sideBar = activity.findViewById(R.id.sideBar);
        // Touches the middle of Z's band on the bar: height times (index + 0.5), divided by the
        // letter count. For a 260 px bar with 26 letters and Z at index 25, that is 260 * 25.5 /
        // 26 = 255.
        float zY = sideBar.getHeight() * (Arrays.asList(WaveSideBar.LETTERS).indexOf("Z") + 0.5f) / WaveSideBar.LETTERS.length;
        long time = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, zY, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After the jump the last visible row is exactly position 10, the Zoo entry.
        assertEquals(10, layout.findLastVisibleItemPosition());
    }

    @Test
    public void theListLeavesOutSystemFilteredAndOwnPackagesAndMarksClones() throws Exception {
        Clones.install("com.example.alpha", "Alpha");
        // Of the four device apps, system and allowed get FLAG_SYSTEM on the returned info.
        // Blocked and hidden are ordinary apps that go on the filter lists below.
        for (String name : new String[]{"com.example.system", "com.example.allowed", "com.example.blocked", "com.example.hidden"}) {
            PackageInfo info = Clones.install(name, name);
            if (name.endsWith("system") || name.endsWith("allowed")) {
                info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
            }
        }
        // The filter sets are static and AppTest clears them after each test.
        PackageFilters.allowed.add("com.example.allowed");
        PackageFilters.blocked.add("com.example.blocked");
        PackageFilters.hidden.add("com.example.hidden");
        addClones("Alpha");

        // Only Alpha comes back, none of the four others, and it is marked plugined because it was
        // cloned just before.
        ArrayList<AppInfo> apps = AppListRepository.queryInstalledApps(RuntimeEnvironment.getApplication());
        assertEquals(1, apps.size());
        assertEquals("com.example.alpha", apps.get(0).packageName);
        assertTrue(apps.get(0).plugined);
    }

    @Test
    public void appsSortByIndexLetterWithChineseLabelsByPinyinAndOthersFirst() throws Exception {
        Clones.install("com.example.wechat", "微信");
        Clones.install("com.example.game", "9Game");
        Clones.install("com.example.zoo", "zoo");
        Clones.install("com.example.bank", "Bank");
        MainActivity activity = startApp();
        activity.findViewById(R.id.fab_import_app).performClick();
        Clones.settle();
        // 9Game has no leading letter and comes first. The rest follow by index letter regardless
        // of case, with the Chinese label expected between Bank and zoo.
        assertEquals(java.util.Arrays.asList("9Game", "Bank", "微信", "zoo"), shownTexts(list(activity), R.id.tv_label));
    }

    /**
     * Long-presses the entry, drags it by touch to the point (in the grid's coordinates) and lets
     * it go there, drawing the grid on the way as the screen would.
     */
    private static void drag(RecyclerView grid, int position, float toX, float toY, boolean toEdge, Runnable whileHeld) {
        // The entry must be bound on screen, and the touch goes down at its centre.
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long press is fired directly instead of by holding the touch, which starts the drag
        // that the moves continue.
        item.performLongClick();
        // An off-screen canvas the size of the grid, so each draw runs as it would for a frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888));
        for (int step = 1; step <= 4; step++) {
            // Near the grid's edge the helper scrolls on every frame, so time stands still there.
            if (step < 4 || !toEdge) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            }
            // Each step moves a further quarter of the way from the centre: from x 100 to 300 the
            // moves land at 150, 200, 250 and 300. The down time stays fixed so that all the
            // events form one gesture.
            grid.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 4, y + (toY - y) * step / 4, 0));
            grid.draw(canvas);
            grid.draw(canvas);
        }
        // whileHeld runs before the finger lifts, so its checks see the grid in the middle of the
        // drag.
        whileHeld.run();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        Clones.settle();
    }

    @Test
    public void droppingAnEntryOnTheDeleteAreaRemovesTheCloneForGood() throws Exception {
        Clones.install("com.example.alpha", "Alpha");
        Clones.install("com.example.beta", "Beta");
        MainActivity activity = addClones("Alpha", "Beta");
        RecyclerView grid = list(activity);
        View deleteArea = activity.findViewById(R.id.rl_del);
        ImageView deleteIcon = activity.findViewById(R.id.iv_del_icon);
        // The delete area lies over the bottom of the grid.
        float deleteCenterY = grid.getHeight() - 48 * activity.getResources().getDisplayMetrics().density;
        // toEdge is true for a drop this low. While the entry is held, the delete area must show
        // with its deleted icon.
        drag(grid, 0, grid.getWidth() / 2f, deleteCenterY, true, () -> {
            assertEquals(View.VISIBLE, deleteArea.getVisibility());
            assertEquals(R.drawable.ic_edit_deleted, shadowOf(deleteIcon.getDrawable()).getCreatedFromResId());
        });

        // The drop removed Alpha both from the list and from the host.
        assertEquals(Collections.singletonList("Beta"), shownTexts(grid, R.id.tv_name));
        assertFalse(HostContext.get().isPluginPresent("com.example.alpha"));
        // Back home from the installed apps with nothing picked: the last picks are not added again.
        activity.findViewById(R.id.fab_import_app).performClick();
        Clones.settle();
        activity.onBackPressed();
        Clones.settle();
        assertEquals(Collections.singletonList("Beta"), shownTexts(list(activity), R.id.tv_name));
        assertFalse(HostContext.get().isPluginPresent("com.example.alpha"));
        // After restart the host still has no Alpha, and a new start lists only Beta.
        restart();
        assertFalse(HostContext.get().isPluginPresent("com.example.alpha"));
        assertEquals(Collections.singletonList("Beta"), shownTexts(list(startApp()), R.id.tv_name));
    }

    @Test
    public void draggingAnEntryOntoAnotherMovesItThere() throws Exception {
        Clones.install("com.example.alpha", "Alpha");
        Clones.install("com.example.beta", "Beta");
        Clones.install("com.example.gamma", "Gamma");
        MainActivity activity = addClones("Alpha", "Beta", "Gamma");
        RecyclerView grid = list(activity);
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        // The drop point is three quarters of the way across the second entry, past its middle, at
        // its vertical centre. toEdge is false, so every step waits 200 ms.
        drag(grid, 0, second.getLeft() + second.getWidth() * 0.75f, second.getTop() + second.getHeight() / 2f, false, () -> { });
        // Alpha and Beta swap places while Gamma stays put, and Alpha is still installed, so this
        // was a move and not a delete.
        assertEquals(java.util.Arrays.asList("Beta", "Alpha", "Gamma"), shownTexts(grid, R.id.tv_name));
        assertTrue(HostContext.get().isPluginPresent("com.example.alpha"));
    }
}
