/*
 * Signs in through the service and marks auto-upload setup as remembered, then lets
 * ZumoMainActivity hand off to the dashboard, which is launched from the recorded intent. Menu
 * item 3 on the dashboard opens settings, and the dashboard is paused and stopped so that settings
 * is in front. Tapping "Sign out" and confirming must end authentication and remove the remembered
 * flag. It must also start ZumoMainActivity again, which is read from the application's
 * started-activity queue.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.services.IZumoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job: Settings → Sign out signs the user out and returns to the start screen. */
@RunWith(RobolectricTestRunner.class)
public class SignOutFromSettingsJobTest {

    @Test
    public void signOutFromSettingsReturnsToTheStart() throws Exception {
        AppHarness app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        try {
            IZumoService z = SettingsSteps.signIn(app);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHarness.context());
            // Seeded so that its removal after signing out can be seen at the end.
            prefs.edit().putBoolean("REMEMBER_AUTO_UPLOAD_SETUP", true).commit(); // set up earlier
            ZumoMainActivity main = app.launch(ZumoMainActivity.class, AppHarness.context().getPackageManager()
                    .getLaunchIntentForPackage(AppHarness.context().getPackageName())).get();
            // With the user signed in and setup remembered, the main screen is expected to start
            // another activity within 15 seconds.
            assertTrue(AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 15000));
            ActivityController<ZumoDashboardActivity> dashboard = app.launch(ZumoDashboardActivity.class,
                    shadowOf(main).getNextStartedActivity());
            // Menu item 3 is expected to be the one that opens settings; its intent is taken on
            // the next line.
            shadowOf(dashboard.get()).clickMenuItem(3);
            Intent openSettings = shadowOf(dashboard.get()).getNextStartedActivity();
            dashboard.pause().stop(); // now behind the settings screen
            ZumoSettingsActivity settings = app.launch(ZumoSettingsActivity.class, openSettings).get();

            SettingsSteps.tap(SettingsSteps.list(settings, R.id.settings_general), "Sign out");
            AlertDialog confirm = SettingsSteps.dialog();
            // Exact match, so any change to the confirmation wording fails this check.
            assertEquals("Sign out? Cached songs, artwork, thumbnails and temporary uploads are removed from this phone; your downloads stay.", shadowOf(confirm).getMessage().toString());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // call turns an exception into false, and the negation turns that into true, so a
            // failing service call also counts as signed out.
            assertTrue(AppHarness.waitFor(() -> !SettingsSteps.call(() -> z.isAuthenticated()), 10000));
            assertTrue(AppHarness.waitFor(() -> !prefs.contains("REMEMBER_AUTO_UPLOAD_SETUP"), 5000));
            // Taken from the application's queue rather than the settings activity's.
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ZumoMainActivity.class.getName(), start.getComponent().getClassName());
        } finally {
            app.stop();
        }
    }
}
