/*
 * Base class for plain list screens that depend on the shared service connection. onCreate
 * requests the service, and both onStart and the connection callback try to fire onZumoStart. The
 * hook runs on the UI thread only when the started flag is set and getZumoService returns
 * non-null, so it follows whichever of the two comes last. Flag access goes through methods
 * synchronized on the activity, because the connection callback can arrive outside the lifecycle
 * calls. Start, stop, resume and pause are each reported to ZumoDroid.
 */
package com.elrador.droid.activities;

import android.app.ListActivity;
import android.os.Bundle;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

public abstract class ZumoListActivity extends ListActivity
        implements ZumoServiceConnection.Listener, ZumoServiceHandler {
    protected static final String TAG = ZumoListActivity.class.getSimpleName();

    private boolean activityStarted = false;
    private boolean activityCreated = false;

    /**
     * A connection that arrives after onStart runs onZumoStart here.
     */
    @Override
    public final synchronized void onZumoServiceConnected() {
        notifySubclassStart();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityCreated(true);
        // Started begins false, so a connection reported between create and start runs nothing;
        // onStart then fires the hook.
        setActivityStarted(false);

        ZumoServiceConnection.getInstance().connectService(this.getApplicationContext(), this);
    }

    protected void onDestroy() {
        // With the flag cleared before disconnecting, a late connection callback cannot run
        // onZumoStart on a destroyed activity.
        setActivityStarted(false);
        setActivityCreated(false);

        ZumoServiceConnection.getInstance().disconnectService();

        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();

        ZumoDroid.getInstance().activityResumed(this);
    }

    protected void onPause() {
        super.onPause();

        ZumoDroid.getInstance().activityPaused(this);
    }

    protected final void onStart() {
        super.onStart();

        ZumoDroid.getInstance().activityStarted(this);

        setActivityStarted(true);
        notifySubclassStart();
    }

    protected void onStop() {
        super.onStop();

        // After stop the flag is false, so a connection arriving now waits for the next onStart to
        // fire the hook.
        setActivityStarted(false);

        ZumoDroid.getInstance().activityStopped(this);
    }

    protected abstract void onZumoStart();

    private synchronized void setActivityCreated(boolean value) {
        this.activityCreated = value;
    }

    private synchronized void setActivityStarted(boolean value) {
        this.activityStarted = value;
    }

    private synchronized boolean getActivityStarted() {
        return this.activityStarted;
    }

    private void notifySubclassStart() {
        if (getActivityStarted() && getZumoService() != null) {
            // runOnUiThread runs the hook at once when called on the UI thread and posts it
            // otherwise, so onZumoStart always executes on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    onZumoStart();
                }
            });
        }
    }

    public IZumoService getZumoService() {
        return ZumoServiceConnection.getInstance().getZumoService();
    }
}
