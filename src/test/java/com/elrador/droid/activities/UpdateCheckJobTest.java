/*
 * Makes the harness server report a required update, signs in through the service and waits until
 * the service's update info says required. With an app store resolvable, the dashboard is launched
 * and must show an "Update available" dialog with no negative button. Its neutral button finishes
 * the dashboard and starts a VIEW intent whose data is the update URL.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.elrador.droid.AppHarness;
import com.elrador.droid.services.IZumoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: an update the central service requires, checked at startup, is offered on the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobTest {
    private static final String UPDATE_URL = "https://store.example/elrador";

    @Test
    public void aRequiredUpdateSendsTheUserToTheStore() throws Exception {
        AppHarness app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        try {
            // Set before signing in, since the wait below expects the service to report the update
            // after sign-in.
            app.server.setUpdateInfo("required", UPDATE_URL, "9.0", 90);
            IZumoService z = SettingsSteps.signIn(app);
            assertTrue(AppHarness.waitFor(() -> SettingsSteps.call(() -> z.getClientUpdateInfo().updateRequired()), 15000));
            // Registers an activity for the store details intent, so that the dashboard finds a
            // store to offer the update through.
            SettingsSteps.installStore();
            ZumoDashboardActivity dashboard = app.launch(ZumoDashboardActivity.class,
                    new Intent(AppHarness.context(), ZumoDashboardActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).get();

            AlertDialog update = SettingsSteps.dialog();
            assertEquals("Update available", shadowOf(update).getTitle().toString());
            // The hidden negative button means the dialog offers no way to decline the update.
            assertEquals(View.GONE, update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            update.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Polled because the neutral button's handler may finish the dashboard after the click
            // returns.
            assertTrue(AppHarness.waitFor(dashboard::isFinishing, 2000));
            Intent store = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(UPDATE_URL, store.getDataString());
        } finally {
            app.stop();
        }
    }
}
