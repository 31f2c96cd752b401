package com.elrador.droid.activities.files;

import static com.elrador.droid.activities.BrowseScreens.list;
import static com.elrador.droid.activities.BrowseScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.elrador.droid.AppHarness;
import com.elrador.droid.activities.BrowseScreens;
import com.elrador.droid.interfaces.CategoryInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

/** Files: a document tapped in a desktop folder is downloaded and handed to a viewer app. */
@RunWith(RobolectricTestRunner.class)
public class FileOpenJobTest {
    @Test
    public void documentOpensInViewer() throws Exception {
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        apps.addActivityIfNotPresent(viewer);
        // The filter matches exactly the intent the assertions expect: ACTION_VIEW, the DEFAULT
        // category, the file scheme and any text type, so that intent resolves to the registered
        // viewer.
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addCategory(Intent.CATEGORY_DEFAULT);
        views.addDataScheme("file");
        views.addDataType("text/*");
        apps.addIntentFilterForActivity(viewer, views);
        BrowseScreens screens = new BrowseScreens(BrowseScreens.media());
        Activity files = screens.browse(CategoryInfo.Category.FILE, StandInServer.SERVER_ID);
        tap(list(files, "Documents"), "Documents");
        Activity documents = screens.follow();
        // The assertion message ties options item id 2 to upload, so a null item means the folder
        // screen offers no upload while uploads are off.
        assertNull("no upload while uploads are off", shadowOf(documents).getOptionsMenu().findItem(2));

        tap(list(documents, "notes.txt"), "notes.txt");
        ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());
        // The download finishes in the background, so the test polls up to 10 s; peek leaves the
        // intent queued for getNextStartedActivity to take.
        assertTrue(AppHarness.waitFor(() -> started.peekNextStartedActivity() != null, 10000));
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The intent carries a file URI, so its path is a local file the test can read back and
        // compare with the one-line content expected for notes.txt.
        File downloaded = new File(view.getData().getPath());
        byte[] content = Files.readAllBytes(downloaded.toPath());
        assertEquals("Shopping list\n", new String(content, StandardCharsets.UTF_8));
        // Stops the server reached through the harness once the test is done with it.
        screens.app.server.stop();
    }
}
