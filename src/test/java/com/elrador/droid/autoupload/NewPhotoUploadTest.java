/*
 * With auto upload enabled and started, a newly added photo must reach the chosen computer and
 * leave the queue, and the service must return to IdleState.
 */
package com.elrador.droid.autoupload;

import static org.junit.Assert.*;

import android.content.Intent;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewPhotoUploadTest {
    @Test
    public void aNewPhotoLandsOnTheChosenComputerAndLeavesTheQueue() throws Exception {
        AutoUploadRig rig = new AutoUploadRig();
        rig.signIn();
        rig.enable(true);
        rig.start();
        rig.addPhoto("IMG_0001.jpg", System.currentTimeMillis());

        assertTrue(AutoUploadRig.pumpUntil(() -> rig.uploaded("IMG_0001.jpg").exists() && rig.queued() == 0
                && rig.state().equals("IdleState"), 30000));
        // The uploaded copy must hold exactly the text "photo IMG_0001.jpg", not merely exist.
        assertEquals("photo IMG_0001.jpg", new String(Files.readAllBytes(rig.uploaded("IMG_0001.jpg").toPath())));
        rig.app.stop();
    }
}
