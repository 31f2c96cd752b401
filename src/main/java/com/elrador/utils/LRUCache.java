/*
 * Every method locks the cache, because even a get reorders the access-ordered map underneath.
 */
package com.elrador.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache holding at most maxEntries values; adding one more drops the least recently
 * used entry.
 */
public class LRUCache<K, V> {
    private final LinkedHashMap<K, V> map;

    public LRUCache(final int maxEntries) {
        // The true argument selects access order, so get and put move an entry to the newest end.
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This is checked after each put. With maxEntries 2, putting a and b, reading a,
                // then putting c drops b.
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized void invalidate(K key) {
        map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized int usedEntries() {
        return map.size();
    }
}
