/*
 * Turns auto upload on through enable(false), adds a photo and expects the service to settle in
 * IdleState with the photo still queued and not uploaded. Notification 10 must be titled "More
 * than one computer", and its tap must carry the auto upload settings action.
 */
package com.elrador.droid.autoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostNotChosenTest {
    @Test
    public void withNoComputerChosenThePhotoWaitsAndTheUserIsAskedToChooseOne() throws Exception {
        AutoUploadRig rig = new AutoUploadRig();
        rig.signIn();
        rig.enable(false);
        rig.start();
        rig.addPhoto("IMG_0003.jpg", System.currentTimeMillis());

        // Polls for up to 30000 ms until the notification and the idle state hold in the same
        // check.
        assertTrue(AutoUploadRig.pumpUntil(() -> shadowOf(rig.notifications()).getNotification(10) != null
                && rig.state().equals("IdleState"), 30000));
        Notification n = shadowOf(rig.notifications()).getNotification(10);
        assertEquals("More than one computer", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Zumo_Setting_Action_Auto", shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals(1, rig.queued());
        assertFalse(rig.uploaded("IMG_0003.jpg").exists());
        rig.app.stop();
    }
}
