/*
 * Binder interface for package events; PackageObserverStub is the local side, which attaches
 * itself under DESCRIPTOR so a queryLocalInterface for that descriptor returns the stub itself.
 */
package app.ipc2;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Told by the host about the clones' package events.
 */
public interface IPackageObserver extends android.os.IInterface {

    abstract class PackageObserverStub extends android.os.Binder implements IPackageObserver {

        /**
         * Binder matches interfaces by this string, so the remote side must use exactly the same
         * descriptor.
         */
        public static final String DESCRIPTOR = "com.lansavel.cloner.mock.interfaces.IPackageObserver";

        public PackageObserverStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onPackageUninstalled(String packageName) throws RemoteException;

    void onPackageInstalled(String packageName) throws RemoteException;

    void onPackageRemoved(int userId, String packageName) throws RemoteException;

    void onPackageProgress(String packageName, int progress) throws RemoteException;

    void onPackageInstalledForUser(int userId, String packageName) throws RemoteException;
}
