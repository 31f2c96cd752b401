/*
 * Checks that picture files on the phone itself appear under the Photos tab "This phone" as one
 * album per folder with its item count, and that tapping an album opens a grid of its photos. The
 * files are created in a temporary directory and registered with the device store, and then the
 * screens are driven by tapping and reading shown texts.
 */
package com.elrador.droid.activities.photos;

import static com.elrador.droid.activities.BrowseScreens.list;
import static com.elrador.droid.activities.BrowseScreens.shownOf;
import static com.elrador.droid.activities.BrowseScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.activities.BrowseScreens;
import com.elrador.droid.activities.music.DeviceMusicStore;
import com.elrador.droid.activities.music.MusicScreens;
import com.elrador.droid.interfaces.CategoryInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photos → This phone: the phone's own picture folders as albums, each opening from its tile. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlbumJobTest {
    @Test
    public void phoneAlbumOpensFromTheFirstTile() throws Exception {
        BrowseScreens screens = new BrowseScreens(BrowseScreens.media());
        DeviceMusicStore store = DeviceMusicStore.install();
        File phone = Files.createTempDirectory("phone").toFile();
        // Three empty files in two folders: Camera gets two and Screenshots gets one, which gives
        // the expected "2 items" and "1 item" labels.
        for (String path : new String[] {"DCIM/Camera/one.jpg", "DCIM/Camera/two.jpg", "Pictures/Screenshots/shot.png"}) {
            File photo = new File(phone, path);
            // The parent folders must exist before createNewFile, which otherwise throws
            // IOException.
            photo.getParentFile().mkdirs();
            photo.createNewFile();
            // Each photo is registered with the file's own modification time as its timestamp.
            store.addPhoto(photo, photo.lastModified());
        }
        Activity photos = screens.browse(CategoryInfo.Category.PHOTO);
        MusicScreens.tab(photos, "This phone");
        GridView albums = (GridView) list(photos, "Screenshots");
        // Camera is expected before Screenshots, and each album's count follows its name.
        assertEquals(Arrays.asList("Camera", "2 items", "Screenshots", "1 item"),
                shownOf(albums, "Camera", "Screenshots", "1 item", "2 items"));

        tap(albums, "Camera");
        GridView camera = (GridView) screens.follow().findViewById(R.id.medialist);
        // The album fills in asynchronously, so this polls for up to 10 seconds until both Camera
        // photos are in the grid.
        assertTrue(AppHarness.waitFor(() -> camera.getCount() == 2, 10000));
        // Not reached when an assertion above fails.
        screens.app.server.stop();
    }
}
