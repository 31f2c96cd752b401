/*
 * Plays a desktop song and drives every playback control against it: the player screen's buttons,
 * the foreground notification's buttons, media-button broadcasts, the nav screen's now-playing
 * bar, and an album's shuffle-all row. Every MediaPlayer the app creates is recorded. A song
 * counts as playing or paused when a recorded player in that state streams its file id, which is
 * found by unwrapping the proxy URL. Each control action is followed by a wait for the expected
 * song to reach the expected state.
 */
package com.elrador.droid.activities.music;

import static com.elrador.droid.activities.music.MusicScreens.awaitText;
import static com.elrador.droid.activities.music.MusicScreens.clickRow;
import static com.elrador.droid.activities.music.MusicScreens.list;
import static com.elrador.droid.activities.music.MusicScreens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoMediaButtonReceiver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class PlayMusicJobTest {
    /**
     * Players in creation order; the create listener adds to this list and player() reads it under
     * the same lock.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Set once signed in; player() uses it to map a title to its file id.
     */
    private MusicScreens screens;

    @Test
    public void aTappedSongPlaysTheDesktopStreamAndEveryControlActsOnIt() throws Exception {
        // every stream "prepares" at once, as a reachable one would
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(player);
            }
        });
        screens = new MusicScreens(AppHarness.sampleMedia()).signedIn(3);
        ActivityController<Activity> nav = screens.openMusic();
        tab(nav.get(), "Songs");
        clickRow(list(nav.get(), SongListFragment.class, "Closing"), "Closing");
        Activity player = screens.follow().get();

        Uri proxied = Uri.parse(source(awaitPlaying("Closing")));
        // The player's source is the app's loopback proxy on its proxy port with path /http/, and
        // the real stream URL travels in its url parameter.
        assertEquals("127.0.0.1:" + ZumoDroid.getInstance().getProxyPort(), proxied.getEncodedAuthority());
        assertEquals("/http/", proxied.getPath());
        Uri stream = Uri.parse(proxied.getQueryParameter("url"));
        assertEquals(screens.app.server.getHost(), stream.getEncodedAuthority());
        assertEquals("/api/stream", stream.getPath());
        awaitText(player.getWindow().getDecorView(), "Closing");

        // The play button toggles: the first press pauses and the second resumes.
        player.findViewById(R.id.MusicPlayer_playButton).performClick();
        awaitPaused("Closing");
        player.findViewById(R.id.MusicPlayer_playButton).performClick();
        awaitPlaying("Closing");
        player.findViewById(R.id.MusicPlayer_nextButton).performClick();
        awaitPlaying("Only Song");
        awaitText(player.getWindow().getDecorView(), "Only Song");
        player.findViewById(R.id.MusicPlayer_prevButton).performClick();
        awaitPlaying("Closing");

        // Inflates the last foreground notification's content view into a real view so its buttons
        // can be clicked.
        View notification = shadowOf(screens.app.service.get()).getLastForegroundNotification().contentView
                .apply(player, new FrameLayout(player));
        notification.findViewById(R.id.notif_play_pause).performClick();
        awaitPaused("Closing");
        notification.findViewById(R.id.notif_next).performClick();
        awaitPlaying("Only Song");

        // Media keys arrive as ACTION_MEDIA_BUTTON broadcasts aimed at the receiver component,
        // each carrying a key-down event.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitPaused("Only Song");
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        awaitPlaying("Closing");

        // After a pause and resume, the nav screen's now-playing bar must show the song that was
        // playing, and its buttons must control it.
        nav.pause().resume();
        View bar = nav.get().findViewById(R.id.nowplayingfragment);
        awaitText(bar, "Closing");
        bar.findViewById(R.id.nowplayingitem_next).performClick();
        awaitPlaying("Only Song");
        bar.findViewById(R.id.nowplayingitem_pause_resume).performClick();
        awaitPaused("Only Song");

        tab(nav.get(), "Albums");
        clickRow(list(nav.get(), AlbumListFragment.class, "First Album"), "First Album");
        Activity album = screens.follow().get();
        clickRow(list(album, AlbumSongListFragment.class, "Shuffle all"), "Shuffle all");
        Activity shuffled = screens.follow().get();
        // Shuffle may start either album song, so either title passes.
        assertTrue(AppHarness.waitFor(() -> playing("Opening") || playing("Closing"), 10000));
        assertTrue(screens.service.isMusicRandom());
        assertTrue(((ToggleButton) shuffled.findViewById(R.id.MusicPlayer_shuffleButton)).isChecked());
        screens.app.stop();
    }

    private void pressMediaButton(int keyCode) {
        // Only a key-down event is sent, with no matching key-up.
        AppHarness.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(AppHarness.context(), ZumoMediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private MediaPlayer awaitPlaying(String title) throws Exception {
        assertTrue(title + " playing", AppHarness.waitFor(() -> playing(title), 10000));
        // Returns the started player so its source can be unwrapped.
        return player(title, State.STARTED);
    }

    private void awaitPaused(String title) {
        // Paused means a paused player for the song exists and no player for it is still started,
        // so a second started player on the same song keeps this waiting.
        assertTrue(title + " paused", AppHarness.waitFor(() -> player(title, State.PAUSED) != null
                && player(title, State.STARTED) == null, 10000));
    }

    private boolean playing(String title) {
        return player(title, State.STARTED) != null;
    }

    /** The player in that state whose data source streams the song. */
    private MediaPlayer player(String title, State state) {
        try {
            // Songs are matched by file id because the stream URL names the song by its file_id
            // parameter.
            String fileId = String.valueOf(screens.song(title).getFileId());
            synchronized (players) {
                for (MediaPlayer p : players) {
                    String source = source(p);
                    // Unwraps twice: the proxy URI's url parameter is the stream URI, whose
                    // file_id must equal the song's. Players with no source yet are skipped.
                    if (shadowOf(p).getState() == state && source != null && fileId.equals(
                            Uri.parse(Uri.parse(source).getQueryParameter("url")).getQueryParameter("file_id"))) {
                        return p;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure, such as an unknown title, surfaces as an AssertionError so the callers
            // need no checked exception.
            throw new AssertionError(e);
        }
    }

    /** The path or URI the player was given (the shadow keeps it in a private field). */
    private static String source(MediaPlayer player) throws Exception {
        // Reads the shadow's private dataSource field by reflection; a player not yet given a
        // source yields null.
        DataSource source = shadowOf(player).getDataSource();
        Field text = DataSource.class.getDeclaredField("dataSource");
        text.setAccessible(true);
        return source == null ? null : (String) text.get(source);
    }
}
