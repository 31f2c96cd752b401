/*
 * Shows this progress bar while the shared thumbnail manager reports that it is busy, but only
 * after a 250 ms delay, so shorter busy spells leave it hidden. Each constructor hides the bar and
 * registers a busy listener. Busy posts mDelayedShowRunnable and moves the state from OFF to
 * POSTED; the runnable then shows the bar and sets ON. Not busy removes any pending post, hides
 * the bar and resets the state to OFF.
 */
package com.elrador.droid.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

/**
 * A progress bar that appears, after a short delay, while the
 * ThumbnailManager is busy.
 */
public class MC2ProgressBar extends ProgressBar {

    @SuppressWarnings("unused")
    private static final String TAG = MC2ProgressBar.class.getSimpleName();

    private Handler mHandler = new Handler();

    enum STATE {
        OFF, POSTED, ON
    }

    private STATE mSpinnerState = STATE.OFF;

    private ThumbnailManager.BusyListener mThumbBusyListener = new ThumbnailManager.BusyListener() {
        public void onBusy(boolean busy) {
            if (busy) {
                showDelayedSpinner();
            } else {
                cancelDelayedSpinner();
            }
        }
    };

    public MC2ProgressBar(Context context) {
        super(context);
        setVisibility(ProgressBar.INVISIBLE);
        registerThumbnailBusyListener();
    }

    public MC2ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(ProgressBar.INVISIBLE);
        registerThumbnailBusyListener();
    }

    public MC2ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(ProgressBar.INVISIBLE);
        registerThumbnailBusyListener();
    }

    /**
     * If the manager is already busy, the bar is shown at once without the delay, while the state
     * stays OFF.
     */
    private void registerThumbnailBusyListener() {
        getThumbnailManager().registerBusyListener(mThumbBusyListener);
        if (getThumbnailManager().isBusy()) {
            setVisibility(ProgressBar.VISIBLE);
        }
    }

    @SuppressWarnings("unchecked")
    private ThumbnailManager getThumbnailManager() {
        return ThumbnailManagerFactory.getInstance().getThumbManager(true);
    }

    /**
     * Only OFF posts, so repeated busy reports while POSTED or ON never queue a second show.
     */
    private void showDelayedSpinner() {
        if (mSpinnerState == STATE.OFF) {
            mHandler.postDelayed(mDelayedShowRunnable, 250);
            mSpinnerState = STATE.POSTED;
        }
    }

    final Runnable mDelayedShowRunnable = new Runnable() {
        public void run() {
            setVisibility(ProgressBar.VISIBLE);
            mSpinnerState = STATE.ON;
        }
    };

    /**
     * Hides the bar and resets the state whatever the previous state was.
     */
    private void cancelDelayedSpinner() {
        if (mSpinnerState == STATE.POSTED) {
            mHandler.removeCallbacks(mDelayedShowRunnable);
        }
        mSpinnerState = STATE.OFF;
        setVisibility(ProgressBar.INVISIBLE);
    }

}
