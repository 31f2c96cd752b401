/*
 * Browses the desktop server's files down through Photos and Beach to sea.jpg. It checks that the
 * gallery opens with that photo selected and that a 320-pixel-wide preview of it is written to the
 * thumbnail cache.
 */
package com.elrador.droid.activities.photos;

import static com.elrador.droid.activities.BrowseScreens.cachedThumbnail;
import static com.elrador.droid.activities.BrowseScreens.list;
import static com.elrador.droid.activities.BrowseScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.AppHarness;
import com.elrador.droid.activities.BrowseScreens;
import com.elrador.droid.interfaces.CategoryInfo;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Photos: a photo tapped in a desktop folder opens the gallery on it at preview size. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryJobTest {
    @Test
    public void folderPhotoOpensGallery() throws Exception {
        BrowseScreens screens = new BrowseScreens(BrowseScreens.media());
        Activity files = screens.browse(CategoryInfo.Category.FILE, StandInServer.SERVER_ID);
        tap(list(files, "Photos"), "Photos");
        // Each tap starts a new screen; follow() returns it, and that screen is searched for the
        // next entry.
        tap(list(screens.follow(), "Beach"), "Beach");
        tap(list(screens.follow(), "sea.jpg"), "sea.jpg");

        PhotoGalleryActivity gallery = (PhotoGalleryActivity) screens.follow();
        // The gallery's selection is set asynchronously, so this waits until there is one.
        assertTrue(AppHarness.waitFor(() -> gallery.getGallery().getSelectedItem() != null, 10000));
        ZumoFile shown = (ZumoFile) gallery.getGallery().getSelectedItem();
        assertEquals("sea.jpg", shown.getFileName());
        assertTrue(AppHarness.waitFor(() -> cachedThumbnail(shown.getFileId(), 320) != null, 10000));
        // The cached file is decoded with ImageIO to confirm it was scaled to 320 pixels wide, the
        // preview size rather than the grid's thumbnail size.
        assertEquals(320, ImageIO.read(cachedThumbnail(shown.getFileId(), 320)).getWidth());
        screens.app.server.stop();
    }
}
