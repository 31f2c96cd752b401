/*
 * Base for downloads that cover many items from one or more servers. It tracks how many items
 * there are, how many were attempted and how many succeeded, and runs each item's child tasks
 * through executeSubTasks. Before starting it requires the base transfer checks, at least one
 * listed server online and, for user-requested tasks, external storage. getStatusString reports a
 * recorded subtask failure first, then a storage problem, then an offline server, and otherwise
 * the base status. Subclasses supply getServerIds and execute and run at LOW priority.
 */
package com.elrador.sync.files;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.Storage;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;

import java.util.Collection;
import java.util.List;

public abstract class DownloadCollectionTask extends TransferSyncTask {
    private static final String TAG = DownloadCollectionTask.class.getSimpleName();

    /**
     * mProcessedItems counts items attempted and mCompletedItems those that succeeded; mTotalItems
     * starts at 1 until a subclass sets a real count.
     */
    private long mCompletedItems;
    private long mProcessedItems = 0;
    private long mTotalItems = 1;
    private boolean mShouldUseAltStorage;

    // Status of the first subtask that could not be started, if any
    private String mSubTaskFailure;

    protected abstract Collection<String> getServerIds();

    public DownloadCollectionTask(boolean useAltStorage, boolean userRequested, boolean uiRequested) {
        super(null, userRequested, uiRequested);
        setUseAltStorage(useAltStorage);
    }

    @Override
    public boolean canStart() {
        if (!super.canStart()) {
            return false;
        }

        boolean hasServer = false;
        for (String id : getServerIds()) {
            if (ZumoManager.getInstance().isServerOnline(id)) {
                hasServer = true;
                break;
            }
        }

        // Either condition blocks the start: no listed server online, or a user-requested task
        // with no external storage.
        if (!hasServer || (isUserRequested() && !Storage.isExternalStorageAvailable())) {
            return false;
        }

        return super.canStart();
    }

    @Override
    public String getStatusString() {
        if (mSubTaskFailure != null) {
            return mSubTaskFailure;
        }

        if (isUserRequested() && !Storage.isExternalStorageAvailable()) {
            return ZumoDroid.getInstance().getResources().getString(R.string.status_sdcard_not_available);
        }

        // When no server is online, server holds the last id iterated, and that server is named in
        // the message.
        boolean hasServer = false;
        String server = null;
        for (String id : getServerIds()) {
            server = id;
            if (ZumoManager.getInstance().isServerOnline(id)) {
                hasServer = true;
                break;
            }
        }

        if (!hasServer) {
            String status;
            ZumoServer zumo = ZumoManager.getInstance().getServerById(server);
            String name = "";
            // Falls back to an empty name when the server or its info is not known.
            if ((zumo != null) && (zumo.getServerInfo() != null)) {
                name = zumo.getServerInfo().getServerName();
            }
            status = ZumoDroid.getInstance().getResources()
                    .getString(R.string.status_server_not_available, name);
            return status;
        }

        return super.getStatusString();
    }

    public long getCompletedItems() {
        return mCompletedItems;
    }

    protected void setCompletedItems(long completedItems) {
        this.mCompletedItems = completedItems;
    }

    public long getProcessedItems() {
        return mProcessedItems;
    }

    protected void setProcessedItems(long attemptedItems) {
        this.mProcessedItems = attemptedItems;
    }

    public long getTotalItems() {
        return mTotalItems;
    }

    protected void setTotalItems(long totalItems) {
        this.mTotalItems = totalItems;
    }

    public boolean shouldUseAltStorage() {
        return mShouldUseAltStorage;
    }

    public void setUseAltStorage(boolean useAltStorage) {
        mShouldUseAltStorage = useAltStorage;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.LOW;
    }

    /**
     * Only the first child decides the result. If it cannot start, returns false or throws, this
     * method returns false at once and the later children are not run. Later children that fail
     * are logged or ignored and the method still returns true. Example: for children A and B, A
     * succeeding and B throwing gives true, while A being unable to start gives false and keeps
     * A's status in mSubTaskFailure.
     */
    public boolean executeSubTasks(List<SyncTask> children) {
        // Cleared on each call so the status of an earlier failure does not outlive a later
        // attempt.
        mSubTaskFailure = null;

        boolean isFirst = true;
        boolean task;
        for (SyncTask child : children) {
            task = true;
            try {
                // Only transfer children are checked with canStart; other children run directly.
                if (child instanceof TransferSyncTask) {
                    TransferSyncTask downloadSubTask = (TransferSyncTask) child;
                    if (!downloadSubTask.canStart()) {
                        task = false;
                        if (isFirst) {
                            mSubTaskFailure = downloadSubTask.getStatusString();
                        }
                        if (isFirst && !task) {
                            return false;
                        }
                        continue;
                    }
                }
                task = child.execute();
                if (isFirst && !task) {
                    return false;
                }
            } catch(Exception e) {
                Log.w(TAG, "Subtask: " + child + " has failed");
                task = false;
            } finally {
                // Covers the exception path of the first child; for later children it only clears
                // isFirst.
                if (isFirst && !task) {
                    return false;
                }
                isFirst = false;
            }
        }

        return true;
    }
}
