package com.elrador.sync;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.elrador.db.Database;
import com.elrador.droid.AppHarness;
import com.elrador.droid.services.IZumoService;
import com.elrador.file.RemoteFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushCommandsTest {
    /**
     * Copy-on-write, so the scans in sent and pushedSync iterate a snapshot while the receiver may
     * be adding intents.
     */
    private final List<Intent> seen = new CopyOnWriteArrayList<Intent>();

    @Test
    public void pushedCommandsSyncMetadataRefreshServersAndInvalidateFolders() throws Exception {
        AppHarness app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        Application a = RuntimeEnvironment.getApplication();
        // The actions carry two different prefixes; sent() matches only on the suffix, so either
        // prefix works.
        IntentFilter filter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC_ENDING");
        filter.addAction("com.motorola.motocast.status.METADATA_CHANGED");
        filter.addAction("com.elrador.droid.action.ACTION_SYNC_FILES");
        filter.addAction("com.motorola.motocast.status.ONLINE_STATUS_CHANGED");
        a.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        IZumoService z = IZumoService.Stub.asInterface(app.startService().onBind(null));
        // ok() turns a failing call into false, so polling goes on until the service reports it
        // has started.
        assertTrue(AppHarness.waitFor(() -> ok(() -> z.isStarted()), 30000));
        z.signin(null, AppHarness.EMAIL, AppHarness.PASSWORD, null, null, null, null);
        // A subscriber count above zero means the app has joined the push channel, so later pushes
        // can reach it.
        assertTrue(AppHarness.waitFor(() -> songs() == 3 && sent("ACTION_SYNC_MUSIC_ENDING") != null
                && app.server.getSubscriberCount() > 0, 30000));

        // A song added on the computer: the pushed update makes the app sync it and tell its screens.
        File song = new File(app.media, "Music/Gamma Band/Third Album/01 New.mp3");
        song.getParentFile().mkdirs();
        // 1000 zero bytes are enough to form a file for the next metadata sync to pick up.
        Files.write(song.toPath(), new byte[1000]);
        seen.clear();
        app.server.push(body("metadata_updates", "categories", Arrays.asList("Music")));
        assertTrue(AppHarness.waitFor(() -> songs() == 4 && sent("METADATA_CHANGED") != null, 30000));
        assertEquals(StandInServer.SERVER_ID, sent("METADATA_CHANGED").getStringExtra("com.elrador.local.server.serverId"));
        assertEquals(Arrays.asList("Music"),
                sent("METADATA_CHANGED").getStringArrayListExtra("com.elrador.local.server.serverMetadata"));

        // Changed paths make the folder lists showing them sync again.
        seen.clear();
        app.server.push(body("invalidate_paths", "remote_paths", Arrays.asList("/")));
        assertTrue(AppHarness.waitFor(() -> pushedSync() != null, 30000));
        // The fileId extra must be the root folder's id; 0 is read back when the extra is absent.
        assertEquals(RemoteFile.getByPath(StandInServer.SERVER_ID, "/").getFileId(),
                pushedSync().getLongExtra("com.elrador.file.RemoteFile.fileId", 0));

        // A server-list refresh fetches the list again and tells the screens.
        seen.clear();
        // The "categories" key is sent with a null value for this command.
        app.server.push(body("local_server_refresh", "categories", null));
        // The wait below needs a broadcast whose fileId extra is the super root's id, alongside an
        // online-status change.
        long servers = RemoteFile.getSuperRoot().getFileId();
        assertTrue(AppHarness.waitFor(() -> sent("ONLINE_STATUS_CHANGED") != null && seen.stream().anyMatch(i ->
                i.getLongExtra("com.elrador.file.RemoteFile.fileId", 0) == servers), 30000));
        app.stop();
    }

    private static int songs() {
        // Counts this server's song rows. Any exception gives -1, which never matches 3 or 4, so
        // polling continues.
        try (Cursor c = Database.getInstance().getSQLite().rawQuery("SELECT id FROM songs WHERE server_id=?",
                new String[] {StandInServer.SERVER_ID})) {
            return c.getCount();
        } catch (Exception e) {
            return -1;
        }
    }

    private static Map<String, Object> body(String command, String key, Object value) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("command", command);
        body.put("server_id", StandInServer.SERVER_ID);
        body.put(key, value);
        return body;
    }

    /** The first broadcast seen whose action ends with the given name. */
    private Intent sent(String action) {
        for (Intent i : seen) {
            // The leading dot makes "ACTION_SYNC_MUSIC_ENDING" match only the full last segment of
            // the action; the earliest matching intent is returned.
            if (i.getAction().endsWith("." + action)) {
                return i;
            }
        }
        return null;
    }

    /** The folder sync asked for by the push channel. */
    private Intent pushedSync() {
        for (Intent i : seen) {
            // Identified by the serverPush extra alone, whatever the intent's action.
            if (i.getBooleanExtra("com.elrador.droid.sync.PushHandler.serverPush", false)) {
                return i;
            }
        }
        return null;
    }

    /**
     * A boolean supplier that may throw checked exceptions, which ok() maps to false.
     */
    interface Check {
        boolean get() throws Exception;
    }

    private static boolean ok(Check c) {
        try {
            return c.get();
        } catch (Exception e) {
            return false;
        }
    }
}
