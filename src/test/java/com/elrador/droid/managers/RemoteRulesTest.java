package com.elrador.droid.managers;

import static org.junit.Assert.*;

import com.elrador.api.ZumoServer;
import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.droid.AppHarness;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {
    @Test
    public void refusedSignaturesOfflineServersAndRevokedSignIns() throws Exception {
        AppHarness app = RemoteSetup.start();
        ZumoServer server = RemoteSetup.signedInServer();
        LocalServerInfo info = server.getServerInfo();
        long root = RemoteFile.getServerRoot(StandInServer.SERVER_ID).getFileId();
        UserCredentials c = AuthenticationManager.getInstance().getCredentials();
        try {
            // Token, e-mail and user name are copied from the real credentials, so only the secret
            // differs.
            new ZumoServer(new UserCredentials(c.getToken(), "not-the-secret", c.getEmail(),
                    c.getUsername()), info).list(root, 0, 200);
            fail("a call with a wrong signature went through");
        } catch (RemoteServerException e) {
            assertEquals(401, e.errorCode());
        }

        app.server.setDesktopOnline(false);
        // The info object is refreshed after the change so that isOnline reflects it.
        info.refreshConnectionStatus(false, null);
        assertFalse(info.isOnline());

        assertTrue(AuthenticationManager.getInstance().verifyCredentials());
        app.server.revokeSignIns();
        assertFalse(AuthenticationManager.getInstance().verifyCredentials());
        app.stop();
    }
}
