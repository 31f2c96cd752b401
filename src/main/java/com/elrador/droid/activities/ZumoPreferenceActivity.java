package com.elrador.droid.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

/**
 * Base PreferenceActivity class for all Zumo activities.
 */
public abstract class ZumoPreferenceActivity extends PreferenceActivity implements ZumoServiceConnection.Listener, ZumoServiceHandler {
    /**
     * Both flags are set and read under this instance's lock, because the service callback can
     * reach onZumoServiceConnected from a thread other than the UI thread.
     */
    private boolean activityStarted = false;
    private boolean activityCreated = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void onZumoServiceConnected() {
        // We have a connected service, so we call the appropriate onZumoCreate
        notifySubclassCreate();

        // When a service gets disconnected, it's subclass is notified that
        // onStart was called, but there was no service. But since onStart takes
        // place before onResume and onCreate (usually), we didn't notify the subclass
        // that the service is connected. Hence, now that a new service has connected
        // we notify the subclass that onStart is called.
        notifySubclassStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created but not yet started: onZumoStart is held back until onStart runs.
        setActivityCreated(true);
        setActivityStarted(false);

        // Every onCreate adds one to the shared connection count, and the onDestroy below removes
        // it.
        ZumoServiceConnection.getInstance().connectService(getApplicationContext(), this);
    }

    @Override
    protected void onDestroy() {
        // The flags are cleared first, so a connection callback that arrives after this point
        // notifies nothing.
        setActivityStarted(false);
        setActivityCreated(false);

        // The service is unbound only when the last activity that connected has been destroyed.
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

        ZumoDroid.getInstance().activityStarted(this);
        setActivityStarted(true);

        // This fires only if the service is already connected. Otherwise onZumoServiceConnected
        // sends onZumoStart later, after onZumoCreate.
        notifySubclassStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // We need to manage this boolean in order to delay calling subclass.onZumoStart.
        // onServiceConnected may not get called before onStart, so we need to call
        // subclass.onZumoCreate before subclass.onZumoStart.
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

    /**
     * Posted to the UI thread because the connection callback may arrive on a worker thread.
     */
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
                }

            });
        }
    }

    @Override
    public IZumoService getZumoService() {
        return ZumoServiceConnection.getInstance().getZumoService();
    }

    /**
     * Used to notify subclasses about the service being connected already.
     * When doing any special stuff on activity's onCreate, check if zumoService is not null.
     * Otherwise you'll create possible race conditions.
     * 
     * When this is called, you know the activity already called onCreate.
     */
    protected abstract void onZumoCreate();

    /**
     * Called when an activity gets started (and there is a service connected).
     * Pay attention to the order of onCreate and onServiceConnected.
     */
    protected abstract void onZumoStart();
}
