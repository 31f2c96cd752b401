/*
 * Starts uploading three photos, then turns Wi-Fi off and sends the STATE_CHANGE broadcast. The
 * service must handle WIFI_CHANGE, go idle and post notification 10 asking to connect to Wi-Fi,
 * with C.jpg not uploaded. Turning Wi-Fi back on with the same broadcast must finish all three,
 * empty the queue and remove notification 10.
 */
package com.elrador.droid.autoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiPauseResumeTest {
    @Test
    public void losingWifiPausesTheQueueAndReconnectingFinishesIt() throws Exception {
        AutoUploadRig rig = new AutoUploadRig();
        rig.signIn();
        rig.enable(true);
        rig.start();
        long now = System.currentTimeMillis();
        rig.addPhoto("A.jpg", now);
        rig.addPhoto("B.jpg", now + 1000);
        rig.addPhoto("C.jpg", now + 2000);
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.state().equals("UploadState"), 30000));

        rig.setWifi(false);
        // The broadcast comes after setWifi, so the new Wi-Fi state is already in place when the
        // app reacts.
        rig.ctx.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        assertTrue(AutoUploadRig.pumpUntil(() -> AutoUploadRig.handled.contains("WIFI_CHANGE")
                && rig.state().equals("IdleState") && shadowOf(rig.notifications()).getNotification(10) != null, 30000));
        Notification waiting = shadowOf(rig.notifications()).getNotification(10);
        assertEquals("Connect to Wi-Fi to upload", waiting.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last photo has not been uploaded while Wi-Fi is off.
        assertFalse(rig.uploaded("C.jpg").exists());

        rig.setWifi(true);
        rig.ctx.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.uploaded("A.jpg").exists() && rig.uploaded("B.jpg").exists()
                && rig.uploaded("C.jpg").exists() && rig.queued() == 0 && rig.state().equals("IdleState"), 30000));
        assertNull(shadowOf(rig.notifications()).getNotification(10));
        rig.app.stop();
    }
}
