/*
 * Holds items through soft references in MAX fixed slots, so the garbage collector may clear any
 * item. Callers reach items by slot index and must expect null for any slot.
 */
package com.evvalor.tools;

import android.util.Log;

import java.lang.ref.SoftReference;

// Fixed-size list of soft references; new items take the first free slot
public class OndList<T> {
    /**
     * Slot count read by the constructor and by size, add, remove and clear.
     */
    public static int MAX=120;

    private SoftReference<T>[] list = null;

    public OndList() {
        list = new SoftReference[MAX];
        for (int i = 0; i < MAX; i++)  list[i] = null;
    }

    public int size() {
        // Returns the slot count, not the number of stored items.
        return MAX;
    }

    public T get(int i) {
        // Returns null for an index past the array, for an empty slot, or for an item the
        // collector has already cleared.
        return (i<=list.length-1 && list[i]!=null) ? list[i].get() : null;
    }
    public void add(T item) {
        int i;
        // A slot whose item was collected still holds a reference and is not reused. When every
        // slot is taken, the new item is dropped without notice.
        for (i = 0; i < MAX; i++)  if (list[i] == null)  break;
        if (i < MAX && list[i] == null)
            list[i] = new SoftReference<T>(item);
    }

    public void remove(T item) {
        int i;
        for (i = 0; i < MAX; i++)
            if (list[i] != null && item != null && list[i].get() != null && list[i].get().hashCode() == item.hashCode()) {
                list[i].clear();  list[i] = null;
                return;
            }
        Log.i("+++", "OndList() NOT FOUND WHILE removing:"+i);
    }

    public interface EqFunc {
        boolean eq(Object o1, Object o2);
    }

    public void clear() {
        for (int i = 0; i < MAX; i++)  if (list[i] != null)  { list[i].clear();  list[i] = null; }
    }
}
