/*
 * Signs in, opens the launcher screen and waits for a setup page with a Next button. It turns auto
 * upload off, presses Next, and launches the dashboard from the intent the main activity started.
 * The dialog then shown must be the data-usage note, and its neutral button must close it.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: finishing setup opens the dashboard with the data-usage note. */
@RunWith(RobolectricTestRunner.class)
public class DataUsageJobTest {

    @Test
    public void theDashboardAfterSetupShowsTheDataUsageNote() throws Exception {
        AppHarness app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        try {
            SettingsSteps.signIn(app);
            ZumoMainActivity main = app.launch(ZumoMainActivity.class, AppHarness.context().getPackageManager()
                    .getLaunchIntentForPackage(AppHarness.context().getPackageName())).get();
            assertTrue(AppHarness.waitFor(() -> SettingsSteps.withText(main.getWindow().getDecorView(), "Next") != null, 15000));
            main.findViewById(R.id.autouploadSwitch).performClick(); // no auto upload
            SettingsSteps.withText(main.getWindow().getDecorView(), "Next").performClick();
            // The dashboard is launched from the intent setup started, so it runs with exactly the
            // extras setup passed.
            assertTrue(AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));

            app.launch(ZumoDashboardActivity.class, shadowOf(main).getNextStartedActivity());
            AlertDialog note = SettingsSteps.dialog();
            assertEquals("Data usage", shadowOf(note).getTitle().toString());
            assertEquals("Streaming over a mobile network can use a lot of data.", shadowOf(note).getMessage().toString());
            note.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Waits until the note is gone, confirming that the neutral button dismisses it.
            assertTrue(AppHarness.waitFor(() -> !note.isShowing(), 2000));
        } finally {
            app.stop();
        }
    }
}
