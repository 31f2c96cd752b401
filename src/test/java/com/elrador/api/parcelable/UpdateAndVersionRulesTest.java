/*
 * Tests UpdateInfo and LocalServerStatus against the rules the dashboard dialogs use. A server
 * reply's update type decides whether an update is required or just available, and only when the
 * offered version code is newer. A desktop server's API version is compared part by part against
 * the required one.
 */
package com.elrador.api.parcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules behind the dashboard's update and desktop-version dialogs. */
public class UpdateAndVersionRulesTest {

    @Test
    public void theUpdateTypeAndANewerVersionCodeDecideTheOffer() {
        // A required update with version code 5 is offered to installed version 4 but not to
        // version 5.
        UpdateInfo required = new UpdateInfo(reply("required", 5L));
        assertTrue(required.updateRequired());
        assertTrue(required.updateAvailable(4));
        assertFalse(required.updateAvailable(5));
        UpdateInfo minor = new UpdateInfo(reply("minor", 5L));
        assertTrue(minor.updateAvailable(4));
        assertFalse(minor.updateRequired());
        // An unrecognised type such as "beta" becomes NONE and offers nothing, even with a newer
        // version code.
        UpdateInfo unknown = new UpdateInfo(reply("beta", 5L));
        assertEquals(UpdateInfo.UpdateType.NONE, unknown.getUpdateType());
        assertFalse(unknown.updateAvailable(4));
    }

    @Test
    public void desktopServersBelowApi12AreOutdated() {
        assertFalse(server("1.1").supportsAPIVersion("1.2"));
        // A server that reports no API version counts as outdated.
        assertFalse(server(null).supportsAPIVersion("1.2"));
        assertTrue(server("1.2").supportsAPIVersion("1.2"));
        // "1.10" passes, which shows the parts are compared as numbers; compared as text, "1.10"
        // would sort before "1.2".
        assertTrue(server("1.10").supportsAPIVersion("1.2"));
    }

    /**
     * Builds a reply with update_type, update_url and version_code, the code stored as a Long as a
     * parsed whole number would be.
     */
    private static Map<String, Object> reply(String type, long versionCode) {
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("update_type", type);
        reply.put("update_url", "https://store.example/app");
        reply.put("version_code", versionCode);
        return reply;
    }

    private static LocalServerStatus server(String apiVersion) {
        return new LocalServerStatus("Desk", "3F2A9C41D07E5B86A1C4E2", 0, false, false, apiVersion, true);
    }
}
