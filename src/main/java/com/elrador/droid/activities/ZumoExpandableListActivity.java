/*
 * Base class for expandable-list screens that depend on the shared service connection. onCreate
 * requests the service, and the connection reports back through onZumoServiceConnected. Two flags,
 * each read and written under the activity's monitor, record whether the activity is created and
 * started. onZumoCreate and onZumoStart run on the UI thread only while their flag is set and
 * getZumoService returns non-null, so onZumoStart runs on whichever comes last, the start or the
 * connection. Start, stop, resume and pause are each reported to ZumoDroid.
 */
package com.elrador.droid.activities;

import android.app.ExpandableListActivity;
import android.os.Bundle;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

public abstract class ZumoExpandableListActivity extends ExpandableListActivity
        implements ZumoServiceConnection.Listener, ZumoServiceHandler {
    protected static final String TAG = ZumoExpandableListActivity.class.getSimpleName();

    private boolean activityStarted = false;
    private boolean activityCreated = false;

    /**
     * Only this callback fires onZumoCreate; onCreate never does, so a subclass gets it only when
     * a connection is reported while the activity is marked created.
     */
    public final synchronized void onZumoServiceConnected() {
        notifySubclassCreate();
        notifySubclassStart();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are set before connectService, so a connection reported after that call finds
        // the activity already marked created but not yet started.
        setActivityCreated(true);
        setActivityStarted(false);

        ZumoServiceConnection.getInstance().connectService(this.getApplicationContext(), this);
    }

    protected void onDestroy() {
        // Clearing both flags before disconnecting means a connection callback that arrives late
        // finds both flags false and runs neither hook.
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

        // A connection reported while stopped finds the flag false and runs nothing; the next
        // onStart fires onZumoStart instead.
        setActivityStarted(false);

        ZumoDroid.getInstance().activityStopped(this);
    }

    protected abstract void onZumoCreate();

    protected abstract void onZumoStart();

    private synchronized void setActivityCreated(boolean value) {
        this.activityCreated = value;
    }

    private synchronized boolean getActivityCreated() {
        return this.activityCreated;
    }

    private synchronized void setActivityStarted(boolean value) {
        this.activityStarted = value;
    }

    private synchronized boolean getActivityStarted() {
        return this.activityStarted;
    }

    private void notifySubclassCreate() {
        if (getActivityCreated() && getZumoService() != null) {
            // runOnUiThread runs the hook at once when called on the UI thread and posts it
            // otherwise, so the abstract hooks always execute on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    onZumoCreate();
                }
            });
        }
    }

    private void notifySubclassStart() {
        if (getActivityStarted() && getZumoService() != null) {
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
