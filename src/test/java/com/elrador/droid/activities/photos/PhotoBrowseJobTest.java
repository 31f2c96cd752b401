package com.elrador.droid.activities.photos;

import static com.elrador.droid.activities.BrowseScreens.cachedThumbnail;
import static com.elrador.droid.activities.BrowseScreens.list;
import static com.elrador.droid.activities.BrowseScreens.shownOf;
import static com.elrador.droid.activities.BrowseScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.activities.BrowseScreens;
import com.elrador.droid.interfaces.CategoryInfo;

import java.io.File;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Photos: the album grid with its covers, by events, by name and on the timeline (view-by). */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowseJobTest {
    @Test
    public void albumsByEventsNameAndTimeline() throws Exception {
        File media = BrowseScreens.media();
        taken(new File(media, "Photos/Beach"), "2024-06-01T12:00:00Z");
        taken(new File(media, "Photos/Garden"), "2025-03-01T12:00:00Z");
        BrowseScreens screens = new BrowseScreens(media);
        Activity photos = screens.browse(CategoryInfo.Category.PHOTO);
        View root = photos.getWindow().getDecorView();

        GridView albums = (GridView) list(photos, "Beach");
        assertEquals(Arrays.asList("Garden", "Beach"), shownOf(root, "Beach", "Garden"));
        long cover = ((ZumoPhotoAlbum) albums.getItemAtPosition(0)).getCoverFileId();
        assertTrue(AppHarness.waitFor(() -> cachedThumbnail(cover, 160) != null, 10000));
        tap(albums, "Garden");
        GridView garden = (GridView) screens.follow().findViewById(R.id.medialist);
        assertTrue(AppHarness.waitFor(() -> garden.getCount() == 1, 10000));
        viewBy(photos, 1);
        assertEquals(Arrays.asList("Beach", "Garden"), shownOf(root, "Beach", "Garden"));
        viewBy(photos, 2);
        GridView june = (GridView) list(photos, "June");
        assertEquals(Arrays.asList("March", "1 item", "June", "2 items"),
                shownOf(root, "March", "June", "1 item", "2 items"));

        tap(june, "June");
        GridView album = (GridView) screens.follow().findViewById(R.id.medialist);
        assertTrue(AppHarness.waitFor(() -> album.getCount() == 2, 10000));
        screens.app.server.stop();
    }

    private static void taken(File folder, String time) {
        long ms = Instant.parse(time).toEpochMilli();
        for (File photo : folder.listFiles()) {
            photo.setLastModified(ms);
        }
        folder.setLastModified(ms);
    }

    private static void viewBy(Activity photos, int row) {
        assertNotNull(shadowOf(photos).getOptionsMenu().findItem(R.id.action_menu_view_by));
        shadowOf(photos).clickMenuItem(R.id.action_menu_view_by);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        AppHarness.waitFor(() -> false, 1500);
    }
}
