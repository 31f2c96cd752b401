/*
 * Builds a TransferFixture device over the sample media plus a 300000-byte file and a small text
 * file, and queues three downloads. Two latches hold the first download inside its progress
 * callback, so the other two stay queued. The progress notification's content intent opens
 * TransferListActivity, launched from the recorded intent. The test cancels one download, releases
 * the held one so the rest finish or fail, and retries the failed one after restoring its file. It
 * then removes a finished row and clears the completed group, expecting an empty list with no
 * groups left.
 */
package com.elrador.droid.activities;

import static com.elrador.sync.TransferFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceDownloadProgressCallback;
import com.elrador.sync.TransferFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the transfer list, opened from the progress notification, shows queued, running and
 * finished downloads with their progress; cancel, retry, remove one and clear all completed.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferListJobTest {
    /**
     * Counted down by the first progress report, which tells the test that the big download is in
     * flight.
     */
    private final CountDownLatch running = new CountDownLatch(1);
    /**
     * Counted down by the test to let the held download go on.
     */
    private final CountDownLatch proceed = new CountDownLatch(1);

    @Test
    public void transferListShowsAndManagesTheQueue() throws Exception {
        File media = AppHarness.sampleMedia();
        // 300000 bytes show as the "300 KB" total matched below.
        Files.write(new File(media, "Documents/big.bin").toPath(), new byte[300000]);
        File gone = new File(media, "Documents/gone.txt");
        Files.write(gone.toPath(), "back again".getBytes("UTF-8"));
        TransferFixture device = new TransferFixture(media);
        IZumoService service = device.service;
        ZumoFile documents = device.file("Documents");

        // The first download holds in its first progress report until the test lets it go on.
        service.downloadFileWithProgress(null, device.file(documents, "big.bin"), true, gate());
        // These two get no callback, so only big.bin's progress reports reach the latches.
        service.downloadFile(null, device.file(documents, "notes.txt"), true, null);
        service.downloadFile(null, device.file(documents, "gone.txt"), true, null);
        // gone.txt is deleted only once big.bin is held, so its download is still queued and fails
        // when it is reached.
        assertTrue(running.await(10, TimeUnit.SECONDS));
        assertTrue(gone.delete());

        NotificationManager nm = (NotificationManager) AppHarness.context()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification is expected for the whole queue.
        assertEquals(1, shown.size());
        // Sending the PendingIntent makes Robolectric record the activity it starts.
        shown.get(0).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransferListActivity.class.getName(), opened.getComponent().getClassName());
        Activity list = device.app.launch(TransferListActivity.class, opened).get();
        assertTrue(waitShown(list, "Current", "big.bin", "notes.txt", "gone.txt"));
        // The running download shows how far it got, e.g. "40.96 KB of 300 KB".
        assertTrue(shown(list).stream().anyMatch(t -> t.matches("[1-9][0-9.]* KB of 300 KB")));

        // Tapping the action of a queued row cancels it and moves it to the finished group with a
        // "Cancelled" status.
        action(list, "notes.txt");
        assertTrue(waitShown(list, "Done", "notes.txt"));
        assertTrue(AppHarness.shownTexts(row(list, "notes.txt")).stream().anyMatch(t -> t.startsWith("Cancelled")));
        // Releases the held progress report so that big.bin and then gone.txt can run.
        proceed.countDown();
        // gone.txt fails because its file was deleted while queued; big.bin completes and lands in
        // downloads.
        assertTrue(waitShown(list, "Failed", "gone.txt", "Done", "big.bin"));
        assertNotNull(device.landed(TransferFixture.downloads(), "Documents/big.bin"));

        // The file is restored before the retry, so the failed row's action can succeed this time.
        Files.write(gone.toPath(), "back again".getBytes("UTF-8"));
        action(list, "gone.txt");
        assertTrue(device.waitDownloaded("Documents/gone.txt"));

        // On a finished row the action removes it from the list.
        action(list, "big.bin");
        assertTrue(AppHarness.waitFor(() -> !shown(list).contains("big.bin"), 5000));
        // The side label on the finished group's header clears all completed rows.
        row(list, "Done").findViewById(R.id.expand_list_item_sideLabel).performClick();
        assertTrue(waitShown(list, list.getString(R.string.empty_list)));
        // Once the list is empty, no group of the finished transfers stays behind.
        assertEquals(0, ((TransferListActivity) list).getExpandableListView().getExpandableListAdapter().getGroupCount());
        device.stop();
    }

    /**
     * The callback blocks the download thread in onDownloadProgress until proceed is counted down.
     * After that, every later report returns at once.
     */
    private IZumoServiceDownloadProgressCallback gate() {
        return new IZumoServiceDownloadProgressCallback.Stub() {
            public void onDownloadWillBegin(String serverId, long fileId) {
            }

            public void onDownloadProgress(String serverId, long fileId, long done, long total) {
                running.countDown();
                try {
                    // The return value is ignored, so after 20 seconds the download goes on even
                    // if the test never released it.
                    proceed.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the caller's thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }

            public void onDownloadDidFinish(String serverId, long fileId, android.net.Uri uri) {
            }

            public void onDownloadWasCancelled(String serverId, long fileId) {
            }
        };
    }

    /** Taps the action button of the row showing the text. */
    private static void action(Activity list, String text) {
        row(list, text).findViewById(R.id.image_action_icon).performClick();
    }

    /**
     * Expands every group first so that child rows are laid out, then collects the texts shown in
     * the whole window.
     */
    private static List<String> shown(Activity list) {
        ExpandableListView groups = ((TransferListActivity) list).getExpandableListView();
        for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
            groups.expandGroup(i);
        }
        return AppHarness.shownTexts(list.getWindow().getDecorView());
    }

    /**
     * True once every text is shown at the same time within 10 seconds; the texts may come from
     * different rows or group headers.
     */
    private static boolean waitShown(Activity list, String... texts) {
        return AppHarness.waitFor(() -> shown(list).containsAll(Arrays.asList(texts)), 10000);
    }
}
