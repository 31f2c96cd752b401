/*
 * Adds 200,000-byte and 100,000-byte documents to the sample media, downloads notes.txt as a user
 * download, and views old.txt and then new.txt so that both are cached outside the downloads
 * folder. It lowers the cache limit, fires the clean-cache broadcast and delivers the service
 * start it causes, then expects old.txt to be evicted while new.txt and notes remain. Finally it
 * deletes the downloaded notes, runs a cache validation task, and expects the file to lose its
 * user-download mark and to offer "Download" again.
 */
package com.elrador.sync.files;

import static com.elrador.sync.TransferFixture.contextMenu;
import static com.elrador.sync.TransferFixture.row;
import static com.elrador.sync.TransferFixture.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.AppHarness;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.CleanCacheAlarmReceiver;
import com.elrador.droid.services.ZumoService;
import com.elrador.sync.TransferFixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: files fetched for viewing are kept in the cache; the clean-cache alarm evicts the oldest
 * ones that are not user downloads until the cache is within its limit; the cache check drops the
 * download of a file that was removed from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobTest {
    @Test
    public void viewedFilesAreCachedAndTheAlarmEvictsTheOldest() throws Exception {
        File media = AppHarness.sampleMedia();
        // Together the two files make 300,000 bytes, which is above the 150,000 limit set later.
        Files.write(new File(media, "Documents/old.txt").toPath(), new byte[200000]);
        Files.write(new File(media, "Documents/new.txt").toPath(), new byte[100000]);
        TransferFixture device = new TransferFixture(media);
        installViewer();
        device.service.downloadFile(null, device.file("Documents/notes.txt"), true, null);
        assertTrue(device.waitDownloaded("Documents/notes.txt"));

        Activity documents = device.openFolder(device.browse(CategoryInfo.Category.FILE, null), "Documents");
        File old = view(device, documents, "old.txt");
        File recent = view(device, documents, "new.txt");
        // The viewed copy must lie outside the downloads folder, so it counts as cache rather than
        // a user download.
        assertFalse(old.getPath().startsWith(TransferFixture.downloads().getPath()));

        // 300,000 cached bytes against a 150,000 limit: evicting old.txt, the older file at
        // 200,000 bytes, leaves 100,000, which fits, so new.txt stays.
        device.service.setFileCacheLimit(150000);
        // Cleared so the next started service found is the one the alarm's receiver requests.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // What the hourly alarm fires (the service sets it only with smart caching, off in this build).
        PendingIntent.getBroadcast(AppHarness.context(), 0,
                new Intent(AppHarness.context(), CleanCacheAlarmReceiver.class), 0).send();
        Intent[] clean = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (clean[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null, 5000));
        assertEquals(ZumoService.class.getName(), clean[0].getComponent().getClassName());
        // Robolectric only records started services, so the test delivers the recorded intent to
        // the running service itself.
        device.app.service.get().onStartCommand(clean[0], 0, 2);
        assertTrue(AppHarness.waitFor(() -> !old.exists(), 5000));
        // The user download must also survive, because eviction passes over user downloads.
        assertTrue(recent.exists());
        File notes = device.landed(TransferFixture.downloads(), "Documents/notes.txt");
        assertNotNull(notes);

        assertTrue(notes.delete());
        ZumoFile listed = device.file("Documents/notes.txt");
        new ValidateCacheSyncTask().enqueue();
        // Polls the service's record of the file until it is no longer marked as a user download.
        assertTrue(AppHarness.waitFor(() -> TransferFixture.call(() -> !device.service
                .getFileById(listed.getServerId(), listed.getFileId()).isUserDownload()), 5000));
        documents = device.openFolder(device.browse(CategoryInfo.Category.FILE, null), "Documents");
        assertTrue(contextMenu(row(documents, "notes.txt")).contains("Download"));
        device.stop();
    }

    /** Taps a document; returns the cached file the app hands to the viewer. */
    private static File view(TransferFixture device, Activity folder, String name) throws Exception {
        tap(row(folder, name));
        Intent[] viewed = new Intent[1];
        // Tapping a document should start an ACTION_VIEW whose data path is the cached copy.
        assertTrue(AppHarness.waitFor(() -> (viewed[0] = shadowOf(folder).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, viewed[0].getAction());
        File cached = new File(viewed[0].getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(device.app.media, "Documents/" + name).toPath()),
                Files.readAllBytes(cached.toPath()));
        return cached;
    }

    /** A viewer app on the device for any file. */
    private static void installViewer() {
        // Registers an activity that accepts ACTION_VIEW with the DEFAULT category, the file
        // scheme and any MIME type, so the app's view intent resolves to it.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(AppHarness.context().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(AppHarness.context().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
