package com.elrador.droid.autoupload;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostOfflineTest {
    @Test
    public void aPhotoTakenWhileTheComputerIsOffWaitsAndIsUploadedWhenItIsBack() throws Exception {
        AutoUploadRig rig = new AutoUploadRig();
        rig.signIn();
        rig.enable(true);
        rig.start();
        // Offline is set after start and before the photo is added, so the first attempt meets an
        // offline desktop.
        rig.app.server.setDesktopOnline(false);
        rig.addPhoto("IMG_0002.jpg", System.currentTimeMillis());

        assertTrue(AutoUploadRig.pumpUntil(() -> rig.state().equals("UploadFailedState"), 30000));
        assertEquals(1, rig.queued());
        assertFalse(rig.uploaded("IMG_0002.jpg").exists());
        // One failed attempt is counted; 0 is only the default for a missing key.
        assertEquals(1, rig.ctx.getSharedPreferences("ServicePrefs", Context.MODE_PRIVATE).getInt("attempt_number", 0));

        // The computer comes back; the central service tells the app to refresh its server list.
        rig.app.server.setDesktopOnline(true);
        // The push is sent only once something has subscribed, so it has a receiver.
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.app.server.getSubscriberCount() > 0, 30000));
        rig.app.server.push(Collections.singletonMap("command", "local_server_refresh"));
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.uploaded("IMG_0002.jpg").exists() && rig.queued() == 0
                && rig.state().equals("IdleState"), 30000));
        rig.app.stop();
    }
}
