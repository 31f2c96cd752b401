/*
 * Reacts to media scanner and media state broadcasts by copying the context and intent into fields
 * and handing work to a background AsyncTask. The first broadcast after the process starts only
 * starts the upload service if the auto_upload preference is on, whatever its action. Later
 * broadcasts, when enabled, manage a shared 30 s timeout around media scans and forward mount,
 * unmount and scan-file events to FSMContext.
 */
package com.elrador.droid.autoupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrador.droid.autoupload.fsm.FSMContext;
import com.elrador.droid.services.UploadService;

import java.util.Timer;

/**
 * Receiver for media scanner and media state events that drives auto upload.
 */

public class MediaScannerReceiver extends BroadcastReceiver {

    public static final String TAG = MediaScannerReceiver.class.getSimpleName();

    /**
     * Static, so it resets only with the process; the first broadcast's action is never examined.
     */
    public static boolean LAUNCH_AT_START = true;

    private Context mContext;
    private Intent mIntent;
    /**
     * Shared by all receiver instances; a cancelled Timer cannot schedule again, which is why the
     * scanner-finished path replaces it.
     */
    private static Timer mTimer = new Timer();

    /**
     * The first received intent starts the auto upload service if enabled; later intents are
     * dispatched according to their action in the background.
     */

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.w(TAG, "Inside receiver -Intent action is:" + intent.getAction());

        // Stored so the AsyncTask can read them later on its worker thread.
        mContext = context;
        mIntent = intent;

        if (LAUNCH_AT_START) {
            LAUNCH_AT_START = false;
            // The integer selects the branch in doInBackground: 0 for the start path, 1 for action
            // dispatch.
            new TriggerAUOnEnabled().execute(0);
        } else {
            new TriggerAUOnEnabled().execute(1);
        }
    }

    //--------------------------------------------------------------------------------
    // Auxiliary methods

    private class TriggerAUOnEnabled extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {

            switch (params[0]) {
                case 0:
                    if (isEnabled()) {
                        Log.w(TAG, "AU Service is enabled, so starting");
                        Intent intent = new Intent("com.elrador.droid.service.autoupload.START_AUTOUPLOAD_SERVICE", null, mContext, UploadService.class);
                        mContext.startService(intent);
                    }
                    break;
                case 1:
                    if (mIntent != null && isEnabled()) {

                        final String action = mIntent.getAction();
                        Log.w(TAG, "Intent broadcasted:" + mIntent.getAction());

                        if (action != null && (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED) ||
                                action.equals(Intent.ACTION_MEDIA_CHECKING) ||
                                action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))) {

                            if (action != null && action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                                // A new scan drops the pending timeout.
                                mTimer.cancel();
                            } else if (action != null && action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                                mTimer.cancel();
                                // A fresh Timer is needed because scheduling on a cancelled one
                                // throws IllegalStateException.
                                mTimer = new Timer();
                                UmsTimeOut timer = UmsTimeOut.getInstance();
                                timer.setContext(mContext);
                                // UmsTimeOut runs 30000 ms after the scan finishes unless another
                                // scan starts first and cancels it.
                                mTimer.schedule((timer), 30000);
                            }
                        }

                        // Checked separately from the scanner branch, so mount and unmount actions
                        // reach FSMContext here.
                        if ((Intent.ACTION_MEDIA_MOUNTED.equals(mIntent.getAction())) || (Intent.ACTION_MEDIA_UNMOUNTED.equals(mIntent.getAction()))) {
                            FSMContext.getInstance().onHandleMediaStateChanges(mContext, mIntent);
                        } else if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(mIntent.getAction())) {
                            // Scan-file events are ignored while MediaContentObserver still has a
                            // delay pending.
                            if (MediaContentObserver.mDelayTimer == null)
                                FSMContext.getInstance().onHandleMediaScanFile(mContext, mIntent);
                        }
                    }
                    break;
            }
            
            return null;
        }
        
    }

    private boolean isEnabled() {
        // False when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("auto_upload", false);
    }
}
