package com.elrador.droid.activities.files;

import static com.elrador.droid.activities.BrowseScreens.list;
import static com.elrador.droid.activities.BrowseScreens.shownOf;
import static com.elrador.droid.activities.BrowseScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ListView;

import com.elrador.droid.AppHarness;
import com.elrador.droid.activities.BrowseScreens;
import com.elrador.droid.interfaces.CategoryInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Files: the desktop folder tree, folder by folder, and a long folder page by page. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {
    @Test
    public void folderTreePageByPage() throws Exception {
        File media = BrowseScreens.media();
        new File(media, "Documents/Archive").mkdirs();
        // Names are zero-padded to three digits (page 007.txt), so when sorted by name, page N
        // sits at list position N - 1, which the scroll loop relies on; each file's size in bytes
        // equals its number.
        for (int i = 1; i <= 210; i++) {
            File page = new File(media, String.format("Documents/Archive/page %03d.txt", i));
            Files.write(page.toPath(), new byte[i]);
        }
        BrowseScreens screens = new BrowseScreens(media);
        Activity files = screens.browse(CategoryInfo.Category.FILE, StandInServer.SERVER_ID);
        // Waits until the last folder shows before reading the order of all four.
        list(files, "Videos");
        assertEquals(Arrays.asList("Documents", "Music", "Photos", "Videos"),
                shownOf(files.getWindow().getDecorView(), "Documents", "Music", "Photos", "Videos"));
        tap(list(files, "Documents"), "Documents");
        tap(list(screens.follow(), "Archive"), "Archive");

        Activity archive = screens.follow();
        ListView pages = archive.findViewById(android.R.id.list);
        // Goes to the end, back to the start and then to the middle, so rows far below and far
        // above the loaded ones must both be fetched.
        for (int page : new int[] {210, 1, 151}) {
            String name = String.format("page %03d.txt", page);
            // The user drags the list: touching ends the position the list keeps across refreshes,
            // and dragging passes rows whose page isn't loaded yet.
            pages.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
            assertTrue(name, AppHarness.waitFor(() -> {
                // The target row is page - 1. If it is above the first visible row, scroll up half
                // the list height; if it is below the last visible row, scroll down. Otherwise
                // just wait for its text. Going from page 1 to page 151 takes several downward
                // steps.
                if (page - 1 < pages.getFirstVisiblePosition()) {
                    pages.scrollListBy(-pages.getHeight() / 2);
                } else if (page - 1 > pages.getLastVisiblePosition()) {
                    pages.scrollListBy(pages.getHeight() / 2);
                }
                return AppHarness.shownTexts(pages).contains(name);
            }, 20000));
        }
        screens.app.server.stop();
    }
}
