/*
 * Same service-aware base as for plain activities, built on the support FragmentActivity. It
 * connects on create, disconnects on destroy, and calls onZumoCreate and onZumoStart on the UI
 * thread once the service is connected and the matching lifecycle flag is set. onZumoStart can run
 * both from onStart and from the connection callback. It also offers a yes/no dialog that passes
 * the chosen item to deleteDownload, which does nothing unless a subclass overrides it.
 */
package com.elrador.droid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

public abstract class ZumoBaseFragmentActivity extends FragmentActivity
        implements ZumoServiceConnection.Listener, ZumoServiceHandler {

    private boolean activityStarted = false;
    private boolean activityCreated = false;

    protected abstract void onZumoCreate();
    protected abstract void onZumoStart();

    @Override
    public final synchronized void onZumoServiceConnected() {
        notifySubclassCreate();
        notifySubclassStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created is set true and started reset before connecting, so a connection that reports at
        // once sees the correct state.
        setActivityCreated(true);
        setActivityStarted(false);
        ZumoServiceConnection.getInstance().connectService(getApplicationContext(), this);
    }

    @Override
    protected void onDestroy() {
        // The flags are cleared before disconnecting, so a late connection callback runs no hooks.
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

        // ZumoDroid is told of the start at once, before the flag is set and whether or not the
        // service is connected.
        ZumoDroid.getInstance().activityStarted(this);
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
        // Skipped when the activity is not created or the service is not connected.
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
        // Skipped when the activity is not started or the service is not connected; otherwise runs
        // on the UI thread.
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
     * Does nothing here; subclasses that use showDeleteDialog override it.
     */
    protected void deleteDownload(Object o) {};

    /**
     * The dialog can be dismissed with back. Only the yes button calls deleteDownload, and item is
     * passed through unchanged.
     */
    protected void showDeleteDialog(final Object item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_downloads_question)
               .setCancelable(true)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // The deletion runs before the dialog is dismissed.
                       deleteDownload(item);
                       dialog.cancel();
                   }
               })
               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
