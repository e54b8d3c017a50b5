/*
 * Maps a package name to a RecordArray keyed by an int id. put creates a package's array on
 * demand, and remove drops a package once its array empties, so packages emptied through remove do
 * not linger.
 */
package app.binding;

import android.util.ArrayMap;

import core.virtual.runtime.base.collection.RecordArray;

public class SparseArrayMap<E> {

    public final ArrayMap<String, RecordArray<E>> map;

    public SparseArrayMap() {
        map = new ArrayMap<>();
    }

    public ArrayMap<String, RecordArray<E>> getMap() {
        return map;
    }

    public E get(String packageName, int id) {
        RecordArray<E> binds = map.get(packageName);
        if (binds == null) {
            return null;
        }
        // A missing package yields null without creating an array.
        return binds.get(id);
    }

    public E put(String packageName, int id, E bind) {
        RecordArray<E> binds = map.get(packageName);
        if (binds == null) {
            binds = new RecordArray<>(2);
            map.put(packageName, binds);
        }
        binds.put(id, bind);
        return bind;
    }

    public E remove(String packageName, int id) {
        RecordArray<E> binds = map.get(packageName);
        if (binds != null) {
            E removed = binds.remove(id);
            // For example, removing the last of two ids leaves size 0, and the package key is
            // deleted.
            if (binds.size() == 0) {
                map.remove(packageName);
            }
            return removed;
        }
        return null;
    }
}
