/*
 * Start-only service that unwraps an intent from an extra and asks the plugin manager to start it
 * for the given user.
 */
package com.lansavel.cloner.plugin.placeholder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dual.app.core.manager.client.PluginManagerProxy;

/**
 * 代理 PendingIntent
 */
public class ProxyPendingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Intent proxyIntent = intent.getParcelableExtra(".dualplugin_|_itnt_");
            // Defaults to user 0 here, unlike -1 in the receiver.
            int userId = intent.getIntExtra(".dualplugin_|_user_id_", 0);
            if (proxyIntent != null) {
                PluginManagerProxy.getInstance().startPluginService(null, proxyIntent, null, userId);
            }
        }
        // Stops after each command; START_NOT_STICKY keeps it from restarting.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
