package com.elrador.droid.managers;

import static org.junit.Assert.*;

import com.elrador.droid.AppHarness;
import com.elrador.file.SongInfo;
import com.elrador.sync.media.MusicSyncTask;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicSyncTest {
    @Test
    public void changedSongsSyncStoresTheFoldersSongs() throws Exception {
        AppHarness app = RemoteSetup.start();
        assertTrue(new MusicSyncTask(RemoteSetup.signedInServer(), false).execute());
        Set<String> titles = new TreeSet<String>();
        for (SongInfo song : SongInfo.getSongs(null, null, 100, 0)) {
            titles.add(song.getArtist() + "/" + song.getAlbum() + "/" + song.getTitle());
        }
        assertEquals("[Band/Album/First, Band/Album/Second]", titles.toString());
        app.stop();
    }
}
