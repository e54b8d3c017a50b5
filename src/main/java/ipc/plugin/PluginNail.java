/*
 * Carries ten plugin-control calls across processes over Android Binder: the interface names the
 * operations, the nested stub unpacks incoming Parcels and runs them on a local implementation,
 * and the nested proxy packs a caller's arguments and sends them to the remote side. A caller gets
 * a handle through asInterface, which returns the local object when the binder lives in the same
 * process and a proxy otherwise. Each call writes an interface token, then its arguments in a
 * fixed order, with a 1/0 presence flag before every nullable Parcelable; the stub must read them
 * back in exactly that order. When the remote does not handle a transaction code, the proxy falls
 * back to a static default implementation, which can be set only once.
 */
package ipc.plugin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lansavel.cloner.androidstub.pclable.PendingResultData;

/**
 * Any implementation can be used directly in-process or exposed to other processes by extending
 * the stub below; every method may throw RemoteException when it is reached through a proxy.
 */
public interface PluginNail extends IInterface
{
    void startPlugin(String processName, ComponentName componentName, Intent intent, PendingResultData pendingResultData) throws RemoteException;
    
    void dispatchIntent(String processName, IBinder binder, Intent intent) throws RemoteException;
    
    void release(IBinder binder) throws RemoteException;
    
    IBinder bindComponent(ComponentName componentName, IBinder binder) throws RemoteException;
    
    String getPluginId() throws RemoteException;
    
    IBinder getToken() throws RemoteException;
    
    IBinder getPluginBinder() throws RemoteException;
    
    IBinder getProvider(ProviderInfo providerInfo) throws RemoteException;
    
    int startActivity(IBinder resultTo, Intent intent, String resolvedType, int requestCode, Bundle bundle) throws RemoteException;
    
    int startActivities(IBinder resultTo, Intent[] intents, String[] resolvedTypes, Bundle bundle) throws RemoteException;
    
    /**
     * Receiving side: a concrete subclass supplies the ten methods, and onTransact decodes each
     * incoming call into one of them and encodes the result into the reply.
     */
    abstract class PluginNailStub extends Binder implements PluginNail
    {
        /**
         * Identity string for this contract; the proxy writes it as the interface token, and the
         * stub checks it before decoding any arguments.
         */
        public static final String DESCRIPTOR = "com.lansavel.cloner.plugin.IPluginNail";
        /**
         * These codes are the wire contract, used by the switch in onTransact and every proxy
         * method. Both processes must agree on every value, or calls reach the wrong method.
         */
        public static final int TRANSACTION_startPlugin = 1;
        public static final int TRANSACTION_dispatchIntent = 2;
        public static final int TRANSACTION_release = 3;
        public static final int TRANSACTION_bindComponent = 4;
        public static final int TRANSACTION_getProvider = 5;
        public static final int TRANSACTION_getPluginBinder = 6;
        public static final int TRANSACTION_getToken = 7;
        public static final int TRANSACTION_getPluginId = 8;
        public static final int TRANSACTION_startActivities = 9;
        public static final int TRANSACTION_startActivity = 10;
        
        /**
         * Registers this object under the descriptor, so that queryLocalInterface on this binder
         * returns it and asInterface can skip the proxy in-process.
         */
        public PluginNailStub() {
            this.attachInterface(this, "com.lansavel.cloner.plugin.IPluginNail");
        }
        
        /**
         * Turns a raw binder into a PluginNail; a null binder yields null rather than a proxy
         * around nothing.
         */
        public static PluginNail asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Succeeds only when the binder is a local stub registered under the same descriptor,
            // so same-process calls run directly without parceling.
            final IInterface localInterface = binder.queryLocalInterface("com.lansavel.cloner.plugin.IPluginNail");
            if (localInterface != null && localInterface instanceof PluginNail) {
                return (PluginNail)localInterface;
            }
            // A foreign binder is wrapped, and every method call then becomes a transact with the
            // matching code.
            return new PluginNailProxy(binder);
        }
        
        /**
         * Returns whatever setDefaultImpl stored, or null if nothing has been set; the proxies
         * consult it only when transact returns false.
         */
        public static PluginNail getDefaultImpl() {
            return PluginNailProxy.sInstance;
        }
        
