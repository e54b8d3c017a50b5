/*
 * Shows the settings as a preference fragment loaded from the settings XML, filling in the version
 * summary and routing the two password entries to LockerManager's setup and verify screens.
 */
package com.lansavel.appcloner.ui.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.lansavel.appcloner.R;

import core.AppConfig;
import core.AppConstants.PrefKeys;
import locker.LockerManager;

/**
 * The settings: the locker's password, lock main app, the relock interval and the version.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a first start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commitNow();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
            // findPreference returns null for a key missing from the settings XML, so each key
            // used here must be present there.
            findPreference(PrefKeys.versionKey).setSummary(AppConfig.versionName);
            findPreference(PrefKeys.lockerKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LockerManager.getInstance().launchLockerSetup(getActivity());
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            findPreference(PrefKeys.resetPasswordKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LockerManager.getInstance().launchLockerVerify(getActivity());
                    return true;
                }
            });
        }
    }
}
