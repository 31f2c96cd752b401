/*
 * Runs the Photos album grid against a media folder whose Beach and Garden albums are set to
 * different dates. It checks their first order, the cover thumbnail being cached, opening an
 * album, and the view-by dialog's second and third rows (by name, then timeline). It then opens a
 * month, and finally checks that a deleted photo reaches the album after the server pushes a
 * metadata update. All steps share one activity, so their order matters: the later picks start
 * from whatever view the previous step left. taken sets file times, and viewBy picks a dialog row
 * and then pauses.
 */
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
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Photos: the album grid with its covers, by events, by name and on the timeline (view-by). */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowseJobTest {
    @Test
    public void albumsByEventsNameAndTimeline() throws Exception {
        File media = BrowseScreens.media();
        // Beach is dated June 2024 and Garden March 2025; these dates decide the first order and
        // the month tiles on the timeline.
        taken(new File(media, "Photos/Beach"), "2024-06-01T12:00:00Z");
        taken(new File(media, "Photos/Garden"), "2025-03-01T12:00:00Z");
        BrowseScreens screens = new BrowseScreens(media);
        Activity photos = screens.browse(CategoryInfo.Category.PHOTO);
        View root = photos.getWindow().getDecorView();

        GridView albums = (GridView) list(photos, "Beach");
        // In the first view, Garden, with the later date, is expected before Beach.
        assertEquals(Arrays.asList("Garden", "Beach"), shownOf(root, "Beach", "Garden"));
        long cover = ((ZumoPhotoAlbum) albums.getItemAtPosition(0)).getCoverFileId();
        // Waits until the first album's cover file is in the thumbnail cache at size 160.
        assertTrue(AppHarness.waitFor(() -> cachedThumbnail(cover, 160) != null, 10000));
        tap(albums, "Garden");
        GridView garden = (GridView) screens.follow().findViewById(R.id.medialist);
        assertTrue(AppHarness.waitFor(() -> garden.getCount() == 1, 10000));
        // Row 1 lists by name, so Beach now comes before Garden.
        viewBy(photos, 1);
        assertEquals(Arrays.asList("Beach", "Garden"), shownOf(root, "Beach", "Garden"));
        viewBy(photos, 2);
        // Row 2 is the timeline: March 2025 holds Garden's single photo and June 2024 holds
        // Beach's two.
        GridView june = (GridView) list(photos, "June");
        assertEquals(Arrays.asList("March", "1 item", "June", "2 items"),
                shownOf(root, "March", "June", "1 item", "2 items"));

        tap(june, "June");
        GridView album = (GridView) screens.follow().findViewById(R.id.medialist);
        assertTrue(AppHarness.waitFor(() -> album.getCount() == 2, 10000));

        // A photo deleted on the computer: after the desktop's push, Beach shows and opens with one.
        shadowOf(photos).clickMenuItem(R.id.view_by_menu_item); // the timeline's own View by
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap((GridView) list(photos, "Beach"), "Beach");
        GridView beach = (GridView) screens.follow().findViewById(R.id.medialist);
        // Before the deletion Beach holds two photos.
        assertTrue(AppHarness.waitFor(() -> beach.getCount() == 2, 10000));
        assertTrue(new File(media, "Photos/Beach/sand.jpg").delete());
        // Each try sends a Photo metadata_updates push and picks the by-name view again, until no
        // "2 items" label remains, meaning Beach's count has dropped to one.
        assertTrue(AppHarness.waitFor(() -> {
            screens.app.server.push(Map.of("command", "metadata_updates", "server_id", StandInServer.SERVER_ID,
                    "categories", Arrays.asList("Photo")));
            viewBy(photos, 1); // picked again, the list shows the albums as they are now
            return shownOf(root, "2 items").isEmpty();
        }, 20000));
        // The album grid may still hold the old contents, so Beach is reopened up to ten times,
        // waiting 1.5 seconds each time, until it shows one photo.
        boolean shrunk = false;
        for (int i = 0; i < 10 && !shrunk; i++) {
            tap((GridView) list(photos, "Beach"), "Beach"); // opening the changed album syncs it
            GridView now = (GridView) screens.follow().findViewById(R.id.medialist);
            shrunk = AppHarness.waitFor(() -> now.getCount() == 1, 1500);
        }
        assertTrue(shrunk);
        screens.app.server.stop();
    }

    /**
     * Sets every file in the folder, and the folder itself, to the given ISO-8601 instant; the
     * folder must exist.
     */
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
        // A condition that never holds makes waitFor use its full 1.5 seconds, which gives the
        // reloaded list time to settle before the caller reads it.
        AppHarness.waitFor(() -> false, 1500);
    }
}
