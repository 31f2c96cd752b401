/*
 * Round-trips values through Serializer.serialize and deserialize. Lists of longs, including one
 * above the int range, come back equal, and so do lists of strings with spaces. Null serializes to
 * something that reads back as null, and a null input to deserialize also gives null.
 */
package com.elrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerializerTest {

    @Test
    public void listsRoundTripWithLongs() {
        List<Long> tracks = Arrays.asList(3L, 1L, 4000000000L);
        assertEquals(tracks, Serializer.deserialize(Serializer.serialize(tracks)));

        List<String> servers = Arrays.asList("a", "b c");
        assertEquals(servers, Serializer.deserialize(Serializer.serialize(servers)));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void connectionInfoPortsComeBackAsLong() {
        Map<String, Object> lan = new HashMap<String, Object>();
        lan.put("host", "192.168.1.5");
        lan.put("port", 7800L);
        lan.put("ssl_port", 0L);
        // Stored as an Integer, yet expected back as a Long like the two ports.
        lan.put("type", 1);

        List<Map<String, Object>> back = (List<Map<String, Object>>) Serializer.deserialize(
                Serializer.serialize(Collections.singletonList(lan)));

        Map<String, Object> info = back.get(0);
        assertEquals("192.168.1.5", info.get("host"));
        // The (Long) cast throws ClassCastException if a number comes back as Integer, so these
        // lines check the type as well as the value.
        assertEquals(7800L, (long) (Long) info.get("port"));
        assertEquals(0L, (long) (Long) info.get("ssl_port"));
        assertEquals(1L, (long) (Long) info.get("type"));
    }

    @Test
    public void nullRoundTrips() {
        assertNull(Serializer.deserialize(Serializer.serialize(null)));
        assertNull(Serializer.deserialize(null));
    }
}
