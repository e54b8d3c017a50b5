/*
 * Unwraps an intent stored in an extra, rebuilds it for the given user, and rebroadcasts it.
 */
package com.lansavel.cloner.plugin.placeholder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.virtual.runtime.base.component.ComponentUtils;

/** 转发广播代理receiver */
public class ProxyPendingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent proxyIntent = intent.getParcelableExtra(".dualplugin_|_itnt_");
        // A missing user extra yields -1; a null rebuilt intent drops the broadcast.
        int userId = intent.getIntExtra(".dualplugin_|_user_id_", -1);
        if (proxyIntent == null) return;
        Intent newIntent = ComponentUtils.buildProxyIntent(proxyIntent, userId);
        if (newIntent == null) return;
        context.sendBroadcast(newIntent);
    }
}
