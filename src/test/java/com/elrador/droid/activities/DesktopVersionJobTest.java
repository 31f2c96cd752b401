/*
 * Makes the server report desktop API version 1.1, signs in and waits until the service's update
 * info says there is no update. With the store installed, the dashboard must show a dialog that
 * names the media folder's computer as needing a newer desktop server. None of the dialogs shown
 * may have a title mentioning an update.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.droid.AppHarness;
import com.elrador.droid.services.IZumoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: the dashboard names the computers whose desktop server is older than the app needs; with
 * no update announced it offers none.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopVersionJobTest {

    @Test
    public void anOldDesktopServerIsNamedAndNoUpdateIsOffered() throws Exception {
        AppHarness app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        try {
            // Set before sign-in, so the app sees the old version from its first contact.
            app.server.setDesktopApiVersion("1.1");
            IZumoService z = SettingsSteps.signIn(app);
            // Waiting for NONE ensures the update info has arrived; otherwise a missing update
            // dialog would prove nothing.
            assertTrue(AppHarness.waitFor(() -> SettingsSteps.call(
                    () -> z.getClientUpdateInfo().getUpdateType() == UpdateInfo.UpdateType.NONE), 15000));
            SettingsSteps.installStore();
            app.launch(ZumoDashboardActivity.class, new Intent(AppHarness.context(), ZumoDashboardActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

            String message = shadowOf(SettingsSteps.dialog()).getMessage().toString();
            assertTrue(message, message.contains("need a newer desktop server"));
            assertTrue(message, message.contains(app.media.getName()));
            // Checks every dialog shown so far, the version note included, casting each to
            // AlertDialog.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(String.valueOf(shadowOf((AlertDialog) shown).getTitle()).contains("Update"));
            }
        } finally {
            app.stop();
        }
    }
}
