/*
 * Tracks one running service: its info, its hosting AppRecord, and its client bindings grouped
 * into one ConnectionEntry per distinct intent. Each entry keeps its clients unique by binder
 * identity and drops a client through ConnectionDeathRecipient when that client's process dies.
 * The start, foreground and timing fields are held for callers.
 */
package app.binding;

import android.app.IServiceConnection;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ServiceRecord extends Binder {

    /**
     * Holds one entry per intent, as matched by filterEquals; access synchronizes on the list
     * itself.
     */
    public final List<ConnectionEntry> connections = new ArrayList<ConnectionEntry>();
    public ServiceInfo serviceInfo;
    public AppRecord process;
    // runtime fields
    public int foregroundId;
    public int startId;
    public Notification notification;
    public long restartTime;
    public long startTime;

    /**
     * Synchronized on the record, so two concurrent binds with equal intents cannot create two
     * entries.
     */
    public synchronized void bind(Intent intent, IServiceConnection connection) {
        ConnectionEntry entry = findConnection(intent);
        if (entry == null) {
            entry = new ConnectionEntry();
            entry.intent = intent;
            synchronized (connections) {
                connections.add(entry);
            }
        }
        entry.add(connection);
    }

    public boolean hasConnection(IServiceConnection connection) {
        synchronized (connections) {
            for (ConnectionEntry entry : connections) {
                if (entry.contains(connection)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getConnectionCount() {
        // Counts distinct intents, not clients, and reads the size without taking the list's
        // monitor.
        return this.connections.size();
    }

    /**
     * Sums the clients of every entry; for example, entries with 2 and 1 clients give 3.
     */
    public int getBindingCount() {
        int count = 0;
        synchronized (connections) {
            for (ConnectionEntry entry : connections) {
                count += entry.connections.size();
            }
        }
        return count;
    }

    public ConnectionEntry findConnection(Intent intent) {
        synchronized (connections) {
            for (ConnectionEntry entry : connections) {
                // filterEquals ignores extras, so intents that differ only in extras share one
                // entry.
                if (entry.intent.filterEquals(intent)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public static class ConnectionEntry {
        /**
         * Although the list is synchronized, iteration still needs its monitor, which contains and
         * remove take explicitly.
         */
        public final List<IServiceConnection> connections = Collections.synchronizedList(new ArrayList<IServiceConnection>());
        public Intent intent;
        public IBinder binder;
        public boolean bound = false;

        /**
         * Skips a client whose binder is already present; otherwise adds it and watches the binder
         * for death.
         */
        public synchronized void add(IServiceConnection connection) {
            if (!contains(connection)) {
                connections.add(connection);
                try {
                    connection.asBinder().linkToDeath(new ConnectionDeathRecipient(this, connection), 0);
                } catch (RemoteException e) {
                    // Linking fails only for a client that is already dead, so it is dropped.
                    connections.remove(connection);
                    e.printStackTrace();
                }
            }
        }

        public boolean contains(IServiceConnection connection) {
            synchronized (connections) {
                for (IServiceConnection another : connections) {
                    // Compares binders by identity, so two wrapper objects for one binder count as
                    // the same client.
                    if (another.asBinder() == connection.asBinder()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public void remove(IServiceConnection connection) {
            synchronized (connections) {
                Iterator<IServiceConnection> iterator = connections.iterator();
                while (iterator.hasNext()) {
                    IServiceConnection another = iterator.next();
                    // Removes every element with the same binder, not just the first.
                    if (another.asBinder() == connection.asBinder()) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public static class ConnectionDeathRecipient implements IBinder.DeathRecipient {

        public final ConnectionEntry entry;
        public final IServiceConnection connection;

        public ConnectionDeathRecipient(ConnectionEntry entry, IServiceConnection connection) {
            this.entry = entry;
            this.connection = connection;
        }

        @Override
        public void binderDied() {
            entry.remove(connection);
            connection.asBinder().unlinkToDeath(this, 0);
        }

    }

}
