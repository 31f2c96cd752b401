/*
 * Drives the UI through TransferFixture: downloads both songs of one album and a document, then
 * deletes one song's download from the songs list in multi-select mode. It checks that only that
 * copy leaves the downloads folder and that its context menu offers Download again. It then clears
 * all downloads from the general settings and checks that the folder is gone and the other song
 * offers Download too.
 */
package com.elrador.file.cache;

import static com.elrador.sync.TransferFixture.contextMenu;
import static com.elrador.sync.TransferFixture.row;
import static com.elrador.sync.TransferFixture.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoSettingsActivity;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.services.IZumoService;
import com.elrador.sync.TransferFixture;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: delete one download from a list, then all of them from the settings. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDownloadsJobTest {
    /**
     * Paths relative to the server root, used to find the downloaded copies.
     */
    private static final String OPENING = "Music/Alpha Band/First Album/01 Opening.mp3";
    /**
     * Context menu label that, by the checks below, only songs without a downloaded copy offer.
     */
    private static final String DOWNLOAD = "Download";
    private static final String CLOSING = "Music/Alpha Band/First Album/02 Closing.mp3";

    @Test
    public void deleteOneFromTheSongsListThenAllFromSettings() throws Exception {
        TransferFixture device = new TransferFixture();
        IZumoService service = device.service;
        for (ZumoSong song : service.getSongs("Alpha Band", "First Album", null,
                ViewFilter.getUnfilteredViewFilter(), 10, 0)) {
            service.downloadSong(null, song, null);
        }
        service.downloadFile(null, device.file("Documents/notes.txt"), true, null);
        // All three files must have landed before any screen is opened.
        assertTrue(device.waitDownloaded(OPENING, CLOSING, "Documents/notes.txt"));

        String songsTab = AppHarness.context().getString(R.string.music_songs);
        Activity songs = device.browse(CategoryInfo.Category.MUSIC, songsTab);
        // The row is looked up once before multi-select is entered; the tap below looks it up
        // again.
        row(songs, "Opening");
        TransferFixture.selectSeveral(songs);
        tap(row(songs, "Opening"));
        // The selection mode's menu must handle the delete download action.
        assertTrue(TransferFixture.selectionMode(songs).getMenu().performIdentifierAction(R.id.delete_download, 0));
        File downloads = TransferFixture.downloads();
        // Polls for up to 5000 ms until Opening's copy is gone from the downloads folder.
        assertTrue(AppHarness.waitFor(() -> TransferFixture.call(() -> device.landed(downloads, OPENING) == null), 5000));
        assertNotNull(device.landed(downloads, CLOSING));
        // The list is opened again so its rows and menus show the deletion.
        songs = device.browse(CategoryInfo.Category.MUSIC, songsTab);
        // Download is offered again for the deleted song but not for the one still downloaded.
        assertTrue(contextMenu(row(songs, "Opening")).contains(DOWNLOAD));
        assertFalse(contextMenu(row(songs, "Closing")).contains(DOWNLOAD));

        Activity settings = device.app.launch(ZumoSettingsActivity.class,
                new Intent(AppHarness.context(), ZumoSettingsActivity.class)).get();
        String clear = settings.getString(R.string.zumo_setting_download_clear_title);
        // The clear entry may sit below the visible rows, so the list is scrolled to it before the
        // tap.
        scrollTo(settings, clear);
        tap(row(settings, clear));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing all downloads removes the downloads folder itself, not just its files.
        assertTrue(AppHarness.waitFor(() -> !downloads.exists(), 5000));
        // Closing, downloaded until now, must offer Download again.
        assertTrue(contextMenu(row(device.browse(CategoryInfo.Category.MUSIC, songsTab), "Closing")).contains(DOWNLOAD));
        device.stop();
    }

    /** Scrolls the general settings until the preference with the title is on screen. */
    private static void scrollTo(Activity settings, String title) {
        // One-element array so the waitFor lambda can pass the list it found back out.
        ListView[] list = new ListView[1];
        // Waits until the settings_general list exists and has an adapter.
        assertTrue(AppHarness.waitFor(() -> (list[0] = (ListView) settings.findViewById(R.id.settings_general)
                .findViewById(android.R.id.list)) != null && list[0].getAdapter() != null, 5000));
        // Every item is checked, so if titles repeat, the last match is the one selected.
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) list[0].getAdapter().getItem(i)).getTitle()))) {
                // setSelection scrolls the list so that row can find the preference's view.
                list[0].setSelection(i);
            }
        }
    }
}
