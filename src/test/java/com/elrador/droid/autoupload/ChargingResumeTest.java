/*
 * With uploads allowed only while charging, signs in, enables auto upload to the desktop server
 * and adds a camera photo. It checks that the photo waits in the queue while the machine is in
 * IdleState, with a "Plug in the phone to upload" notification. After the phone is plugged in and
 * ACTION_POWER_CONNECTED is broadcast, the file must reach the server's auto-upload folder, the
 * queue must empty and the notification must be removed.
 */
package com.elrador.droid.autoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChargingResumeTest {
    @Test
    public void withChargingRequiredThePhotoWaitsUntilThePhoneIsPluggedIn() throws Exception {
        AutoUploadRig rig = new AutoUploadRig();
        // Set before sign-in and start, so the rig's unplugged battery holds the photo back from
        // the first pass.
        PreferenceManager.getDefaultSharedPreferences(rig.ctx).edit().putBoolean("upload_while_charging", true).commit();
        rig.signIn();
        rig.enable(true);
        rig.start();
        rig.addPhoto("IMG_0004.jpg", System.currentTimeMillis());

        // Intents are run until the machine is idle and notification 10 has been posted.
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.state().equals("IdleState")
                && shadowOf(rig.notifications()).getNotification(10) != null, 30000));
        Notification waiting = shadowOf(rig.notifications()).getNotification(10);
        assertEquals("Plug in the phone to upload", waiting.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, rig.queued());

        // The sticky battery state is updated before the broadcast, so the charging check sees the
        // phone plugged in when the event is handled.
        rig.setCharging(true);
        rig.ctx.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.uploaded("IMG_0004.jpg").exists() && rig.queued() == 0
                && rig.state().equals("IdleState"), 30000));
        // Once the upload is done, the waiting notification is cancelled.
        assertNull(shadowOf(rig.notifications()).getNotification(10));
        rig.app.stop();
    }
}
