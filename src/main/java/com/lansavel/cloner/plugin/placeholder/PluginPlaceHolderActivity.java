/*
 * Placeholder activities that only relay a pending launch: each finishes at once and passes the
 * Intent it carries on to the right place. onCreate builds a PendingLaunchRequest from the
 * incoming Intent and compares the request's process name and user id with the current process and
 * user. When both match, it requires the ServiceKey service, sets the Intent's extras class loader
 * to the plugin's, and starts the activity directly. Otherwise it hands the Intent and user id to
 * PluginManagerProxy to launch. The hundred nested slot classes inherit this logic unchanged and
 * differ only in their class names.
 */
package com.lansavel.cloner.plugin.placeholder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lansavel.cloner.androidstub.pclable.DualUserHandle;

import dual.app.core.manager.client.PluginManagerProxy;
import dual.engine.core.launch.request.PendingLaunchRequest;
import dual.engine.core.plugin.PluginInstance;
import dual.engine.core.plugin.runtime.ProcessNames;
import dual.engine.core.plugin.runtime.ServiceRegistry;
import dual.engine.core.plugin.service.client.keys.ServiceKey;

/**
 * Abstract, so only the nested slot classes can be instantiated; they add no code of their own.
 */
public abstract class PluginPlaceHolderActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState keeps the framework from restoring saved
		// state into a placeholder that never shows anything.
		super.onCreate(null);
		// finish() only marks the activity to close once onCreate returns, so the launch below
		// still runs; calling it first means every exit path, including the early return, leaves
		// no placeholder behind.
		finish();
		Intent intent = getIntent();
		// The request is built from the Intent that started this placeholder; its intent field
		// holds the Intent actually to be launched.
		PendingLaunchRequest request = new PendingLaunchRequest(intent);
		// Without an Intent to launch there is nothing to do, and the placeholder simply closes.
		if (request.intent == null) {
			return;
		}

		// Both tests must pass to launch here: a matching process name with a different user id,
		// e.g. request user 10 while myUserId() is 0, still goes through the manager.
		// TextUtils.equals treats two nulls as equal.
		if (TextUtils.equals(request.appInfo.processName, ProcessNames.getCurrent())
				&& request.userId == DualUserHandle.myUserId()) {
			// we are in a correct process, launch it
			ServiceRegistry.getInstance().require(ServiceKey.class);
			Intent i = request.intent;
			// Extras may hold Parcelable classes that only the plugin's class loader can find;
			// setting it before startActivity lets those extras be unmarshalled.
			i.setExtrasClassLoader(PluginInstance.getInstance().getContext().getClassLoader());
			// Started from this placeholder's context; since the placeholder is already finishing,
			// only the target activity remains.
			startActivity(i);
		} else {
			// we are in a wrong process
			Intent i = request.intent;
			// The user id goes alongside the Intent so the launch targets the requested user, not
			// the user of this process.
			PluginManagerProxy.getInstance().launchActivity(i, request.userId);
		}
	}

    /**
     * Slots carry no code of their own; a change to onCreate above applies to all hundred of them,
     * ActivitySlot1 through ActivitySlot100.
     */
    public static class ActivitySlot1 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot2 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot3 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot4 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot5 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot6 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot7 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot8 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot9 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot10 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot11 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot12 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot13 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot14 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot15 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot16 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot17 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot18 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot19 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot20 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot21 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot22 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot23 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot24 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot25 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot26 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot27 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot28 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot29 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot30 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot31 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot32 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot33 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot34 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot35 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot36 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot37 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot38 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot39 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot40 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot41 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot42 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot43 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot44 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot45 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot46 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot47 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot48 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot49 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot50 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot51 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot52 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot53 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot54 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot55 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot56 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot57 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot58 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot59 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot60 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot61 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot62 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot63 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot64 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot65 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot66 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot67 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot68 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot69 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot70 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot71 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot72 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot73 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot74 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot75 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot76 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot77 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot78 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot79 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot80 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot81 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot82 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot83 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot84 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot85 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot86 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot87 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot88 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot89 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot90 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot91 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot92 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot93 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot94 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot95 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot96 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot97 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot98 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot99 extends PluginPlaceHolderActivity {
    }

    public static class ActivitySlot100 extends PluginPlaceHolderActivity {
    }
}
