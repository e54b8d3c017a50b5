/*
 * Hosts a clone inside a stub process. registerClient binds this process to the engine's
 * AppRecord, which fixes the package and user that later calls use. Receivers and providers are
 * loaded by class name from the clone's package context and run here. Services go through the
 * ServiceThread binder handed out by getPluginBinder: it queues each life-cycle step on the main
 * looper and reports back to PluginServiceManager under the user derived from vuid. One shared
 * instance per process holds this state.
 */
package dual.engine.core.plugin;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.lansavel.cloner.androidstub.pclable.DualUserHandle;
import com.lansavel.cloner.androidstub.pclable.PendingResultData;

import java.util.HashMap;
import java.util.Map;

import app.binding.AppRecord;
import app.binding.PluginServiceManager;
import core.virtual.runtime.base.ipc.StubInterfaces;
import ipc.plugin.PluginNail;
import ipc.plugin.host.HostContext;

/**
 * A stub process's side of the engine: the clone process it hosts, the clone's receivers and,
 * through its plugin binder, the clone's services.
 */
public class PluginInstance extends PluginNail.PluginNailStub {

    public static PluginInstance instance;

    /**
     * The engine's record for this process, set by registerClient and returned as the token. When
     * it is an AppRecord it also supplies processName and packageName.
     */
    public IBinder client;
    /**
     * Virtual uid given by the engine; userId() derives the clone's user from it on each report to
     * PluginServiceManager, so a later registerClient changes that user.
     */
    public int vuid;
    /**
     * Null until registerClient receives an AppRecord; ProcessNames falls back to the OS process
     * name while it is null.
     */
    public String processName;
    public String packageName;
    /**
     * One binder per instance, so every service of this process shares one token map and one
     * main-thread queue.
     */
    private final ServiceThread serviceThread = new ServiceThread();
    /**
     * Keyed by authority, so a second request for the same authority reuses the first object;
     * guarded by its own lock in getProvider.
     */
    private final Map<String, ContentProvider> providers = new HashMap<>();

    public static synchronized PluginInstance getInstance() {
        if (instance == null) {
            instance = new PluginInstance();
        }
        return instance;
    }

    /**
     * Binds this process to the engine's record of the clone process it now hosts.
     */
    public void registerClient(IBinder client, int vuid) {
        this.client = client;
        this.vuid = vuid;
        // Any other binder only updates client and vuid, leaving the names as they were, which is
        // null on first use.
        if (client instanceof AppRecord) {
            AppRecord record = (AppRecord) client;
            processName = record.processName;
            packageName = record.appInfo.packageName;
        }
    }

    /**
     * The context of the clone package hosted here, with its code.
     */
    public Context getContext() {
        return getContext(packageName);
    }

    private static Context getContext(String packageName) {
        try {
            // Creates a fresh context of the clone's package through the host's context;
            // CONTEXT_INCLUDE_CODE gives it a class loader for the clone's classes.
            return HostContext.getInstance().getContext().createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("clone package not found: " + packageName, e);
        }
    }

    private int userId() {
        return DualUserHandle.getUserId(vuid);
    }

    @Override
    public IBinder getToken() {
        return client;
    }

    @Override
    public IBinder getPluginBinder() {
        return serviceThread;
    }

    /**
     * Runs a clone receiver's onReceive here, then finishes its broadcast.
     */
    @Override
    public void startPlugin(String processName, ComponentName component, Intent intent, PendingResultData result) throws RemoteException {
        try {
            Context context = getContext(component.getPackageName());
            // A new receiver object is made for each broadcast, and its class needs a public
            // no-argument constructor.
            BroadcastReceiver receiver = (BroadcastReceiver) context.getClassLoader().loadClass(component.getClassName())
                    .getDeclaredConstructor().newInstance();
            // Lets extras that hold the clone's Parcelable classes unparcel with the clone's
            // loader instead of the host's.
            intent.setExtrasClassLoader(context.getClassLoader());
            receiver.onReceive(context, intent);
        } catch (ReflectiveOperationException e) {
            // Reflection failures reach the caller as a RemoteException carrying only the
            // component name. Exceptions thrown by onReceive itself are not caught here.
            throw new RemoteException("cannot run receiver " + component);
        } finally {
            // Runs whether onReceive returned or threw, so the pending broadcast is finished in
            // both cases; a null result means nothing is waiting.
            if (result != null) {
                result.finish();
            }
        }
    }

    @Override
    public void dispatchIntent(String processName, IBinder token, Intent intent) {
    }

    @Override
    public void release(IBinder token) {
    }

    @Override
    public IBinder bindComponent(ComponentName component, IBinder token) {
        return null;
    }

    @Override
    public String getPluginId() {
        return packageName;
    }

