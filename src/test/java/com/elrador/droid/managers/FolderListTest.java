package com.elrador.droid.managers;

import static org.junit.Assert.*;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.AppHarness;
import com.elrador.file.RemoteFile;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FolderListTest {
    @Test
    public void listingAFolderReturnsItsFiles() throws Exception {
        AppHarness app = RemoteSetup.start();
        ZumoServer server = RemoteSetup.signedInServer();
        // A TreeSet sorts the names and drops repeats, so the check does not depend on the order
        // the server returns.
        Set<String> names = new TreeSet<String>();
        for (ZumoFile f : server.list(RemoteFile.getServerRoot(StandInServer.SERVER_ID).getFileId(), 0, 200)) {
            names.add(f.getFileName());
        }
        assertEquals("[Documents, Music]", names.toString());
        app.stop();
    }
}
