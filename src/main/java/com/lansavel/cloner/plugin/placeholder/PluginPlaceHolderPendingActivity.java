/*
 * Trampoline that closes itself and passes the wrapped intent to the plugin manager with its user
 * id.
 */
package com.lansavel.cloner.plugin.placeholder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dual.engine.core.launch.request.PendingLaunchRequest;
import dual.app.core.manager.client.PluginManagerProxy;

public class PluginPlaceHolderPendingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called first, so nothing is shown, even on the early return.
        finish();
        Intent intent = getIntent();
        PendingLaunchRequest request = new PendingLaunchRequest(intent);
        if (request.intent == null) {
            return;
        }
        // Passes any result back to this activity's caller.
        request.intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        PluginManagerProxy.getInstance().launchActivity(request.intent, request.userId);
    }
}
