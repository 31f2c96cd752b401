/*
 * Signs in, waits for 3 songs, reports the battery as unplugged, and queues one song's download,
 * which waits under the initial Wi-Fi only setting. On the Downloads settings page it taps Only
 * while charging and Wi-Fi only. It then checks that no MP3 reaches the public Downloads folder
 * while unplugged, and that exactly one arrives once AC power is reported. Last, it picks the
 * second entry of the Save downloads to dialog and expects the alternate-storage setting to turn
 * on.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.ListView;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.configuration.UserSettings;
import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.services.IZumoService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the download settings (Wi-Fi only, while charging, location) decide when the transfer
 * queue downloads and where to. The phone is on mobile data, as Robolectric's network is.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadSettingsJobTest {

    @Test
    public void downloadChoicesDecideWhenTheQueueDownloads() throws Exception {
        AppHarness app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        try {
            IZumoService z = SettingsSteps.signIn(app);
            assertTrue(AppHarness.waitFor(() -> SettingsSteps.call(
                    () -> z.getSongCount(null, null, null, ViewFilter.getUnfilteredViewFilter()) == 3), 20000));
            // Sent before the download is queued, so the battery state reads unplugged from the
            // first check.
            plugged(0);
            ZumoSong song = z.getSongs(null, null, null, ViewFilter.getUnfilteredViewFilter(), 1, 0).get(0);
            z.downloadSong(null, song, null); // waits: downloads are on Wi-Fi only at first

            ZumoSettingsActivity settings = app.launch(ZumoSettingsActivity.class,
                    new Intent(AppHarness.context(), ZumoSettingsActivity.class)).get();
            SettingsSteps.tap(SettingsSteps.list(settings, R.id.settings_general), "Downloads");
            ListView page = app.launch(ZumoSettingsChildActivity.class,
                    shadowOf(settings).getNextStartedActivity()).get().getListView();
            SettingsSteps.tap(page, "Only while charging");
            SettingsSteps.tap(page, "Wi-Fi only");
            // No download may start within 1500 ms, even with Wi-Fi only lifted, because the
            // charging condition now holds it back.
            assertFalse(AppHarness.waitFor(() -> downloads() > 0, 1500)); // not charging
            plugged(BatteryManager.BATTERY_PLUGGED_AC);
            // Exactly one file, the queued song; a second file would mean it was downloaded twice.
            assertTrue(AppHarness.waitFor(() -> downloads() == 1, 15000));

            SettingsSteps.tap(page, "Save downloads to");
            shadowOf(SettingsSteps.dialog()).clickOnItem(1); // SD card
            assertTrue(AppHarness.waitFor(() -> UserSettings.getShouldUseAltStorageForDownload(), 2000));
        } finally {
            app.stop();
        }
    }

    /**
     * A sticky broadcast stays available, so receivers registered later, and a registerReceiver
     * call with a null receiver, still read this plug state; 0 means unplugged.
     */
    private static void plugged(int plugged) {
        AppHarness.context().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /**
     * Counts .mp3 files at any depth under the public Downloads folder; if the folder does not
     * exist yet, walk throws and the count is 0.
     */
    private static long downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.filter(p -> p.toString().endsWith(".mp3")).count();
        } catch (IOException e) {
            return 0;
        }
    }
}
