/*
 * Base class for activities that need the service. It connects in onCreate, disconnects in
 * onDestroy, and calls two subclass hooks on the UI thread when both the lifecycle and the
 * connection allow. The connection callback calls onZumoCreate (if the activity is created) and
 * onZumoStart (if it is started); onStart calls onZumoStart again if the service is already
 * connected. So onZumoStart can run more than once per activity. The flags are read and written
 * under the instance lock because the connection callback may come from another thread.
 */
package com.elrador.droid.activities;

import android.app.Activity;
import android.os.Bundle;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

public abstract class ZumoActivity extends Activity implements ZumoServiceConnection.Listener, ZumoServiceHandler {

    /**
     * The started flag is true between onStart and onStop; the created flag is true between
     * onCreate and onDestroy.
     */
    private boolean activityStarted = false;
    private boolean activityCreated = false;

    protected abstract void onZumoCreate();
    protected abstract void onZumoStart();

    @Override
    public final synchronized void onZumoServiceConnected() {
        // Create runs before start. Both go through runOnUiThread, which keeps that order whether
        // they are queued or run at once.
        notifySubclassCreate();
        notifySubclassStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityCreated(true);
        setActivityStarted(false);
        // The connection keeps this activity as its listener, which later receives
        // onZumoServiceConnected.
        ZumoServiceConnection.getInstance().connectService(getApplicationContext(), this);
    }

    @Override
    protected void onDestroy() {
        // The flags are cleared before disconnecting, so a connection callback that arrives
        // afterwards runs no hooks.
        setActivityStarted(false);
        setActivityCreated(false);
        ZumoServiceConnection.getInstance().disconnectService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZumoDroid.getInstance().activityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZumoDroid.getInstance().activityPaused(this);
    }

    @Override
    protected final void onStart() {
        super.onStart();

        setActivityStarted(true);
        notifySubclassStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        setActivityStarted(false);
        ZumoDroid.getInstance().activityStopped(this);
    }

    private synchronized void setActivityCreated(boolean value) {
        activityCreated = value;
    }

    private synchronized boolean getActivityCreated() {
        return activityCreated;
    }

    private synchronized void setActivityStarted(boolean value) {
        activityStarted = value;
    }

    private synchronized boolean getActivityStarted() {
        return activityStarted;
    }

    private void notifySubclassCreate() {
        if (getActivityCreated() && getZumoService() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onZumoCreate();
                }
            });
        }
    }

    private void notifySubclassStart() {
        if (getActivityStarted() && getZumoService() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onZumoStart();
                    // ZumoDroid is told the activity has started only after onZumoStart has run,
                    // which means only once the service is connected.
                    ZumoDroid.getInstance().activityStarted(ZumoActivity.this);
                }
            });
        }
    }

    @Override
    public IZumoService getZumoService() {
        return ZumoServiceConnection.getInstance().getZumoService();
    }
}
