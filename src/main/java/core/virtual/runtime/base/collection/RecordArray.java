package core.virtual.runtime.base.collection;

import android.util.SparseArray;

/**
 * Records keyed by an int, kept in key order like SparseArray; remove gives back the record.
 */
public class RecordArray<E> {

    private final SparseArray<E> array;

    public RecordArray() {
        array = new SparseArray<>();
    }

    public RecordArray(int capacity) {
        array = new SparseArray<>(capacity);
    }

    public E get(int key) {
        return array.get(key);
    }

    public void put(int key, E value) {
        array.put(key, value);
    }

    public E remove(int key) {
        E value = array.get(key);
        array.remove(key);
        return value;
    }

    public int size() {
        return array.size();
    }

    public E valueAt(int index) {
        return array.valueAt(index);
    }
}
