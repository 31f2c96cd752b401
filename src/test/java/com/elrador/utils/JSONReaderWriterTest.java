/*
 * Tests the project's JSONReader and JSONWriter. Reading is expected to give Long for every
 * integer, even one past the int range, Double for fractions and Boolean for true. A JSON null
 * gives null while its key is kept. Maps and lists come back open to change. Writing and then
 * reading must give back an equal structure. Blank text or the literal null reads as null, and
 * trailing or truncated text throws IllegalArgumentException.
 */
package com.elrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONReaderWriterTest {

    @SuppressWarnings("unchecked")
    @Test
    public void readGivesLongsDoublesAndMutableContainers() {
        Map<String, Object> map = (Map<String, Object>) new JSONReader().read(
                "{\"server_time\":1700000000,\"ratio\":1.5,\"big\":9999999999,\"ok\":true,"
                        + "\"none\":null,\"list\":[7,\"x\"],\"inner\":{\"port\":80}}");
        assertEquals(Long.valueOf(1700000000L), map.get("server_time"));
        assertEquals(Double.valueOf(1.5), map.get("ratio"));
        assertEquals(Long.valueOf(9999999999L), map.get("big"));
        assertEquals(Boolean.TRUE, map.get("ok"));
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        assertEquals(Arrays.<Object>asList(7L, "x"), map.get("list"));
        Map<String, Object> inner = (Map<String, Object>) map.get("inner");
        assertEquals(Long.valueOf(80), inner.get("port"));
        // These three changes would throw if the reader returned unmodifiable containers, so
        // getting past them is the mutability check.
        map.remove("server_time");
        inner.put("added", 1L);
        ((List<Object>) map.get("list")).add(8L);
    }

    @Test
    public void writeThenReadRoundTrips() {
        Map<String, Object> inner = new HashMap<String, Object>();
        inner.put("quote", "a \"b\"\n/c");
        inner.put("whole", 2.0);
        inner.put("none", null);
        List<Object> list = new ArrayList<Object>(Arrays.<Object>asList(1L, false, inner));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("list", list);
        map.put("count", 3);

        Object back = new JSONReader().read(new JSONWriter().write(map));

        // Reading gives Long for integers, so the Integer 3 put above is swapped for 3L before
        // comparing; 2.0 must come back as a Double for the maps to be equal.
        map.put("count", 3L);
        assertEquals(map, back);
    }

    @Test
    public void blankIsNullAndMalformedIsRejected() {
        assertNull(new JSONReader().read("  "));
        assertNull(new JSONReader().read("null"));
        try {
            new JSONReader().read("{\"a\":1} trailing");
            throw new AssertionError("accepted trailing text");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new JSONReader().read("{\"a\":");
            throw new AssertionError("accepted truncated text");
        } catch (IllegalArgumentException expected) {
        }
    }
}
