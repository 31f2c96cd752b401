/*
 * Signs in through the service, then drives the general list of ZumoSettingsActivity. Turning auto
 * upload on opens a child page and a server-choice dialog; picking the first server stores it and
 * starts the upload service with a configuration action. Choices on the child page land in default
 * shared preferences and are read back through AUPolicies. The page's action-bar switch turns auto
 * upload off with a terminate action, and smart caching is turned off after a confirmation dialog.
 * startedUploadActions drains Robolectric's started-service queue to check the upload actions.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.autoupload.AUPolicies;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Job: the general settings turn auto upload on and off, with its server, delay and policies. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Prefix of the upload service's intent actions; the checks below append "CONFIGURATION" or
     * "TERMINATE" to it.
     */
    private static final String UPLOAD_ACTION = "com.elrador.droid.service.autoupload.";

    @Test
    public void autoUploadChoicesReachTheUploadPolicies() throws Exception {
        AppHarness app = new AppHarness(AppHarness.sampleMedia(), AppHarness.users());
        try {
            SettingsSteps.signIn(app);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHarness.context());
            // commit writes at once, so the switch click below is sure to turn auto upload on
            // rather than off.
            prefs.edit().putBoolean("auto_upload", false).commit(); // left off during setup
            ZumoSettingsActivity settings = app.launch(ZumoSettingsActivity.class,
                    new Intent(AppHarness.context(), ZumoSettingsActivity.class)).get();
            ListView general = SettingsSteps.list(settings, R.id.settings_general);

            // row looks only at the list's laid-out children, so "Auto upload" must be visible
            // without scrolling; a null row would throw here.
            SettingsSteps.row(general, "Auto upload").findViewById(R.id.pref_switch).performClick();
            // The switch click only records the child page's intent, so the page is launched from
            // it by hand.
            ZumoSettingsChildActivity page = app.launch(ZumoSettingsChildActivity.class,
                    shadowOf(settings).getNextStartedActivity()).get();
            AlertDialog servers = SettingsSteps.dialog();
            assertEquals(app.media.getName(), servers.getListView().getItemAtPosition(0).toString());
            shadowOf(servers).clickOnItem(0);
            // Polled because the preference may be written after the click returns.
            assertTrue(AppHarness.waitFor(() -> prefs.getBoolean("auto_upload", false), 10000));
            assertEquals(StandInServer.SERVER_ID, prefs.getString("auto_upload_location", null));
            // Each startedUploadActions call empties the queue, so it sees only services started
            // since the previous call.
            assertTrue(startedUploadActions().contains(UPLOAD_ACTION + "CONFIGURATION"));

            SettingsSteps.tap(page.getListView(), "Upload after");
            // Item index 1 of the delay dialog is expected to store the delay value "1".
            shadowOf(SettingsSteps.dialog()).clickOnItem(1);
            assertTrue(AppHarness.waitFor(() -> "1".equals(prefs.getString("auto_upload_delay", null)), 2000));
            SettingsSteps.tap(page.getListView(), "Wi-Fi only");
            SettingsSteps.tap(page.getListView(), "Only while charging");
            AUPolicies policies = new AUPolicies(AppHarness.context());
            assertEquals(2, policies.getWifiRestriction());
            assertTrue(policies.isChargingRequired());

            page.getActionBar().getCustomView().findViewById(R.id.swith_button).performClick();
            assertFalse(prefs.getBoolean("auto_upload", true));
            assertTrue(startedUploadActions().contains(UPLOAD_ACTION + "TERMINATE"));

            // The general list from the settings activity is still used here, after the child page
            // has been opened from it.
            SettingsSteps.row(general, "Smart caching").findViewById(R.id.pref_switch).performClick();
            AlertDialog smartCaching = SettingsSteps.dialog();
            assertEquals("Turn off smart caching?", shadowOf(smartCaching).getTitle().toString());
            smartCaching.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for the dialog to close before reading the preference, so that the positive
            // button's work has had time to run.
            assertTrue(AppHarness.waitFor(() -> !smartCaching.isShowing(), 2000));
            assertFalse(prefs.getBoolean("smart_caching", true));
        } finally {
            app.stop();
        }
    }

    /**
     * Pops started-service intents until Robolectric's queue is empty. It keeps the action of each
     * intent whose component class ends with ".UploadService" and returns an empty list when none
     * match.
     */
    private static List<String> startedUploadActions() {
        List<String> actions = new ArrayList<String>();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents without an explicit component are skipped rather than dereferenced.
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith(".UploadService")) {
                actions.add(started.getAction());
            }
        }
        return actions;
    }
}
