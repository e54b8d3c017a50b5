/*
 * Ties one client IServiceConnection and its user id to the ConnectionEntry it was bound under;
 * bound is a flag the holder sets.
 */
package app.binding;

import android.app.IServiceConnection;

public final class ConnectionInfo {
    public final IServiceConnection serviceConnection;
    public final int userId;
    public final ServiceRecord.ConnectionEntry entry;
    public boolean bound;

    public ConnectionInfo(ServiceRecord.ConnectionEntry entry, IServiceConnection serviceConnection, int userId) {
        this.entry = entry;
        this.serviceConnection = serviceConnection;
        this.userId = userId;
    }

}
