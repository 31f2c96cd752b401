/*
 * Signs a user in through the service and waits until the synced counts reach 3 songs, 3 photos
 * and 2 videos, then launches the main screen, which must start ZumoDashboardActivity. The
 * dashboard list must show the three categories with their counts, then a server row named after
 * the media folder and marked Online. Clicking the Photos row must start ZumoMainNavActivity on
 * PHOTO. Clicking the server row must open FILE with the server's id.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.elrador.api.parcelable.MetadataCounts;
import com.elrador.droid.AppHarness;
import com.elrador.droid.interfaces.CategoryInfo.Category;
import com.elrador.droid.views.SettingPreference;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest {
    @Test
    public void dashboardShowsTheDesktopCountsAndServerAndOpensACategory() throws Exception {
        MainScreens s = new MainScreens(AppHarness.users());
        s.signInThroughService();
        assertTrue(AppHarness.waitFor(() -> { try { MetadataCounts c = s.service.getTotalMetadataCounts();
            return c != null && c.getSongCount() == 3 && c.getPhotoCount() == 3 && c.getVideoCount() == 2; } catch (Exception e) { return false; } }, 20000));
        // Without this preference the launcher shows auto-upload setup first, as DataUsageJobTest
        // steps through; with it, the launcher is expected to start the dashboard directly.
        SettingPreference.setBoolPreference(AppHarness.context(), "REMEMBER_AUTO_UPLOAD_SETUP", true);

        s.launch();
        assertTrue(AppHarness.waitFor(() -> MainScreens.peekStarted(s.main) != null, 10000));
        Intent started = MainScreens.nextStarted(s.main);
        assertEquals(ZumoDashboardActivity.class.getName(), started.getComponent().getClassName());
        ZumoDashboardActivity dashboard = Robolectric.buildActivity(ZumoDashboardActivity.class, started).setup().get();
        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        List<String> rows = Arrays.asList("Music", "3 songs", "Photos", "3 photos", "Videos", "2 videos",
                s.app.media.getName(), "Online");
        // Waits first and asserts afterwards, so a timeout fails by showing the texts that were
        // actually there.
        AppHarness.waitFor(() -> rows.equals(AppHarness.shownTexts(list)), 20000);
        assertEquals(rows, AppHarness.shownTexts(list));

        // Positions count rows, not texts: Music is 0, Photos 1, Videos 2 and the server 3.
        Intent photos = openRow(dashboard, list, 1);
        assertEquals(ZumoMainNavActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(Category.PHOTO, photos.getSerializableExtra("com.elrador.droid.activities.ZumoTabActivity.GoHome"));
        Intent server = openRow(dashboard, list, 3);
        assertEquals(Category.FILE, server.getSerializableExtra("com.elrador.droid.activities.ZumoTabActivity.GoHome"));
        assertEquals(StandInServer.SERVER_ID, server.getStringExtra("com.elrador.constants.ZDConstants.serverId"));
        s.app.stop();
    }

    private static Intent openRow(ZumoDashboardActivity dashboard, ListView list, int position) {
        // The click only records a started intent; nextStarted returns it without launching the
        // activity.
        list.performItemClick(list.getChildAt(position), position, position);
        return MainScreens.nextStarted(dashboard);
    }
}
