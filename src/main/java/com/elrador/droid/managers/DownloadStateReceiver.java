/*
 * On each broadcast, decides whether pending downloads may start. It checks the charging
 * restriction first, then the WiFi restriction, then the default transfer count, and logs the
 * first check that blocks. Only when all three pass does it schedule the service start.
 */
package com.elrador.droid.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.elrador.droid.services.ZumoService;
import com.elrador.sync.TransferManager;
import com.elrador.utils.SafeRunnable;

public class DownloadStateReceiver extends BroadcastReceiver {
    public static final String TAG = DownloadStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        DownloadStateManager downloadState = new DownloadStateManager(context);

        // The checks run in order and stop at the first one that blocks, so when both restrictions
        // apply only the charging message is logged.
        if(downloadState.isChargingRestrictionActive()) {
            Log.i(TAG, "Currently not charging, cannot start downloads");
        } else if(downloadState.isWifiRestrictionActive()) {
            Log.i(TAG, "Currently not connected to WiFi, cannot start downloads");
        } else if(TransferManager.getNumItemsDefault(context) == 0) {
            Log.i(TAG, "Nothing to download");
        } else {
            Log.i(TAG, "Starting service due to pending downloads in 10s");
            // A Handler built with no arguments binds to the looper of the thread running
            // onReceive, so the delayed start runs on that thread 10 seconds later.
            Handler handler = new Handler();
            handler.postDelayed(new SafeRunnable() {
                @Override
                public void safeRun() {
                    Log.i(TAG, "Starting service after delay");
                    context.startService(new Intent(context, ZumoService.class));
                }

            }, 10000);
        }
    }
}
