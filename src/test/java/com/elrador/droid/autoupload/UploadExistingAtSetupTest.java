package com.elrador.droid.autoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;

import com.elrador.droid.activities.ZumoSettingsChildActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadExistingAtSetupTest {
    @Test
    public void turningAutoUploadOnOffersTheExistingPhotosAndUploadsThem() throws Exception {
        AutoUploadRig rig = new AutoUploadRig();
        rig.signIn();
        rig.addPhoto("OLD_1.jpg", 1000);
        rig.addPhoto("OLD_2.jpg", 2000);
        ZumoSettingsChildActivity settings = rig.app.launch(ZumoSettingsChildActivity.class,
                new Intent("Zumo_Setting_Action_Auto")).get();
        // One-element array so the polling lambda can hand the preference it found back to the
        // test.
        ListPreference[] location = new ListPreference[1];
        assertTrue(AutoUploadRig.pumpUntil(() -> {
            location[0] = (ListPreference) settings.findPreference("auto_upload_location");
            // The wait goes on until the server id is one of the preference's values, not merely
            // until the preference exists.
            return location[0] != null && location[0].findIndexOfValue(StandInServer.SERVER_ID) >= 0;
        }, 30000));

        // Switching auto upload on opens the computer picker; the user picks the desktop server.
        settings.widgetSwitch.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The server id's index among the preference's values serves as both the position and the
        // id of the clicked row.
        int index = location[0].findIndexOfValue(StandInServer.SERVER_ID);
        picker.getListView().performItemClick(null, index, index);
        // The picker posts its own dismissal to a view Robolectric never attaches.
        picker.dismiss();
        // Waits until a newer dialog than the picker is the latest; that dialog is the prompt read
        // below.
        assertTrue(AutoUploadRig.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != picker, 30000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("2 photos"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Both older photos must reach the computer and the queue must drain to zero.
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.uploaded("OLD_1.jpg").exists() && rig.uploaded("OLD_2.jpg").exists()
                && rig.queued() == 0, 30000));
        rig.app.stop();
    }
}
