/*
 * Main screen: it shows one of two fragments in a container, keyed by tag, and opens settings on
 * request. On creation it asks for any missing storage permissions and loads clones through
 * MainViewModel. It also chooses the IdentityHelper root directory: internal files when external
 * storage is not mounted, otherwise external storage once the write permission is granted. The
 * Listener callbacks drive navigation, and back from any fragment other than MainFragment returns
 * to the launcher fragment.
 */
package com.lansavel.appcloner;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.lansavel.appcloner.ui.main.MainViewModel;
import com.lansavel.appcloner.ui.main.SettingsActivity;

import core.AppConstants;
import core.Listener;
import app.dual.core.helpers.ActivityHelper;
import locker.LockerManager;
import app.ui.fragment.InstalledAppsFragment;
import app.ui.fragment.MainFragment;
import caller.identity.IdentityHelper;
import common.util.Logger;
import d.g.a.k.m;
import d.g.a.l.e.b_2;
import d.g.a.l.e.c_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements Listener {

    public static final String TAG = Logger.tagOf(MainActivity.class);

    /**
     * Matched in onRequestPermissionsResult; results for any other code are passed to the
     * superclass.
     */
    public static final int PERMISSION_REQUEST_CODE = 1002;
    /**
     * Rebuilt by initFragments on every onCreate; showFragment does nothing for a tag that is not
     * a key here.
     */
    public HashMap<String, Fragment> fragments = new HashMap<>();
    public MainViewModel viewModel;

    /**
     * Permissions that PackageManager cannot resolve are skipped without error, and equal labels
     * collapse in the set, so the result can be shorter than the input and has no fixed order.
     */
    private Set<String> getPermissionLabels(String[] permissions) {
        PackageManager packageManager = getPackageManager();
        HashSet<String> labels = new HashSet<>();
        for (String permission : permissions) {
            try {
                PermissionInfo info = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                CharSequence label = info.loadLabel(packageManager);
                labels.add(String.valueOf(label));
            } catch (Throwable ignored) { }
        }
        return labels;
    }

    private void initFragments() {
        // Cleared first so a recreated activity maps each tag to a fresh instance rather than a
        // stale one.
        fragments.clear();
        fragments.put(".launcher", MainFragment.newInstance());
        fragments.put(".list_host_apps", InstalledAppsFragment.newInstance());
    }

    /**
     * Only permissions not yet granted are requested; when all are granted nothing is requested
     * and onRequestPermissionsResult is not called, although the empty list is still logged.
     */
    private void requestMissingPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        Logger.info(TAG, new StringBuilder("not granted permission: ").append(missing.toString()).toString());
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    private void showFragment(String tag) {
        if (fragments.containsKey(tag)) {
            Fragment fragment = fragments.get(tag);
            // commitNow applies the replacement synchronously, so findFragmentById in
            // onBackPressed sees the new fragment straight away.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow();
        }
    }

    /**
     * Labels are shown as a bracketed list, e.g. one denied storage permission gives "[Storage]";
     * both buttons only dismiss, so denied permissions are not requested again from here.
     */
    private void showPermissionDialog(String[] permissions) {
        Set<String> labels = getPermissionLabels(permissions);
        new b_2.h(this)
            .F(R.string.permission_title)
            .L(Arrays.toString(labels.toArray(new String[0])))
            .d(R.string.cancel, new c_2.b_2() {
                @Override
                public void a(b_2 dialog, int which) {
                    dialog.dismiss();
                }
            })
            .d(R.string.confirm, new c_2.b_2() {
                @Override
                public void a(b_2 dialog, int which) {
                    dialog.dismiss();
                }
            })
            .j(R.style.DialogTheme2ActionStyle)
            .show();
    }

    @Override
    public void onPrimary() {
        showFragment(".launcher");
    }

    @Override
    public void onSecondary() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onTertiary() {
        showFragment(".list_host_apps");
    }

    @Override
    public void onBackPressed() {
        // At the launcher fragment back behaves as usual, e.g. finishing the activity; from the
        // installed-apps list it returns to the launcher fragment instead.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof MainFragment) {
            super.onBackPressed();
        }
        else {
            onPrimary();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        m.v(this, getResources().getColor(R.color.colorPrimary));
        // request missing permissions
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            requestMissingPermissions(AppConstants.storagePermissions);
        }
        else {
            IdentityHelper.setRoot(getFilesDir());
        }
        // set up fragments
        initFragments();
        // display main fragment
        if (savedInstanceState == null) {
            // Only on first creation; on recreation the fragment manager restores whatever the
            // container held.
            onPrimary();
        }
        // load clones
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        viewModel.loadClones(this);
        ActivityHelper.apply(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                ArrayList<String> granted = new ArrayList<>();
                ArrayList<String> denied = new ArrayList<>();

                // permissions and grantResults are parallel arrays, so index i pairs each
                // permission with its result.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted.add(permissions[i]);
                    }
                    else {
                        denied.add(permissions[i]);
                    }
                }

                // Switches the root as soon as the grant arrives, without waiting for the next
                // onResume.
                if (granted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    IdentityHelper.setRoot(Environment.getExternalStorageDirectory());
                }
                if (!denied.isEmpty()) {
                    // Only the denied permissions are passed on, to be shown by label.
                    showPermissionDialog(denied.toArray(new String[0]));
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate; external storage becomes the root only while it is
        // mounted and the write permission is granted.
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            IdentityHelper.setRoot(Environment.getExternalStorageDirectory());
        }
        // Called on every resume, after the storage root check.
        LockerManager.getInstance().onResume(this);
    }
}
