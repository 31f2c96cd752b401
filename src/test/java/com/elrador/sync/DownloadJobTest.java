/*
 * Drives a signed-in device through TransferFixture and downloads from the songs tab, the albums
 * tab, photo albums and file folders using the long-press context menu, then from a folder in
 * multi-select mode. After each download it waits until the transfer queue is empty and a file
 * with the desktop's bytes is found under downloads. It then long-presses the same row again to
 * check that "Download" is no longer offered.
 */
package com.elrador.sync;

import static com.elrador.sync.TransferFixture.choose;
import static com.elrador.sync.TransferFixture.contextMenu;
import static com.elrador.sync.TransferFixture.row;
import static com.elrador.sync.TransferFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ActionMode;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.interfaces.CategoryInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: download from the lists' context menus and multi-select mode. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    /**
     * Matched exactly against context menu titles, both to start a download and to check that it
     * is gone.
     */
    private static final String DOWNLOAD = "Download";

    @Test
    public void downloadsFromTheListsLandWithTheDesktopsBytes() throws Exception {
        TransferFixture device = new TransferFixture();
        // The tab names come from the app's string resources, so browse stores the same text the
        // tab preference holds.
        String songs = AppHarness.context().getString(R.string.music_songs);
        String albums = AppHarness.context().getString(R.string.albums);

        Activity screen = device.browse(CategoryInfo.Category.MUSIC, songs);
        downloadRow(screen, "Opening");
        assertTrue(device.waitDownloaded("Music/Alpha Band/First Album/01 Opening.mp3"));
        // The songs screen is browsed again before the check, so the menu comes from a newly built
        // list.
        assertFalse(contextMenu(row(device.browse(CategoryInfo.Category.MUSIC, songs), "Opening")).contains(DOWNLOAD));

        screen = device.browse(CategoryInfo.Category.MUSIC, albums);
        downloadRow(screen, "Second Album");
        assertTrue(device.waitDownloaded("Music/Beta Band/Second Album/01 Only Song.mp3"));
        assertFalse(contextMenu(row(screen, "Second Album")).contains(DOWNLOAD));

        screen = device.browse(CategoryInfo.Category.PHOTO, null);
        downloadRow(screen, "Garden");
        assertTrue(device.waitDownloaded("Photos/Garden/tree.jpg"));
        File tree = device.landed(TransferFixture.downloads(), "Photos/Garden/tree.jpg");
        // The photo must land under a "Photo Albums" folder, in a subfolder named after the album.
        assertEquals("Photo Albums", tree.getParentFile().getParentFile().getName());
        assertEquals("Garden", tree.getParentFile().getName());
        assertFalse(contextMenu(row(screen, "Garden")).contains(DOWNLOAD));

        Activity files = device.browse(CategoryInfo.Category.FILE, null);
        screen = device.openFolder(files, "Documents");
        downloadRow(screen, "notes.txt");
        assertTrue(device.waitDownloaded("Documents/notes.txt"));
        assertFalse(contextMenu(row(device.openFolder(files, "Documents"), "notes.txt")).contains(DOWNLOAD));

        // The Beach folder is reached by opening Photos first and then Beach, as a user would.
        screen = device.openFolder(device.openFolder(files, "Photos"), "Beach");
        TransferFixture.selectSeveral(screen);
        tap(row(screen, "sea.jpg"));
        tap(row(screen, "sand.jpg"));
        ActionMode selection = TransferFixture.selectionMode(screen);
        // Both taps count as selections, so the action mode title shows "2 selected".
        assertEquals("2 selected", selection.getTitle().toString());
        // Returns true only if the action mode's menu handled the download item.
        assertTrue(selection.getMenu().performIdentifierAction(R.id.download, 0));
        assertTrue(device.waitDownloaded("Photos/Beach/sea.jpg", "Photos/Beach/sand.jpg"));
        device.stop();
    }

    /**
     * contextMenu leaves its dialog showing, which is what lets choose click "Download" in it.
     */
    private static void downloadRow(Activity screen, String text) {
        assertTrue(contextMenu(row(screen, text)).contains(DOWNLOAD));
        choose(DOWNLOAD);
    }
}
