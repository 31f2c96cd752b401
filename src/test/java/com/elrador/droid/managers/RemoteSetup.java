package com.elrador.droid.managers;

import static org.junit.Assert.assertTrue;

import com.elrador.api.ZumoServer;
import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.droid.AppHarness;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.server.LocalServerConnectionCheckTask;
import com.elrador.sync.server.LocalServerInfoSyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The stand-in on a small folder, with the app's settings and database set up as ZumoService does
 * (the database before sign-in, so no background sync runs alongside the test).
 */
final class RemoteSetup {
    private RemoteSetup() {
    }

    static AppHarness start() throws IOException {
        File dir = Files.createTempDirectory("media").toFile();
        for (String path : new String[] {"Music/Band/Album/01 First.mp3",
                "Music/Band/Album/02 Second.mp3", "Documents/notes.txt"}) {
            File f = new File(dir, path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[1000]);
        }
        InitializationManager.initializeSettings(AppHarness.context());
        AppHarness app = new AppHarness(dir, AppHarness.users());
        InitializationManager.initializeDBComponents(AppHarness.context());
        return app;
    }

    /** What ZumoService's sign-in passes on: the device account's details with e-mail and password. */
    static BlurCredentials credentials(String password) {
        return new BlurCredentials(null, AppHarness.EMAIL, password, null, null, null, null);
    }

    /** Signs in, fetches the server list and checks the desktop server's connection, as the sync tasks do. */
    static ZumoServer signedInServer() throws Exception {
        assertTrue(AuthenticationManager.getInstance().signin(credentials(AppHarness.PASSWORD)));
        new LocalServerInfoSyncTask().execute();
        new LocalServerConnectionCheckTask(LocalServer.getByServerId(StandInServer.SERVER_ID, false)).execute();
        return ZumoManager.getInstance().getServerById(StandInServer.SERVER_ID);
    }
}
