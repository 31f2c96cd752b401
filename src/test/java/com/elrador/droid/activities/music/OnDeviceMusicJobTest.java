/*
 * Checks the device-only music mode. Songs registered in a DeviceMusicStore add to the desktop's
 * three in the dashboard count. Toggling the menu item then switches the lists to only the phone's
 * artists, songs and albums. Every MediaPlayer the app creates is recorded, so the test can find
 * the one that started and check that it plays the phone file.
 */
package com.elrador.droid.activities.music;

import static com.elrador.droid.activities.music.MusicScreens.awaitText;
import static com.elrador.droid.activities.music.MusicScreens.clickRow;
import static com.elrador.droid.activities.music.MusicScreens.list;
import static com.elrador.droid.activities.music.MusicScreens.tab;
import static com.elrador.droid.activities.music.MusicScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class OnDeviceMusicJobTest {
    /**
     * Players the app creates; the create listener adds to this list and the polling check reads
     * it, and both hold its lock.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Test
    public void onDeviceOnlyShowsAndPlaysThePhonesOwnMusic() throws Exception {
        DeviceMusicStore store = DeviceMusicStore.install();
        File phone = Files.createTempDirectory("phone").toFile();
        File zeta = new File(phone, "zeta.mp3");
        // Only zeta gets a file on disk; the yankee rows only name paths, which is enough for them
        // to be listed.
        zeta.createNewFile();
        store.addSong(zeta.getPath(), "Phone Artist", "Pocket Album", "Zeta", 1);
        store.addSong(new File(phone, "yankee.mp3").getPath(), "Phone Artist", "Pocket Album", "Yankee", 2);
        // a second song of that title, with no album tag
        store.addSong(new File(phone, "yankee-demo.mp3").getPath(), "Phone Artist", null, "Yankee", 1);
        // Any source reports a 180000 ms duration and zero preparation delay, so the phone file
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(player);
            }
        });
        // signedIn(3) waits until the desktop's three songs have synced before any screen opens.
        MusicScreens screens = new MusicScreens(AppHarness.sampleMedia()).signedIn(3);

        // the Music row counts the desktop's 3 songs and the phone's 3
        awaitText(screens.dashboard().getWindow().getDecorView(), "6 songs");
        Activity nav = screens.openMusic().get();
        ListView artists = list(nav, ArtistListFragment.class, "Alpha Band");
        assertNull(withText(artists, "Phone Artist"));

        assertTrue(shadowOf(nav).clickMenuItem(R.id.menu_toggle_device_only));
        // After the toggle, the same artist list must show the phone's artist and drop the
        // desktop's.
        awaitText(artists, "Phone Artist");
        assertNull(withText(artists, "Alpha Band"));
        tab(nav, "Songs");
        ListView songs = list(nav, SongListFragment.class, "Yankee");
        assertNull(withText(songs, "Opening"));
        // The two Yankee rows differ only by album, one being untagged, and both must stay listed.
        assertEquals("both songs called Yankee are listed", 2,
                Collections.frequency(AppHarness.shownTexts(songs), "Yankee"));
        clickRow(songs, "Zeta");
        awaitText(screens.follow().get().getWindow().getDecorView(), "Pocket Album");
        // Checks only the first started player found, which passes only if its source is zeta's
        // absolute path, so a desktop stream that started instead fails.
        assertTrue("the phone's file plays", AppHarness.waitFor(() -> {
            synchronized (players) {
                for (MediaPlayer p : players) {
                    if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
                        return DataSource.toDataSource(zeta.getAbsolutePath()).equals(shadowOf(p).getDataSource());
                    }
                }
                return false;
            }
        }, 10000));
        tab(nav, "Albums");
        // The Albums tab must still list the phone album in device-only mode.
        list(nav, AlbumListFragment.class, "Pocket Album");
        screens.app.stop();
    }
}
