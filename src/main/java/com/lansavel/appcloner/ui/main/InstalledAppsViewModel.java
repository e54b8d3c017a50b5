package com.lansavel.appcloner.ui.main;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import java.util.ArrayList;

import app.installer.list.AppListRepository;
import model.AppInfo;

/**
 * Shared by the activity's fragments: the installed apps, and those picked to be added.
 */
public class InstalledAppsViewModel extends ViewModel {

    private ArrayList<AppInfo> apps;

    public LiveData<ArrayList<AppInfo>> loadInstalledApps(Context context) {
        return AppListRepository.getInstance().loadAllApps(context);
    }

    public void setApps(ArrayList<AppInfo> selected) {
        apps = selected;
    }

    /**
     * Hands the waiting selection to this caller alone, so that each selection is added once.
     */
    public LiveData<ArrayList<AppInfo>> getApps() {
        MutableLiveData<ArrayList<AppInfo>> selection = new MutableLiveData<>();
        selection.setValue(apps);
        apps = null;
        return selection;
    }
}
