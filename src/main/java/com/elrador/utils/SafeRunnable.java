package com.elrador.utils;

import android.util.Log;

/**
 * A Runnable whose failures are logged instead of killing the thread or scheduler that runs it.
 */
public abstract class SafeRunnable implements Runnable {
    private static final String TAG = SafeRunnable.class.getSimpleName();

    public abstract void safeRun();

    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            Log.e(TAG, "Uncaught failure in " + this, t);
        }
    }
}
