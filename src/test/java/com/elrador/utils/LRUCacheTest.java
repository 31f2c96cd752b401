/*
 * Checks that an LRUCache with room for two evicts the entry used least recently. After putting a
 * and b, reading a and putting c, b is gone. Invalidating a then frees a slot, so d enters without
 * evicting c.
 */
package com.elrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LRUCacheTest {

    @Test
    public void evictsLeastRecentlyUsed() {
        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);

        assertNull(cache.get("b"));
        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertEquals(Integer.valueOf(3), cache.get("c"));
        assertEquals(2, cache.usedEntries());

        cache.invalidate("a");
        cache.put("d", 4);
        assertEquals(Integer.valueOf(3), cache.get("c"));
        assertEquals(2, cache.usedEntries());
    }
}
