/*
 * Holds string-keyed references in an insertion-ordered list that is searched linearly. put never
 * replaces an entry: a repeated key adds another one, get returns the earliest, and remove deletes
 * every entry with that key.
 */
package com.evvalor.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemoryCache<T> {
    private class Item {
        String key;
        T ref;
    }

    private List<Item> cache;

    public MemoryCache() {
        cache = new ArrayList<Item>();
    }

    public T get(String id) {
        for (Item item : cache)  if (item.key.equals(id))  return item.ref;
        return null;
    }

    public void put(String id, T obj) {
        Item i = new Item();
        i.key = id;
        i.ref = obj;
        cache.add(i);
    }

    public void remove(String id) {
        for (Iterator<Item> it = cache.iterator(); it.hasNext(); )  if (it.next().key.equals(id))  it.remove();
    }

    public void clear() {
        cache.clear();
    }

    public int size() {
        return cache.size();
    }
}
