/*
 * Checks three auto-upload behaviours using a fresh AutoUploadRig in each method, without signing
 * in. First, a queued photo whose MediaStore row moves to a new path is offered for upload from
 * that path, and it leaves the queue once its callback reports success. Second, a charging event
 * handled while waiting for the server runs once and leaves the state machine waiting. Third, the
 * start condition follows the Wi-Fi-only and while-charging settings. Setup clears two static
 * singletons so that each method begins on its own application.
 */
package com.elrador.droid.autoupload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.AppHarness;
import com.elrador.droid.autoupload.fsm.FSMContext;
import com.elrador.droid.autoupload.fsm.OnlineWaitState;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Rules the auto-upload jobs rest on, run without signing in. */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadRulesTest {
    /**
     * Built anew before each method and stopped after it.
     */
    private AutoUploadRig rig;

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive a test method; each method starts them on its own application.
        ReflectionHelpers.setStaticField(FSMContext.class, "mInstance", null);
        // Both singletons are cleared before the rig is built, so the rig's harness starts them on
        // the new application.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        rig = new AutoUploadRig();
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, so the next method starts without this harness running.
        rig.app.stop();
    }

    @Test
    public void aPhotoMovedBeforeItsUploadIsSentFromItsNewPathAndLeavesTheQueue() throws Exception {
        // The photo is taken at time 100 and keeps the MediaStore id that insert returned.
        long id = rig.addPhoto("MOVED.jpg", 100);
        // A background query task queues the new photo; pumpUntil runs the started service intents
        // until the queue holds exactly one row.
        new BackGroundQueryTasks(rig.ctx).execute(2);
        assertTrue(AutoUploadRig.pumpUntil(() -> rig.queued() == 1, 30000));
        // The file moves to another folder: MediaStore gives it a new row.
        ContentValues moved = new ContentValues();
        moved.put(MediaStore.Images.Media.DATA, rig.camera.getParent() + "/Moved/MOVED.jpg");
        moved.put(MediaStore.Images.Media.DISPLAY_NAME, "MOVED.jpg");
        moved.put(MediaStore.Images.Media.DATE_TAKEN, 100);
        // A move appears as the old row deleted and a new one inserted, with the same name and
        // time but a different path and id.
        rig.ctx.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + id, null);
        rig.ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, moved);
        // A second query task, whose result is expected as a started UPLOAD_LIST_READY intent.
        new BackGroundQueryTasks(rig.ctx).execute(4);
        Intent[] ready = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> {
            Intent i;
            // Started intents are taken directly rather than run, so the list intent can be
            // inspected without being handled; intents that come before it are discarded.
            while ((i = shadowOf((Application) rig.ctx).getNextStartedService()) != null) {
                if (i.getAction().endsWith("UPLOAD_LIST_READY")) {
                    ready[0] = i;
                    return true;
                }
            }
            return false;
        }, 30000));
        // The upload list names the new path, not the one under the camera folder.
        assertEquals(rig.camera.getParent() + "/Moved/MOVED.jpg", ready[0].getStringArrayListExtra("uris").get(0));
        @SuppressWarnings("unchecked")
        long token = ((ArrayList<Long>) ready[0].getSerializableExtra("tokens")).get(0);
        ContentValues stored = new ContentValues();
        stored.put("file_id", 0L);
        // The callback with that token reports the upload finished, returning a file whose file_id
        // is 0.
        new UploadCallBack(token, rig.ctx).onUploadDidFinish(ready[0].getStringArrayListExtra("uris").get(0),
                new ZumoFile(stored));
        // Success on the moved path is enough to remove the queue row.
        assertEquals(0, rig.queued());
    }

    @Test
    public void aChargingEventWhileWaitingForTheServerIsHandledOnce() {
        PreferenceManager.getDefaultSharedPreferences(rig.ctx).edit().putBoolean("upload_while_charging", true).commit();
        rig.setCharging(true);
        FSMContext.getInstance().setState(new OnlineWaitState("any"));
        rig.ctx.startService(rig.action("CHARGING_STATUS"));
        int handled = 0;
        // Up to 20 intents are run, so an event that kept restarting itself would show as a count
        // above 1 instead of looping forever.
        while (handled < 20 && AutoUploadRig.runNext()) {
            handled++;
        }
        assertEquals(1, handled);
        // After the one event, the state machine is still waiting for the server.
        assertTrue(FSMContext.getInstance().getState() instanceof OnlineWaitState);
    }

    @Test
    public void uploadsStartOnlyWhenTheWifiAndChargingSettingsAreMet() {
        // The rig starts with Wi-Fi connected, mobile always connected and the battery unplugged;
        // each line below changes one input and the result flips. Turning Wi-Fi off fails under
        // the default settings. Allowing uploads without Wi-Fi passes. Requiring charging while
        // unplugged fails, and plugging in passes. Requiring Wi-Fi again without it fails, and
        // reconnecting Wi-Fi passes.
        AUPolicies policy = new AUPolicies(rig.ctx);
        rig.setWifi(false);
        assertFalse(policy.startConditionOK());
        PreferenceManager.getDefaultSharedPreferences(rig.ctx).edit().putBoolean("upload_wifi_only", false).commit();
        assertTrue(policy.startConditionOK());
        PreferenceManager.getDefaultSharedPreferences(rig.ctx).edit().putBoolean("upload_while_charging", true).commit();
        assertFalse(policy.startConditionOK());
        rig.setCharging(true);
        assertTrue(policy.startConditionOK());
        PreferenceManager.getDefaultSharedPreferences(rig.ctx).edit().putBoolean("upload_wifi_only", true).commit();
        assertFalse(policy.startConditionOK());
        rig.setWifi(true);
        assertTrue(policy.startConditionOK());
    }
}