        /**
         * Accepts only the first non-null implementation: once one is stored, later calls return
         * false and leave it unchanged, and passing null also returns false.
         */
        public static boolean setDefaultImpl(final PluginNail impl) {
            if (PluginNailProxy.sInstance == null && impl != null) {
                PluginNailProxy.sInstance = impl;
                return true;
            }
            return false;
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Dispatches on the transaction code, reading arguments in the same order the matching
         * proxy method wrote them; returning true tells Binder the code was handled.
         */
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Answers the framework's descriptor query without any interface token check, so a
            // remote peer can learn which contract this binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.lansavel.cloner.plugin.IPluginNail");
                return true;
            }
            // Shared by several cases and left null unless a presence flag of 1 is read, so a null
            // sent by the proxy arrives here as null.
            ComponentName componentName = null;
            Intent intent = null;
            switch (code) {
                // Unknown codes go to Binder's own handling, which returns false for them; a proxy
                // seeing false then tries the default implementation.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case TRANSACTION_startActivity: {
                    // Checks the token written by writeInterfaceToken; a caller using another
                    // descriptor gets a SecurityException before any argument is read.
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    final IBinder resultTo = data.readStrongBinder();
                    // A flag of 1 means an Intent follows; with 0 nothing follows, so the next
                    // read is already resolvedType.
                    if (data.readInt() != 0) {
                        intent = android.content.Intent.CREATOR.createFromParcel(data);
                    }
                    // Java evaluates arguments left to right, so this reads resolvedType,
                    // requestCode, the bundle flag and then the bundle, matching the proxy's write
                    // order. Example: a null intent and null bundle arrive as binder, 0, type,
                    // code, 0.
                    final int result = this.startActivity(resultTo, intent, data.readString(), data.readInt(), (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null);
                    // The proxy calls readException first, so this no-exception marker must
                    // precede the result int, or the int would be misread as an exception header.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_startActivities: {
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    // Reads the binder, the Intent array, the String array and the bundle flag in
                    // that order; null arrays come back as null because Parcel marks them with a
                    // negative length.
                    final int result = this.startActivities(data.readStrongBinder(), data.createTypedArray(Intent.CREATOR), data.createStringArray(), (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getPluginId: {
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    final String pluginId = this.getPluginId();
                    reply.writeNoException();
                    reply.writeString(pluginId);
                    return true;
                }
                case TRANSACTION_getToken: {
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    final IBinder token = this.getToken();
                    reply.writeNoException();
                    reply.writeStrongBinder(token);
                    return true;
                }
                case TRANSACTION_getPluginBinder: {
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    final IBinder pluginBinder = this.getPluginBinder();
                    reply.writeNoException();
                    reply.writeStrongBinder(pluginBinder);
                    return true;
                }
                case TRANSACTION_getProvider: {
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    ProviderInfo providerInfo;
                    // ProviderInfo uses the same 1/0 presence flag as the other Parcelables, so a
                    // null request reaches getProvider as null.
                    if (data.readInt() != 0) {
                        providerInfo = ProviderInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        providerInfo = null;
                    }
                    final IBinder provider = this.getProvider(providerInfo);
                    reply.writeNoException();
                    reply.writeStrongBinder(provider);
                    return true;
                }
                case TRANSACTION_bindComponent: {
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    // The component flag and body are read before the binder here, the reverse of
                    // dispatchIntent, because bindComponent writes the component first.
                    if (data.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    }
                    // The returned binder is written back as is, and a null result travels as a
                    // null binder reference.
                    final IBinder binder = this.bindComponent(componentName, data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    // Nothing is sent back except the no-exception marker, but the caller still
                    // waits for that reply.
                    this.release(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dispatchIntent: {
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    // For this call the process name comes first, then the binder, then the
                    // optional Intent, matching the proxy's write order.
                    final String processName = data.readString();
                    final IBinder binder = data.readStrongBinder();
                    if (data.readInt() != 0) {
                        intent = android.content.Intent.CREATOR.createFromParcel(data);
                    }
                    this.dispatchIntent(processName, binder, intent);
                    reply.writeNoException();
                    return true;
                }
                // Three independent presence flags follow the process name, one each for
                // component, intent and pending result, so any combination of them may be null.
                case TRANSACTION_startPlugin:
                    data.enforceInterface("com.lansavel.cloner.plugin.IPluginNail");
                    final String processName = data.readString();
                    ComponentName startComponent;
                    if (data.readInt() != 0) {
                        startComponent = ComponentName.CREATOR.createFromParcel(data);
                    }
                    else {
                        startComponent = null;
                    }
                    Intent startIntent;
                    if (data.readInt() != 0) {
                        startIntent = android.content.Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        startIntent = null;
                    }
                    PendingResultData pendingResultData;
                    if (data.readInt() != 0) {
                        // PendingResultData is rebuilt through its own CREATOR, so its field
                        // layout must match its writeToParcel on the sending side.
                        pendingResultData = PendingResultData.CREATOR.createFromParcel(data);
                    }
                    else {
                        pendingResultData = null;
                    }
                    // The implementation runs on a Binder thread of this process, and the caller
                    // stays blocked until the reply below is written.
                    this.startPlugin(processName, startComponent, startIntent, pendingResultData);
                    reply.writeNoException();
                    return true;
            }
        }
        
        /**
         * Sending side: each method packs its arguments, issues a blocking transact with the
         * matching code and unpacks the reply.
         */
        public static class PluginNailProxy implements PluginNail
        {
            /**
             * Shared by every proxy in the process and written only through setDefaultImpl; it is
             * used only when the remote reports a transaction code as unhandled.
             */
            public static PluginNail sInstance;
            /**
             * The binder all calls are sent to; asBinder returns it, so writing this proxy into a
             * Parcel passes the remote object on rather than the proxy.
             */
            public IBinder mRemote;
            
            public PluginNailProxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            @Override
            public int startActivities(final IBinder resultTo, final Intent[] intents, final String[] resolvedTypes, final Bundle bundle) throws RemoteException {
                // Both parcels come from Parcel's pool and must be recycled exactly once; the
                // finally block does this on every path, including a thrown RemoteException.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // Must be the first write, because the stub's enforceInterface reads the token
                    // before any argument.
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    data.writeStrongBinder(resultTo);
                    // The flags value 0 writes each Intent without any return-value marking, and
                    // writeTypedArray also records nulls inside the array.
                    data.writeTypedArray(intents, 0);
                    data.writeStringArray(resolvedTypes);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call that blocks until the reply arrives; false
                    // from transact means the remote did not handle the code, and the default
                    // implementation then serves the call if one is set.
                    if (!this.mRemote.transact(TRANSACTION_startActivities, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        return PluginNailStub.getDefaultImpl().startActivities(resultTo, intents, resolvedTypes, bundle);
                    }
                    // Rethrows any exception the stub recorded in the reply before the result is
                    // read; otherwise it just consumes the no-exception marker.
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    // Recycling happens only after the result has been read into a local value, so
                    // the returned int or binder does not depend on the parcels.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public int startActivity(final IBinder resultTo, final Intent intent, final String resolvedType, final int requestCode, final Bundle bundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    data.writeStrongBinder(resultTo);
                    // Writes 1 followed by the Intent, or just 0, which is the layout the stub's
                    // presence check expects.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // The type string and request code go between the intent and bundle flags;
                    // moving any of these writes shifts every later read on the stub side.
                    data.writeString(resolvedType);
                    data.writeInt(requestCode);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    if (!this.mRemote.transact(TRANSACTION_startActivity, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        return PluginNailStub.getDefaultImpl().startActivity(resultTo, intent, resolvedType, requestCode, bundle);
                    }
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void dispatchIntent(final String processName, final IBinder binder, final Intent intent) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    data.writeString(processName);
                    data.writeStrongBinder(binder);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // This method returns nothing, so after the fallback runs it must return early
                    // instead of reading a reply that was never filled.
                    if (!this.mRemote.transact(TRANSACTION_dispatchIntent, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        PluginNailStub.getDefaultImpl().dispatchIntent(processName, binder, intent);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void release(final IBinder binder) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    data.writeStrongBinder(binder);
                    // Only the binder is sent; release returns nothing, yet the call still blocks
                    // until the remote has finished.
                    if (!this.mRemote.transact(TRANSACTION_release, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        PluginNailStub.getDefaultImpl().release(binder);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public IBinder bindComponent(final ComponentName componentName, final IBinder binder) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    // The component is written before the binder, matching the bindComponent case
                    // in onTransact.
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(binder);
                    if (!this.mRemote.transact(TRANSACTION_bindComponent, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        return PluginNailStub.getDefaultImpl().bindComponent(componentName, binder);
                    }
                    reply.readException();
                    // The reply carries only a binder reference after the exception header, and it
                    // may be null.
                    return reply.readStrongBinder();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public String getPluginId() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    // No arguments follow the token; the reply holds only the exception header and
                    // a string, which may be null.
                    if (!this.mRemote.transact(TRANSACTION_getPluginId, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        return PluginNailStub.getDefaultImpl().getPluginId();
                    }
                    reply.readException();
                    return reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void startPlugin(final String processName, final ComponentName componentName, final Intent intent, final PendingResultData pendingResultData) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    // The process name is written first and may be null; the presence flags for
                    // the three Parcelables follow in a fixed order.
                    data.writeString(processName);
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // PendingResultData is written with flags 0 and rebuilt by its CREATOR on the
                    // other side, so both sides need the same class layout.
                    if (pendingResultData != null) {
                        data.writeInt(1);
                        pendingResultData.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // On fallback the default implementation receives the original objects and not
                    // parceled copies, because nothing crosses a process boundary on that path.
                    if (!this.mRemote.transact(TRANSACTION_startPlugin, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        PluginNailStub.getDefaultImpl().startPlugin(processName, componentName, intent, pendingResultData);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public IBinder getToken() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    // getToken and getPluginBinder share this shape: token only, then a binder
                    // read back after the exception header.
                    if (!this.mRemote.transact(TRANSACTION_getToken, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        return PluginNailStub.getDefaultImpl().getToken();
                    }
                    reply.readException();
                    return reply.readStrongBinder();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public IBinder getPluginBinder() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    if (!this.mRemote.transact(TRANSACTION_getPluginBinder, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        return PluginNailStub.getDefaultImpl().getPluginBinder();
                    }
                    reply.readException();
                    return reply.readStrongBinder();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public IBinder getProvider(final ProviderInfo providerInfo) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lansavel.cloner.plugin.IPluginNail");
                    // A null ProviderInfo is sent as a single 0, which the stub turns back into
                    // null before calling getProvider.
                    if (providerInfo != null) {
                        data.writeInt(1);
                        providerInfo.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    if (!this.mRemote.transact(TRANSACTION_getProvider, data, reply, 0) && PluginNailStub.getDefaultImpl() != null) {
                        return PluginNailStub.getDefaultImpl().getProvider(providerInfo);
                    }
                    reply.readException();
                    return reply.readStrongBinder();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            /**
             * Returns the same descriptor string that the stub checks, for callers that need to
             * identify the contract of this proxy.
             */
            public String getInterfaceDescriptor() {
                return "com.lansavel.cloner.plugin.IPluginNail";
            }
        }
    }
    
    /**
     * Implements every method as a no-op that returns null, zero or nothing; it can be passed to
     * setDefaultImpl so that unhandled transactions yield empty results.
     */
    class PluginNailDefaultImpl implements PluginNail
    {
        @Override
        public void startPlugin(final String processName, final ComponentName componentName, final Intent intent, final PendingResultData pendingResultData) throws RemoteException {
        }
        
        @Override
        public void dispatchIntent(final String processName, final IBinder binder, final Intent intent) throws RemoteException {
        }
        
        @Override
        public void release(final IBinder binder) throws RemoteException {
        }
        
        @Override
        public IBinder bindComponent(final ComponentName componentName, final IBinder binder) throws RemoteException {
            return null;
        }
        
        @Override
        public String getPluginId() throws RemoteException {
            return null;
        }
        
        @Override
        public IBinder getToken() throws RemoteException {
            return null;
        }
        
        @Override
        public IBinder getPluginBinder() throws RemoteException {
            return null;
        }
        
        @Override
        public IBinder getProvider(final ProviderInfo providerInfo) throws RemoteException {
            return null;
        }
        
        @Override
        public int startActivity(final IBinder resultTo, final Intent intent, final String resolvedType, final int requestCode, final Bundle bundle) throws RemoteException {
            return 0;
        }
        
        @Override
        public int startActivities(final IBinder resultTo, final Intent[] intents, final String[] resolvedTypes, final Bundle bundle) throws RemoteException {
            return 0;
        }
        
        /**
         * Returns null because this object is not tied to any binder and cannot be sent to another
         * process.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
