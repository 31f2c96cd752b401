/*
 * Signs in against StandInServer under Robolectric and runs the server-list and connection-check
 * tasks through RemoteSetup, then checks that the desktop server exists, names the harness's media
 * folder as its root and counts as online.
 */
package com.elrador.droid.managers;

import static org.junit.Assert.*;

import com.elrador.api.ZumoServer;
import com.elrador.droid.AppHarness;
import com.elrador.file.RemoteFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerDiscoveryTest {
    @Test
    public void serverListArrivesAndDesktopServerAnswersPing() throws Exception {
        AppHarness app = RemoteSetup.start();
        ZumoServer server = RemoteSetup.signedInServer();
        assertNotNull(server);
        assertEquals(app.media.getName(), RemoteFile.getServerRoot(StandInServer.SERVER_ID).getFileName());
        assertTrue(ZumoManager.getInstance().isServerOnline(StandInServer.SERVER_ID));
        app.stop();
    }
}
