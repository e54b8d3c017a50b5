/*
 * A content provider whose only working entry point is call, used to set up the process it runs
 * in; the data operations return null or 0 and touch nothing. A call with the init method name
 * first waits on the host's ready condition when one exists. It then registers the caller's binder
 * and vuid with the process-wide PluginInstance. It replies with a Bundle holding the plugin's
 * binder and this process's pid. The hundred nested slot classes inherit all of this unchanged.
 */
package com.lansavel.cloner.plugin.placeholder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Process;

import core.virtual.runtime.base.ipc.BundleUtils;
import dual.engine.core.plugin.PluginInstance;
import ipc.plugin.host.HostContext;

/**
 * Not abstract, unlike the activity base, so the base class can be instantiated as well as its
 * slots.
 */
public class PluginPlaceHolderContentProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Any other method name, null included, returns null; calling equals on the constant keeps a
	 * null method from throwing.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (".dualplugin_|_init_process_".equals(method)) {
			return initProcess(extras);
		}
		return null;
	}

	/**
	 * Order matters: waiting for readiness comes first so PluginInstance is not used before the
	 * host context is ready, and the client is registered before the plugin binder is returned, so
	 * the caller never holds that binder before its own registration is done.
	 */
	private Bundle initProcess(Bundle extras) {
		// A null condition means the host has nothing to wait for, and the call goes straight on.
		ConditionVariable cv = HostContext.getInstance().getReadyCondition();
		if (cv != null) {
			// block() waits with no timeout until another thread opens the condition, holding the
			// thread serving this call for that long.
			cv.block();
		}
		IBinder client = BundleUtils.getBinder(extras, ".dualplugin_|_bnder_");
		// extras is dereferenced here, so it must be non-null; a missing vuid key reads as 0,
		// Bundle.getInt's default.
		int vuid = extras.getInt(".dualplugin_|_vuid_");

		PluginInstance plugin = PluginInstance.getInstance();
		// The singleton is shared by every slot in this process, so init calls arriving through
		// different slots all register on the one instance.
		plugin.registerClient(client, vuid);

		Bundle ret = new Bundle();
		// Returning the plugin binder gives the caller a handle to this process's PluginInstance
		// that outlasts this call.
		BundleUtils.putBinder(ret, ".dualplugin_|_plugin_", plugin.asBinder());
		// The pid of the answering process tells the caller which process this slot is running in.
		ret.putInt(".dualplugin_|_pid_", Process.myPid());
		return ret;
	}

	/**
	 * Queries yield no cursor, since this provider stores no data.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts are dropped and no row URI is returned.
		return null;
	}

	/**
	 * Delete and update both report zero affected rows, since nothing is stored.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

    /**
     * Slots add no code; all one hundred, ProviderSlot1 through ProviderSlot100, answer call
     * exactly as the base class does, so a change to initProcess changes every slot.
     */
    public static class ProviderSlot1 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot2 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot3 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot4 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot5 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot6 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot7 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot8 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot9 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot10 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot11 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot12 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot13 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot14 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot15 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot16 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot17 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot18 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot19 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot20 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot21 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot22 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot23 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot24 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot25 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot26 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot27 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot28 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot29 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot30 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot31 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot32 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot33 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot34 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot35 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot36 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot37 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot38 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot39 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot40 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot41 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot42 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot43 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot44 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot45 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot46 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot47 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot48 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot49 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot50 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot51 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot52 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot53 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot54 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot55 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot56 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot57 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot58 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot59 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot60 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot61 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot62 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot63 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot64 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot65 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot66 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot67 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot68 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot69 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot70 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot71 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot72 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot73 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot74 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot75 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot76 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot77 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot78 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot79 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot80 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot81 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot82 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot83 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot84 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot85 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot86 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot87 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot88 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot89 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot90 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot91 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot92 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot93 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot94 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot95 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot96 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot97 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot98 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot99 extends PluginPlaceHolderContentProvider {
    }

    public static class ProviderSlot100 extends PluginPlaceHolderContentProvider {
    }
}
