/*
 * Walks the music screens on a signed-in device fixture, one tab after another: Artists, Albums,
 * Songs, Playlists and Genres. For each tab it checks what the list shows and what the screen
 * opened by a tap lists. Dragging the A-Z index to a letter must select the first row under that
 * letter. A playlist screen is recreated while its load is held back, and the recreated screen
 * must still fill. A genre's context menu then downloads its songs and plays them through the
 * service. All tabs share one nav activity, and each tapped screen is opened with follow().
 */
package com.elrador.droid.activities.music;

import static com.elrador.droid.activities.music.MusicScreens.awaitText;
import static com.elrador.droid.activities.music.MusicScreens.clickRow;
import static com.elrador.droid.activities.music.MusicScreens.list;
import static com.elrador.droid.activities.music.MusicScreens.tab;
import static com.elrador.droid.activities.music.MusicScreens.withText;
import static com.elrador.sync.TransferFixture.call;
import static com.elrador.sync.TransferFixture.choose;
import static com.elrador.sync.TransferFixture.contextMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.utils.IndexUtils;
import com.elrador.droid.widgets.ListAccelerator;
import com.elrador.sync.TransferFixture;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MusicBrowseJobTest {

    @Test
    public void musicTabsListTheDesktopLibraryAndOpenWhatIsTapped() throws Exception {
        TransferFixture device = new TransferFixture();
        MusicScreens screens = new MusicScreens(device);
        Activity nav = screens.openMusic().get();

        ListView artists = list(nav, ArtistListFragment.class, "Beta Band");
        // The expected texts interleave letter headers, artist names and song counts in on-screen
        // order.
        assertEquals(Arrays.asList("A", "2 Artists", "Alpha Band", "2 songs", "B", "Beta Band", "1 song"),
                AppHarness.shownTexts(artists));
        dragIndexTo(artists, 'B');
        // Dragging to B must select the first artist filed under B.
        assertEquals("Beta Band", ((ZumoSong) artists.getSelectedItem()).getArtist());
        clickRow(artists, "Alpha Band");
        View artist = screens.follow().get().getWindow().getDecorView();
        awaitText(artist, "Opening");
        awaitText(artist, "Closing");
        // Alpha Band's screen lists its two songs and not Beta Band's.
        assertNull(withText(artist, "Only Song"));

        tab(nav, "Albums");
        awaitText(list(nav, AlbumListFragment.class, "First Album"), "Alpha Band");
        clickRow(list(nav, AlbumListFragment.class, "Second Album"), "Second Album");
        View album = screens.follow().get().getWindow().getDecorView();
        awaitText(album, "Only Song");
        assertNull(withText(album, "Opening"));

        tab(nav, "Songs");
        ListView songs = list(nav, SongListFragment.class, "Opening");
        // Both Only Song and Opening start with O; since 'n' sorts before 'p', Only Song is the
        // first row under O and gets selected.
        dragIndexTo(songs, 'O');
        assertEquals("Only Song", ((ZumoSong) songs.getSelectedItem()).getTitle());
        // Once the list is filled, no view may still show the loading text.
        assertNull(withText(nav.getWindow().getDecorView(), nav.getString(R.string.loading)));

        tab(nav, "Playlists");
        clickRow(list(nav, PlayListFragment.class, "mix"), "mix");
        View playlist = screens.follow().get().getWindow().getDecorView();
        awaitText(playlist, "Closing");
        awaitText(playlist, "Only Song");
        assertNull(withText(playlist, "Opening"));
        // Rotated while the playlist still loads behind a busy background task: the old screen's
        // late result is dropped, and the rotated screen lists the songs.
        Semaphore busy = new Semaphore(0);
        // AsyncTask.execute(Runnable) uses the serial executor, so while this task waits on the
        // permitless semaphore, AsyncTasks started afterwards queue behind it.
        AsyncTask.execute(busy::acquireUninterruptibly);
        clickRow(list(nav, PlayListFragment.class, "mix"), "mix");
        ActivityController<Activity> rotated = screens.follow();
        // Runs a second of main-looper work so the playlist screen is set up and waiting on its
        // load before it is recreated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rotated.recreate();
        busy.release();
        // The release lets the queued work run; only the recreated screen's view is then checked.
        awaitText(rotated.get().getWindow().getDecorView(), "Closing");

        tab(nav, "Genres");
        ListView genres = list(nav, GenreListFragment.class, "Unknown");
        // The genre's context menu must offer Download, and choosing it must fetch all three
        // sample songs to the listed paths under Music.
        assertTrue(contextMenu(withText(genres, "Unknown")).contains("Download"));
        choose("Download");
        assertTrue(device.waitDownloaded("Music/Alpha Band/First Album/01 Opening.mp3",
                "Music/Alpha Band/First Album/02 Closing.mp3", "Music/Beta Band/Second Album/01 Only Song.mp3"));
        contextMenu(withText(genres, "Unknown"));
        choose("Play");
        screens.follow();
        // Playback starts asynchronously, so the test polls up to 10 s for a current song before
        // checking its genre.
        assertTrue(AppHarness.waitFor(() -> call(() -> screens.service.getCurrentSong() != null), 10000));
        assertEquals("Unknown", screens.service.getCurrentSong().getGenre());
        screens.app.stop();
    }

    /** Touches the list's A-Z index at the letter and drags on it, as a thumb does. */
    private static void dragIndexTo(ListView list, char letter) {
        ListAccelerator index = (ListAccelerator) list.getParent();
        String letters = IndexUtils.getDisplayedAlphabet(index.getResources());
        // The touch x sits 2 px inside the right edge of the list's parent.
        float x = index.getWidth() - 2;
        // y is the centre of the letter's slot when the height is split evenly among the displayed
        // letters; with 26 letters over 520 px and B at index 1, that gives (1 + 0.5) × 520 / 26 =
        // 30. A letter that is missing gives indexOf -1 and a y above the top.
        float y = (letters.indexOf(letter) + 0.5f) * index.getHeight() / letters.length();
        long t = SystemClock.uptimeMillis();
        // Down, move and up at one point and time make a single short drag.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            index.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }
}