    /**
     * Creates the clone's provider here once per authority, in the clone's context, and hands on
     * its binder.
     */
    @Override
    public IBinder getProvider(ProviderInfo info) {
        synchronized (providers) {
            ContentProvider provider = providers.get(info.authority);
            if (provider == null) {
                try {
                    Context context = getContext(info.packageName);
                    provider = (ContentProvider) context.getClassLoader().loadClass(info.name).getDeclaredConstructor().newInstance();
                    // attachInfo binds the clone context and info to the provider and runs its
                    // onCreate. The provider is cached only after this succeeds, so a failed
                    // creation is retried on the next request.
                    provider.attachInfo(context, info);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create provider " + info.name, e);
                }
                providers.put(info.authority, provider);
            }
            return provider.getIContentProvider().asBinder();
        }
    }

    @Override
    public int startActivity(IBinder resultTo, Intent intent, String resolvedType, int requestCode, Bundle options) {
        return 0;
    }

    @Override
    public int startActivities(IBinder resultTo, Intent[] intents, String[] resolvedTypes, Bundle options) {
        return 0;
    }

    /**
     * Creates the clone's service classes here and runs their life cycle as the engine asks,
     * one step after another on the main thread as Android's own service calls run, telling the
     * engine when each step is done (type 0 bind or create, 1 start, 2 destroy).
     */
    public class ServiceThread extends Binder implements StubInterfaces.PluginServices {

        private final Map<IBinder, Service> services = new HashMap<>();
        /**
         * Every step is posted here, so steps run one at a time in the order they arrive, off the
         * binder thread that delivered them.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public ServiceThread() {
            attachInterface(this, StubInterfaces.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void scheduleCreateService(IBinder token, ServiceInfo info, int processState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context context = getContext(info.packageName);
                        Service service = (Service) context.getClassLoader().loadClass(info.name).getDeclaredConstructor().newInstance();
                        Application application = (Application) HostContext.getInstance().getContext().getApplicationContext();
                        // Attaches the clone context and the host's Application under the engine's
                        // token, with no ActivityThread, before onCreate runs.
                        service.attach(context, null, info.name, token, application, ActivityManager.getService());
                        service.onCreate();
                        // The service is stored only after onCreate returns, so later steps for
                        // this token find it only if creation succeeded.
                        services.put(token, service);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot create service " + info.name, e);
                    }
                    // Tells the engine that creation is finished. Start and bind steps posted
                    // after this one run later on the same queue, so they see the stored service.
                    PluginServiceManager.getInstance().serviceDoneExecuting(token, ActivityThread.SERVICE_DONE_EXECUTING_ANON, 0, 0, userId());
                }
            });
        }

        @Override
        public void scheduleStartService(IBinder token, boolean taskRemoved, int startId, int flags, Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Service service = services.get(token);
                    if (service == null) {
                        return;
                    }
                    int res = 0;
                    if (taskRemoved) {
                        service.onTaskRemoved(intent);
                    } else {
                        res = service.onStartCommand(intent, flags, startId);
                    }
                    // Reports the start id together with onStartCommand's result; a task-removal
                    // call reports 0 instead.
                    PluginServiceManager.getInstance().serviceDoneExecuting(token, ActivityThread.SERVICE_DONE_EXECUTING_START, startId, res, userId());
                }
            });
        }

        @Override
        public void scheduleBindService(IBinder token, Intent intent, boolean rebind, int processState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Service service = services.get(token);
                    if (service == null) {
                        return;
                    }
                    // A rebind has no binder to publish, so only completion is reported. A first
                    // bind publishes onBind's binder, which the engine then hands to every client,
                    // as the tests show.
                    if (rebind) {
                        service.onRebind(intent);
                        PluginServiceManager.getInstance().serviceDoneExecuting(token, ActivityThread.SERVICE_DONE_EXECUTING_ANON, 0, 0, userId());
                    } else {
                        PluginServiceManager.getInstance().publishService(token, intent, service.onBind(intent), userId());
                    }
                }
            });
        }

        /**
         * A service that wants onRebind is marked so that its next bind asks for it.
         */
        @Override
        public void scheduleUnbindService(IBinder token, Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Service service = services.get(token);
                    // A false answer from onUnbind, or no such service, reports nothing.
                    if (service != null && service.onUnbind(intent)) {
                        PluginServiceManager.getInstance().setIntentRedeliver(token, intent, true, userId());
                    }
                }
            });
        }

        @Override
        public void scheduleDestroyService(IBinder token) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed before onDestroy, so any later step for this token is dropped by the
                    // null checks above without a report.
                    Service service = services.remove(token);
                    if (service == null) {
                        return;
                    }
                    service.onDestroy();
                    PluginServiceManager.getInstance().serviceDoneExecuting(token, ActivityThread.SERVICE_DONE_EXECUTING_STOP, 0, 0, userId());
                }
            });
        }
    }
}
