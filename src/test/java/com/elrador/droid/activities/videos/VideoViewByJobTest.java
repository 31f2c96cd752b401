/*
 * Sets both sample videos to the same August 2025 time. It then uses the video view-by dialog to
 * list every video by name with its duration, and to switch to the timeline, where the August tile
 * opens a grid holding both videos. viewBy checks that the menu item exists before clicking it,
 * then picks a dialog row.
 */
package com.elrador.droid.activities.videos;

import static com.elrador.droid.activities.BrowseScreens.list;
import static com.elrador.droid.activities.BrowseScreens.shownOf;
import static com.elrador.droid.activities.BrowseScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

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

/** Videos: all videos by name, then the timeline and its month of videos (view-by dialog). */
@RunWith(RobolectricTestRunner.class)
public class VideoViewByJobTest {
    @Test
    public void allVideosAndTimeline() throws Exception {
        File media = BrowseScreens.media();
        // A shared date puts both videos into a single month tile on the timeline.
        long august = Instant.parse("2025-08-01T12:00:00Z").toEpochMilli();
        new File(media, "Videos/trip.mp4").setLastModified(august);
        new File(media, "Videos/Holiday/party.mp4").setLastModified(august);
        BrowseScreens screens = new BrowseScreens(media);
        Activity videos = screens.browse(CategoryInfo.Category.VIDEO);
        list(videos, "Videos");

        viewBy(videos, 1);
        list(videos, "trip.mp4");
        // By name, party.mp4 (2:05) comes before trip.mp4 (1:05), each followed by its duration.
        assertEquals(Arrays.asList("party.mp4", "2:05", "trip.mp4", "1:05"),
                shownOf(videos.getWindow().getDecorView(), "party.mp4", "trip.mp4", "2:05", "1:05"));

        viewBy(videos, 2);
        tap(list(videos, "August"), "August");
        GridView month = (GridView) screens.follow().findViewById(R.id.medialist);
        // The August grid must hold both videos.
        assertTrue(AppHarness.waitFor(() -> month.getCount() == 2, 10000));
        screens.app.server.stop();
    }

    /**
     * Unlike the photo test's viewBy, no pause follows the pick; the caller's next step reads the
     * screen.
     */
    private static void viewBy(Activity videos, int row) {
        assertNotNull(shadowOf(videos).getOptionsMenu().findItem(R.id.video_view_by));
        shadowOf(videos).clickMenuItem(R.id.video_view_by);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    }
}
