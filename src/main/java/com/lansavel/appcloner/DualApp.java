/*
 * Sets up the application process: attachBaseContext opens the shared preferences and attaches
 * HostContext to the base context, and onCreate publishes the static instance and hands
 * HostContext a callback. Through that callback HostContext gets the lifecycle, name and
 * task-description hooks and an ApplicationHook for this app, and on ready the locker provider,
 * analytics and mobile ads are started. The static getters all return the same instance field, so
 * they yield null until onCreate has run.
 */
package com.lansavel.appcloner;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;

import analytics.AnalyticsManager;
import app.dual.core.hooks.ApplicationHook;
import hooks.LifecycleAdapter;
import hooks.NameProcessorImpl;
import hooks.TaskDescriptionHook;
import locker.LockerManager;
import core.virtual.runtime.client.stub.ProcessLimits;
import ipc.plugin.host.HostContext;

public class DualApp extends MultiDexApplication {

    /**
     * Assigned in onCreate, not attachBaseContext, so it is still null while HostContext.attach
     * runs and getPreferences() would throw a NullPointerException if called that early.
     */
    public static DualApp instance;

    public SharedPreferences prefs;

    public static DualApp getInstance() {
        return instance;
    }

    public static DualApp getAppContext() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return getAppContext().prefs;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Opened before instance is assigned, so code running in attachBaseContext must use this
        // field directly rather than getPreferences().
        this.prefs = base.getSharedPreferences("dual", Context.MODE_MULTI_PROCESS);
        ProcessLimits.enabled = true;
        ProcessLimits.restricted = false;
        // Any failure while attaching is printed and swallowed, so application startup continues
        // even if HostContext cannot attach.
        try {
            HostContext.getInstance().attach(base);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // Set before the callback is registered, so onReady can reach this application through
        // getInstance().
        instance = this;
        super.onCreate();
        HostContext hostContext = HostContext.getInstance();
        hostContext.setCallback(new HostContext.InitCallback() {
            @Override
            public void onReady() {
                LockerManager.getInstance().initProvider(DualApp.getInstance());
                AnalyticsManager.getInstance().init(DualApp.getInstance());
                // init ad
                MobileAds.initialize(DualApp.this.getApplicationContext());
            }

            @Override
            public void onHostAttached() {
                hostContext.registerCallbacks(new ApplicationHook(DualApp.this));
            }

            @Override
            public void onRegisterHooks() {
                hostContext.registerLifecycle(new LifecycleAdapter());
                hostContext.registerNameProcessor(new NameProcessorImpl());
                hostContext.registerTaskDescriptionProcessor(new TaskDescriptionHook());
            }
        });
    }
}
