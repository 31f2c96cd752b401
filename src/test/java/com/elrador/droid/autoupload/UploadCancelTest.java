/*
 * Adds three photos, then, once uploading has begun, uses the Intent saved in notification 1 to
 * launch UploadCancelActivity. Confirming its dialog must bring UPLOAD_CANCEL, IdleState, a
 * finishing activity and no notification 1. A later WAKE_FROM_SLEEP start must end in UPLOAD_ERROR
 * and still leave C.jpg off the computer.
 */
package com.elrador.droid.autoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrador.droid.activities.UploadCancelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadCancelTest {
    @Test
    public void tappingTheProgressNotificationAndConfirmingStopsTheRemainingUploads() throws Exception {
        AutoUploadRig rig = new AutoUploadRig();
        rig.signIn();
        rig.enable(true);
        rig.start();
        long now = System.currentTimeMillis();
        rig.addPhoto("A.jpg", now);
        rig.addPhoto("B.jpg", now + 1000);
        rig.addPhoto("C.jpg", now + 2000);
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.state().equals("UploadState"), 30000));

        // The notification's PendingIntent is unwrapped to the Intent it would send, so the
        // activity starts as a tap would start it.
        Intent tap = shadowOf(shadowOf(rig.notifications()).getNotification(1).contentIntent).getSavedIntent();
        UploadCancelActivity cancel = rig.app.launch(UploadCancelActivity.class, tap).get();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // All three photos are counted as waiting.
        assertEquals("3 items are waiting. Stop uploading them?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AutoUploadRig.pumpUntil(() -> AutoUploadRig.handled.contains("UPLOAD_CANCEL")
                && rig.state().equals("IdleState"), 30000));
        assertTrue(cancel.isFinishing());
        assertNull(shadowOf(rig.notifications()).getNotification(1));

        // A later wake-up leaves the cancelled photos alone.
        AutoUploadRig.handled.clear();
        rig.ctx.startService(rig.action("WAKE_FROM_SLEEP"));
        assertTrue(AutoUploadRig.pumpUntil(() -> AutoUploadRig.handled.contains("UPLOAD_ERROR")
                && rig.state().equals("IdleState"), 30000));
        // C.jpg, added last, still has not reached the computer after the wake-up.
        assertFalse(rig.uploaded("C.jpg").exists());
        rig.app.stop();
    }
}
