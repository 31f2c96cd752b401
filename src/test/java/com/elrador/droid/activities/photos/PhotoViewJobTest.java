/*
 * Opens the Beach album from Photos, waits for its two photos and their 160-pixel thumbnails, and
 * then taps the first photo to open the swipe view. There it checks the title and a 320-pixel
 * preview, starts the slideshow from the options menu, and waits for the title to change to the
 * second photo.
 */
package com.elrador.droid.activities.photos;

import static com.elrador.droid.activities.BrowseScreens.cachedThumbnail;
import static com.elrador.droid.activities.BrowseScreens.list;
import static com.elrador.droid.activities.BrowseScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.activities.BrowseScreens;
import com.elrador.droid.interfaces.CategoryInfo;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Photos: an album's grid with thumbnails fetched and cached, a photo in the swipe view at
 * preview size, then the slideshow moving on to the next photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewJobTest {
    @Test
    public void albumThumbnailsSwipeAndSlideshow() throws Exception {
        BrowseScreens screens = new BrowseScreens(BrowseScreens.media());
        tap(list(screens.browse(CategoryInfo.Category.PHOTO), "Beach"), "Beach");
        GridView album = (GridView) screens.follow().findViewById(R.id.medialist);
        // getChildCount counts tiles that are laid out, not adapter items, so this waits until
        // both photos are actually drawn.
        assertTrue(AppHarness.waitFor(() -> album.getChildCount() == 2, 10000));
        // Position 0 is expected to be sand.jpg and position 1 sea.jpg; the swipe title and
        // slideshow checks below depend on that order.
        long sand = ((ZumoPhoto) album.getItemAtPosition(0)).getFileId();
        long sea = ((ZumoPhoto) album.getItemAtPosition(1)).getFileId();
        assertTrue(AppHarness.waitFor(
                () -> cachedThumbnail(sand, 160) != null && cachedThumbnail(sea, 160) != null, 10000));
        // 160 is the grid's thumbnail width.
        assertEquals(160, ImageIO.read(cachedThumbnail(sea, 160)).getWidth());

        // Simulates tapping the first tile, passing its view, position and id as a real click
        // would.
        album.performItemClick(album.getChildAt(0), 0, album.getItemIdAtPosition(0));
        Activity swipe = screens.follow();
        // The file name is shown in the action bar's custom view, not as the activity title.
        TextView title = swipe.getActionBar().getCustomView().findViewById(R.id.filename);
        assertEquals("sand.jpg", title.getText().toString());
        assertTrue(AppHarness.waitFor(() -> cachedThumbnail(sand, 320) != null, 10000));
        assertEquals(320, ImageIO.read(cachedThumbnail(sand, 320)).getWidth());

        assertNotNull(shadowOf(swipe).getOptionsMenu().findItem(R.id.menu_item_slide_show));
        shadowOf(swipe).clickMenuItem(R.id.menu_item_slide_show);
        // The slideshow has up to 15 seconds to move on from sand.jpg to sea.jpg.
        assertTrue(AppHarness.waitFor(() -> "sea.jpg".equals(title.getText().toString()), 15000));
        screens.app.server.stop();
    }
}
