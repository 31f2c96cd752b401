/*
 * Goes from the Videos category into the Videos folder, then Holiday, and taps the entry labelled
 * with the 2:05 duration. It checks that the player's intent carries party.mp4, that its VideoView
 * was given a stream URL on the app's server naming that file's id, and that the action bar shows
 * the file name.
 */
package com.elrador.droid.activities.videos;

import static com.elrador.droid.activities.BrowseScreens.list;
import static com.elrador.droid.activities.BrowseScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.activities.BrowseScreens;
import com.elrador.droid.interfaces.CategoryInfo;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Videos: down the video folders to a video, which plays from the stream the service gives. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {
    @Test
    public void folderVideoPlaysItsStream() throws Exception {
        BrowseScreens screens = new BrowseScreens(BrowseScreens.media());
        tap(list(screens.browse(CategoryInfo.Category.VIDEO), "Videos"), "Videos");
        tap(list(screens.follow(), "Holiday"), "Holiday");
        // The video is tapped by its duration label, 2:05 for party.mp4.
        tap(list(screens.follow(), "2:05"), "2:05");

        Activity player = screens.follow();
        ZumoVideo party = player.getIntent()
                .getParcelableExtra("com.elrador.droid.activities.video.zumo_video");
        assertEquals("party.mp4", party.getFileName());
        VideoView view = player.findViewById(R.id.videoview);
        assertTrue(AppHarness.waitFor(() -> shadowOf(view).getVideoPath() != null, 10000));
        // The path is URL-decoded so that encoded characters in the query compare as plain text.
        String stream = URLDecoder.decode(shadowOf(view).getVideoPath(), StandardCharsets.UTF_8);
        // The trailing ampersand requires the id to be a whole parameter, so an id of 12 won't
        // match file_id=123; the full decoded URL is the failure message.
        assertTrue(stream, stream.contains("http://" + screens.app.server.getHost() + "/api/stream?")
                && stream.contains("file_id=" + party.getFileId() + "&"));
        assertEquals("party.mp4", player.getActionBar().getTitle());
        screens.app.server.stop();
    }
}
