/*
 * Adds two files titled "Same" under an album with accented letters, beside RemoteSetup's two
 * songs, runs MusicSyncTask once and reads back every song. The four artist/album/title strings
 * show titles taken from the file name without track number or extension. They also show two equal
 * titles in one album kept as two songs.
 */
package com.elrador.droid.managers;

import static org.junit.Assert.*;

import com.elrador.droid.AppHarness;
import com.elrador.file.SongInfo;
import com.elrador.sync.media.MusicSyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicSyncTest {
    @Test
    public void changedSongsSyncStoresTheFoldersSongs() throws Exception {
        AppHarness app = RemoteSetup.start();
        // Two tracks with one title, in an album named with accented letters, stay two songs.
        for (String track : new String[] {"01", "02"}) {
            File f = new File(app.media, "Music/Band/\u00c9t\u00e9 \u00e0 No\u00ebl/" + track + " Same.mp3");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[1000]);
        }
        assertTrue(new MusicSyncTask(RemoteSetup.signedInServer(), false).execute());
        List<String> titles = new ArrayList<String>();
        for (SongInfo song : SongInfo.getSongs(null, null, 100, 0)) {
            titles.add(song.getArtist() + "/" + song.getAlbum() + "/" + song.getTitle());
        }
        // Sorted so the comparison does not depend on the order getSongs returns.
        Collections.sort(titles);
        assertEquals("[Band/Album/First, Band/Album/Second, Band/\u00c9t\u00e9 \u00e0 No\u00ebl/Same,"
                + " Band/\u00c9t\u00e9 \u00e0 No\u00ebl/Same]", titles.toString());
        app.stop();
    }
}
