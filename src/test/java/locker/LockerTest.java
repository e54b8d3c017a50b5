/*
 * Drives the locker two ways: through the settings screen, opened from the main activity's top-bar
 * button, and through MainActivity's resume. Started activities are read from the shadow
 * application and each one is built by hand from its intent. Where a test needs a starting state,
 * it sets the password and the lock-main-app flag directly on LockerManager and in the default
 * preferences. AppTest's after-hook drops the LockerManager and PreferenceHelper singletons
 * between tests.
 */
package locker;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansavel.appcloner.MainActivity;
import com.lansavel.appcloner.R;
import com.lansavel.appcloner.locker.LockerActivity;
import com.lansavel.appcloner.ui.main.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

import core.AppConfig;
import core.AppConstants;
import core.AppConstants.PrefKeys;
import core.PreferenceHelper;
import testing.AppTest;
import testing.Clones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, the locker's three modes, the lock on resume and the permission dialog,
 * each reached from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerTest extends AppTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the oldest started activity intent not yet taken. It gives null once none are left,
     * which the tests use to show that nothing was started.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Under Robolectric the button only records an intent, so SettingsActivity is built from it.
     * Its preferences fragment lives in android.R.id.content and shows its rows in a RecyclerView.
     */
    private static RecyclerView openSettings() {
        startApp().findViewById(R.id.topbar_right_about_button).performClick();
        idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
    }

    /**
     * Scrolls first because a RecyclerView binds only the rows near the screen, and an unbound
     * position has no view holder.
     */
    private static String row(RecyclerView list, int position, int textId) {
        list.scrollToPosition(position);
        idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    /**
     * Uses the same scroll-then-find as row, then clicks the row and idles so the click's work
     * runs.
     */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static LockerActivity runLocker(Intent intent, int mode) {
        // Checks that the intent targets LockerActivity with the expected mode (0 when the extra
        // is missing) before building it.
        assertEquals(LockerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mode, intent.getIntExtra(LockerActivity.EXTRA_MODE, 0));
        return Robolectric.buildActivity(LockerActivity.class, intent).setup().get();
    }

    /**
     * Types the password, taps confirm and gives the title and the message that the screen shows.
     */
    private static String type(LockerActivity locker, String password) {
        ((TextView) locker.findViewById(R.id.et_password)).setText(password);
        // Title and message are read after the click, so they show this password's result. An
        // empty message leaves the text ending in "| ".
        locker.findViewById(R.id.bt_confirm).performClick();
        return ((TextView) locker.findViewById(R.id.tv_locker_title)).getText() + " | "
                + ((TextView) locker.findViewById(R.id.tv_locker_message)).getText();
    }

    private static void lockMainApp(String password) {
        // commit writes synchronously, so the flag is in place before MainActivity reads it on
        // start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PrefKeys.lockMainAppKey, true).commit();
        LockerManager.getInstance().setPassword(RuntimeEnvironment.getApplication(), password);
    }

    /**
     * The app's start as the user opens it; the controller pauses and resumes it.
     */
    private static ActivityController<MainActivity> start() {
        // setup runs create, start and resume. The controller is returned so tests can pause and
        // resume later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Clones.settle();
        return main;
    }

    @Test
    public void settingsButtonOpensThePreferencesThatTheAppReads() {
        RecyclerView list = openSettings();
        // Reads every preference row's title in order; five are expected.
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = row(list, i, android.R.id.title);
        }
        assertArrayEquals(new String[]{"Set password", "Reset password", "Lock main app", "Relock interval", "Version"}, titles);
        // The last row's summary is the version from AppConfig.
        assertEquals(AppConfig.versionName, row(list, 4, android.R.id.summary));

        // Row 0 opens the locker to set a password, and row 1 opens it to verify the current one
        // first.
        tap(list, 0);
        runLocker(nextStarted(), LockerActivity.MODE_SET);
        tap(list, 1);
        runLocker(nextStarted(), LockerActivity.MODE_VERIFY);

        tap(list, 2);
        // Row 2 is the lock-main-app switch, off by default and on after one tap.
        assertTrue(PreferenceHelper.getInstance().getBoolean(PrefKeys.lockMainAppKey, false));
        tap(list, 3);
        // Row 3 opens a list dialog. Choosing item 1 stores "30", which the row shows as "30
        // seconds".
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle();
        assertEquals("30 seconds", row(list, 3, android.R.id.summary));
        assertEquals("30", PreferenceHelper.getInstance().getString(PrefKeys.relockIntervalKey, null));
        long before = System.currentTimeMillis();
        LockerManager.getInstance().setUnlocked(true);
        // An unlock now lasts that interval: the expiry is at least the time before the call plus
        // 30 × 1000 = 30000 ms.
        assertTrue(LockerManager.getInstance().lockExpiry >= before + 30000);
    }

    @Test
    public void setPasswordRefusesAnEmptyOneAndKeepsTheTypedOne() {
        RecyclerView list = openSettings();
        tap(list, 0);
        LockerActivity locker = runLocker(nextStarted(), LockerActivity.MODE_SET);
        // An empty password is refused with a message, and the screen stays open with nothing
        // saved.
        assertEquals("Set a password | The password can't be empty", type(locker, ""));
        assertFalse(locker.isFinishing());
        assertFalse(LockerManager.getInstance().hasPassword(locker));

        type(locker, "1234");
        // A non-empty password finishes the screen and is stored exactly as typed.
        assertTrue(locker.isFinishing());
        assertEquals("1234", LockerManager.getInstance().getPassword(locker));
    }

    @Test
    public void resetPasswordAsksForTheCurrentOneBeforeTheNewOne() {
        RecyclerView list = openSettings();
        LockerManager.getInstance().setPassword(RuntimeEnvironment.getApplication(), "1234");
        tap(list, 1);
        LockerActivity locker = runLocker(nextStarted(), LockerActivity.MODE_VERIFY);
        // A wrong current password keeps the screen in verify mode. The right one switches the
        // same screen to set mode with no message, and only the new password finishes it.
        assertEquals("Enter your current password | Wrong password", type(locker, "0000"));
        assertEquals("Set a password | ", type(locker, "1234"));
        assertFalse(locker.isFinishing());

        type(locker, "5678");
        assertTrue(locker.isFinishing());
        assertEquals("5678", LockerManager.getInstance().getPassword(locker));
    }

    @Test
    public void resumeShowsTheLockScreenThatOnlyTheRightPasswordOpens() {
        lockMainApp("1234");
        // With the flag and a password set, starting the main activity launches the lock screen.
        ActivityController<MainActivity> main = start();
        LockerActivity locker = runLocker(nextStarted(), LockerActivity.MODE_LOCK);
        assertEquals("Enter your password | Wrong password", type(locker, "0000"));
        assertFalse(locker.isFinishing());
        // A wrong password leaves the screen open and the app locked.
        assertFalse(LockerManager.getInstance().unlocked);

        type(locker, "1234");
        assertTrue(locker.isFinishing());
        assertTrue(LockerManager.getInstance().unlocked);
        // Once unlocked, a pause and resume within the interval starts no lock screen.
        main.pause().resume();
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void deniedPermissionsAreListedByLabelUntilCancelOrConfirm() {
        // Storage is marked mounted, and each storage permission gets a label made from its last
        // dotted segment in lower case. For example, android.permission.WRITE_EXTERNAL_STORAGE
        // becomes write_external_storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (String permission : AppConstants.storagePermissions) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission;
            info.nonLocalizedLabel = permission.substring(permission.lastIndexOf('.') + 1).toLowerCase();
            shadowOf(packageManager).addPermissionInfo(info);
        }
        MainActivity activity = startApp();
        // The main activity asks for exactly the storage permissions, in the same order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(AppConstants.storagePermissions, asked);

        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Only the second permission is denied, so the dialog lists just its label, in brackets.
        results[1] = PackageManager.PERMISSION_DENIED;
        // The same result is delivered twice: the first dialog is closed with cancel, the second
        // with confirm, and either button dismisses it.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE, asked, results);
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Permissions denied", shadowOf(dialog).getTitle().toString());
            assertEquals("[write_external_storage]", shadowOf(dialog).getMessage().toString());
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void anUnlockLastsTheRelockIntervalThenTheLockScreenReturns() throws Exception {
        lockMainApp("1234");
        // An interval of "1" means one second. The expiry therefore falls between the time before
        // the call plus 1000 and the time after it plus 1000.
        PreferenceHelper.getInstance().putString(PrefKeys.relockIntervalKey, "1");
        long before = System.currentTimeMillis();
        LockerManager.getInstance().setUnlocked(true);
        long expiry = LockerManager.getInstance().lockExpiry;
        assertTrue(expiry >= before + 1000 && expiry <= System.currentTimeMillis() + 1000);

        ActivityController<MainActivity> main = start();
        // Within that second, starting the main activity starts nothing.
        assertNull(nextStarted());
        // A real sleep until 100 ms past the expiry, because the expiry was taken from
        // System.currentTimeMillis. After that, a resume brings the lock screen back.
        Thread.sleep(expiry + 100 - System.currentTimeMillis());
        main.pause().resume();
        idle();
        runLocker(nextStarted(), LockerActivity.MODE_LOCK);
    }

    @Test
    public void withLockMainAppOffAPasswordAloneShowsNoLockScreen() {
        // A stored password without the lock-main-app flag starts no lock screen.
        LockerManager.getInstance().setPassword(RuntimeEnvironment.getApplication(), "1234");
        start();
        assertNull(nextStarted());
    }
}
