/*
 * Checks that ResourceType.fromInt turns stored integers 0 to 3 into the four types, and that both
 * action getters give the same lowercase word for each type. It also checks that only DOWNLOAD and
 * STREAM count as originals.
 */
package com.elrador.constants.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceTypeTest {

    @Test
    public void storedOrdinalsAndActions() {
        ResourceType[] expected = { ResourceType.DOWNLOAD, ResourceType.STREAM,
                ResourceType.THUMBNAIL, ResourceType.PREVIEW };
        String[] actions = { "download", "stream", "thumbnail", "preview" };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ResourceType.fromInt(i));
            assertEquals(actions[i], expected[i].getZCAction());
            assertEquals(actions[i], expected[i].getZDAction());
        }
        // An out-of-range value such as 4 yields DOWNLOAD rather than throwing.
        assertEquals(ResourceType.DOWNLOAD, ResourceType.fromInt(4));
        assertTrue(ResourceType.DOWNLOAD.isOriginal() && ResourceType.STREAM.isOriginal());
        assertFalse(ResourceType.THUMBNAIL.isOriginal() || ResourceType.PREVIEW.isOriginal());
    }
}
