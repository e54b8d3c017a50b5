/*
 * Passes the home screen's clone actions to the PluginRepository singleton, which holds the data;
 * this view model keeps no state of its own. Launching is the one step with logic here: it checks
 * the locker, counts the open, then starts the clone's launch intent.
 */
package com.lansavel.appcloner.ui.main;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.installer.list.PluginRepository;
import core.AppConstants.PrefKeys;
import core.PreferenceHelper;
import dual.app.core.manager.client.PluginManagerProxy;
import locker.LockerManager;
import model.AppInfo;
import model.PluginAppInfo;
import model.TaskStatus;

/**
 * The home screen's clones, through PluginRepository.
 */
public class MainViewModel extends ViewModel {

    public void loadClones(Context context) {
        PluginRepository.getInstance().loadAllPlugins(context);
    }

    public LiveData<ArrayList<PluginAppInfo>> loadPlugins(Context context) {
        return PluginRepository.getInstance().getPluginLiveData(context);
    }

    public void selectApps(ArrayList<AppInfo> apps) {
        PluginRepository.getInstance().installPlugins(apps);
    }

    public void observePlugins(LifecycleOwner owner, Observer<ArrayList<TaskStatus>> observer) {
        // Pairs with clearPlugins, which unregisters the observer registered here.
        PluginRepository.getInstance().registerPackageObserver(owner, observer);
    }

    public void clearPlugins() {
        PluginRepository.getInstance().unregisterPackageObserver();
    }

    public void removePlugin(PluginAppInfo plugin) {
        PluginRepository.getInstance().removePlugin(plugin);
    }

    /**
     * Starts the clone for user 0, unless the locker shows first.
     */
    public void launchPlugin(Context context, PluginAppInfo plugin) {
        if (!LockerManager.getInstance().checkUnlocked(context)) {
            return;
        }
        // The open is counted before the launch intent is looked up, so it rises even when none is
        // found and nothing starts.
        PreferenceHelper.getInstance().incrementInt(PrefKeys.succOpenPluginCountKey);
        // The host's package manager resolves the launch intent; a null result skips the launch.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(plugin.packageName);
        if (intent != null) {
            PluginManagerProxy.getInstance().launchActivity(intent, 0);
        }
    }
}
