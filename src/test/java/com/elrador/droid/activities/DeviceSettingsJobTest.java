/*
 * Signs in, waits for 3 songs and opens the settings screen. Its device list must show a row for
 * the computer named after the media folder, with its counts and Online. Clicking that row's
 * switch must bring the synced song count to 0, and clicking it again must bring the count back to
 * 3. The class runs on a screen 1000dp high, set by its Config qualifier.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.services.IZumoService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: the device settings list each computer; switching one off hides its media, on syncs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DeviceSettingsJobTest {

    @Test
    public void switchingAComputerOffHidesItsMediaAndOnSyncsItAgain() throws Exception {
        AppHarness app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        try {
            IZumoService z = SettingsSteps.signIn(app);
            assertTrue(AppHarness.waitFor(() -> songs(z) == 3, 20000));
            ZumoSettingsActivity settings = app.launch(ZumoSettingsActivity.class,
                    new Intent(AppHarness.context(), ZumoSettingsActivity.class)).get();
            ListView devices = SettingsSteps.list(settings, R.id.settings_devices);
            String computer = app.media.getName();
            // The row is found by the computer's name, so the order of rows in the list does not
            // matter.
            assertTrue(AppHarness.waitFor(() -> SettingsSteps.row(devices, computer) != null, 15000));
            List<String> shown = AppHarness.shownTexts(SettingsSteps.row(devices, computer));
            assertTrue(shown.toString(), shown.contains("3 songs, 3 photos, 2 videos"));
            assertTrue(shown.toString(), shown.contains("Online"));

            // The switch is looked up once and reused for both clicks; the row is not looked up
            // again after it is turned off.
            View onOff = SettingsSteps.row(devices, computer).findViewById(R.id.switch_option);
            onOff.performClick();
            assertTrue(AppHarness.waitFor(() -> songs(z) == 0, 15000));
            onOff.performClick();
            assertTrue(AppHarness.waitFor(() -> songs(z) == 3, 20000));
        } finally {
            app.stop();
        }
    }

    /**
     * Returns -1 on any failure, including counts that are still null, so waits keep polling; -1
     * never equals the 0 or 3 being awaited.
     */
    private static long songs(IZumoService z) {
        try {
            return z.getTotalMetadataCounts().getSongCount();
        } catch (Exception e) {
            return -1;
        }
    }
}
