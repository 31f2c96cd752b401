/*
 * Adds transfer behaviour to SyncTask: flags for whether a user or the UI asked for the transfer,
 * a free-form tag, a start check against data-saver, charging and Wi-Fi restrictions, and a
 * localized status line. Subclasses call notifyWillBegin and notifyProgress from execute to reach
 * listeners that also implement TransferListener, while plain SyncTaskListeners get only the base
 * completion callbacks. Equality adds the two request flags and an exact class match to the base
 * rule.
 */
package com.elrador.sync;

import android.content.Context;
import android.util.Log;

import com.elrador.constants.TaskStatus;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.DownloadStateManager;
import com.elrador.droid.utils.MotoUtils;

public abstract class TransferSyncTask extends SyncTask {

    private static final String TAG = TransferSyncTask.class.getSimpleName();

    /**
     * These progress callbacks reach a listener only if it implements this interface; it is
     * registered like any other listener.
     */
    public interface TransferListener extends SyncTaskListener {
        void onTransferUpdated(TransferSyncTask task, long completed, long size);

        void onTransferWillBegin(TransferSyncTask task);
    }

    private String mTag;
    /**
     * Both flags are fixed at construction and feed equals and hashCode.
     */
    private final boolean mUserRequested;
    private final boolean mUiRequested;

    public TransferSyncTask() {
        this(null);
    }

    public TransferSyncTask(final SyncTaskListener listener) {
        this(listener, false, false);
    }

    public TransferSyncTask(final SyncTaskListener listener, final boolean userRequested, final boolean uiRequested) {
        super(listener);
        mUserRequested = userRequested;
        mUiRequested = uiRequested;
    }

    public boolean isUserRequested() {
        return mUserRequested;
    }

    public boolean isUiRequested() {
        return mUiRequested;
    }

    /**
     * Returns false when data saver is on over a mobile connection, or when the download state
     * manager reports a charging or Wi-Fi restriction; returns true otherwise.
     */
    public boolean canStart() {
        if (MotoUtils.isDataSaverOn(ZumoDroid.getInstance())
                && ZumoDroid.isConnectingOverMobile()) {
            return false;
        }

        // A new DownloadStateManager is built on every call.
        DownloadStateManager manager = new DownloadStateManager(ZumoDroid.getInstance());

        return (!manager.isChargingRestrictionActive() && !manager.isWifiRestrictionActive());
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getStatusString() {
        final TaskStatus status = getStatus();
        // RUNNING, and any status not listed, leaves this at 0, which yields an empty string.
        int resourceId = 0;
        switch (status) {
            case QUEUED:
                resourceId = R.string.status_queued;
                break;
            case FAILED:
                resourceId = R.string.status_failed;
                break;
            case CANCELLED:
                resourceId = R.string.status_cancelled;
                break;
            case SUCCEEDED:
                resourceId = R.string.status_succeeded;
                break;
            default:
                break;
        }

        Context context = ZumoDroid.getInstance();
        // The data-saver message replaces whatever status was chosen above, including the empty
        // result for a running task.
        if (MotoUtils.isDataSaverOn(context)
                && ZumoDroid.isConnectingOverMobile()) {
            resourceId = R.string.status_data_saver_limited;
        }
        
        return resourceId > 0 ? ((ZumoDroid) context).getResources().getString(resourceId) : "";
    }

    protected void notifyWillBegin() {
        // Only TransferListener instances are called; a throwing listener is logged and the loop
        // goes on.
        for (SyncTaskListener listener : getListeners()) {
            if (listener instanceof TransferListener) {
                try {
                    final TransferSyncTask task = this;
                    ((TransferListener) listener).onTransferWillBegin(task);
                } catch (Exception e) {
                    Log.e(TAG, "Exception calling callback: " + e);
                }
            }
        }
    }

    /**
     * Passes completed and size through unchanged; DownloadFolderTask passes item counts here.
     */
    protected void notifyProgress(long completed, long size) {
        for (SyncTaskListener listener : getListeners()) {
            if (listener instanceof TransferListener) {
                try {
                    final TransferSyncTask task = this;
                    ((TransferListener) listener).onTransferUpdated(task, completed, size);
                } catch (Exception e) {
                    Log.e(TAG, "Exception calling callback: " + e);
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Starts from SyncTask's 17 and folds in each flag as 1231 for true or 1237 for false;
        // with both false this gives 31 * (31 * 17 + 1237) + 1237 = 55921.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (mUiRequested ? 1231 : 1237);
        result = prime * result + (mUserRequested ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Requires an exact class match, so two different subclasses with the same flags are not
        // equal.
        if (getClass() != obj.getClass())
            return false;
        TransferSyncTask other = (TransferSyncTask) obj;
        if (mUiRequested != other.mUiRequested)
            return false;
        if (mUserRequested != other.mUserRequested)
            return false;
        return true;
    }
}
