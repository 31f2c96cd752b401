/*
 * Debounces media-store change callbacks: each onChange cancels any pending timer and starts a new
 * one, so the upload service is only woken after a quiet period. When the delay expires,
 * TimeOutTask clears the shared static timer and starts UploadService with the WAKE_FROM_SLEEP
 * action. The class monitor guards mDelayTimer, which MediaScannerReceiver also reads to tell
 * whether a delay is pending.
 */
package com.elrador.droid.autoupload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrador.droid.services.UploadService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Observer of changes to content, e.g. new media (Photo or Video) items.
 */

public class MediaContentObserver extends ContentObserver {

    private static final String TAG = MediaContentObserver.class.getSimpleName();

    private Context mContext;

    /**
     * Non-null while a delay is pending; public and static so MediaScannerReceiver can check it.
     */
    public static Timer mDelayTimer = null;

    public MediaContentObserver(Context context) {
        super(null);
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.w(TAG, "Something Changed in Medisatore-Cancelling preset and scheduling new runnable after" +
                "some Delay");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Configured delay, mapped to a timeout in milliseconds below.
        long seconds = Long.parseLong(prefs.getString("auto_upload_delay", "0"));
        // Preference mapping: "0" gives 5000 ms, "1" gives 55000 ms, "5" gives 295000 ms, and any
        // other number falls back to 5000 ms; a non-numeric value makes parseLong throw.
        long timeOut = 0;

        if (seconds == 0) {
            timeOut = 5000;
        }
        if (seconds == 1) {
            timeOut = 55000;
        }
        if (seconds == 5) {
            timeOut = 295000;
        }
        if (timeOut <= 0) {
            // Invalid preference value
            timeOut = 5000;
        }

        // Restart the delay for every change
        synchronized (MediaContentObserver.class) {
        // Cancelling the old timer means only the latest change fires; three changes two seconds
        // apart with a 5 s delay give one wake-up 5 s after the third.
        if(mDelayTimer != null) {
            mDelayTimer.cancel();
        }

        mDelayTimer = new Timer();
        mDelayTimer.schedule(new TimeOutTask(mDelayTimer), timeOut);
        }
    }

    private class TimeOutTask extends TimerTask {

        private final Timer mTimer;

        TimeOutTask(Timer timer) {
            mTimer = timer;
        }

        @Override
        public void run() {
            synchronized (MediaContentObserver.class) {
                // The identity check clears the field only if no newer onChange has already
                // replaced this timer.
                if (mDelayTimer == mTimer) {
                    mDelayTimer = null;
                }
            }
            // Each Timer is used for a single task, so cancelling it here ends its background
            // thread.
            mTimer.cancel();
            if(mContext != null) {
                /** Wake up Autoupload service here to start queries **/
                Intent intent = new Intent("com.elrador.droid.service.autoupload.WAKE_FROM_SLEEP", null, mContext, UploadService.class);
                mContext.startService(intent);
            }
        }
    }
}
