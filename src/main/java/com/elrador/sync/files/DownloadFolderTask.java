/*
 * Downloads every direct file child of one remote folder. execute asks for a folder refresh and,
 * when one is started, waits on the folder object for up to 30 seconds until the refresh listener
 * wakes it. It then builds transfer tasks for each file through UserDownload, runs them with
 * executeSubTasks, counts attempts and successes, and reports progress after each successful file.
 * Subfolders are skipped, and a failed file does not stop the rest but makes the overall result
 * false.
 */
package com.elrador.sync.files;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.transfers.UserDownload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadFolderTask extends DownloadCollectionTask
{
    private final RemoteFile mFolder;
    /**
     * Reset to true at the start of each execute; a failed or cancelled refresh, reported through
     * the refresh callback, or a failed file sets it to false.
     */
    private boolean mSuccess = true;

    public DownloadFolderTask(final RemoteFile folder, boolean useAltStorage, boolean userRequested, boolean uiRequested)
    {
        super(useAltStorage, userRequested, uiRequested);
        mFolder = folder;

        // Starts a refresh at construction; when it finishes, the total is set from the folder's
        // child count, which may include subfolders until execute counts files only.
        mFolder.updateIfNecessary(new SyncTaskListener() {
            @Override
            public void onTaskWasCancelled(SyncTask task) {
            }

            @Override
            public void onTaskDidFinish(SyncTask task, boolean success) {
                setTotalItems(mFolder.getNumChildren());
            }
        });

        // A known nonzero child count is used at once; otherwise mTotalItems keeps its default of
        // 1.
        if (mFolder.getNumChildren() != 0) {
            setTotalItems(mFolder.getNumChildren());
        }
    }
    
    @Override
    protected List<String> getServerIds() {
        return Arrays.asList(mFolder.getServerId());
    }

    @Override
    public boolean execute() throws Exception
    {
        boolean result = false;
        if (!mFolder.isDir()) {
            return result;
        }

        mSuccess = true;
        setProcessedItems(0);
        setCompletedItems(0);

        notifyWillBegin();

        // Wakes the waiting thread once the folder update has finished
        final boolean[] updateFinished = { false };
        SyncTaskListener listener = new SyncTaskListener()
        {
            public void onTaskDidFinish(final SyncTask task, final boolean success)
            {
                if (!success) {
                    mSuccess = false;
                }

                synchronized (mFolder) {
                    updateFinished[0] = true;
                    mFolder.notifyAll();
                }
            }

            public void onTaskWasCancelled(final SyncTask task)
            {
                mSuccess = false;

                synchronized (mFolder) 
                {
                    updateFinished[0] = true;
                    mFolder.notifyAll();
                }
            }
        };
        
        // Waits only when updateIfNecessary returns true. The flag is read under the same monitor
        // the callback uses, so a refresh that finishes before the wait starts is not missed.
        // After 30 seconds the task goes on with the folder as it is.
        if (mFolder.updateIfNecessary(listener))
        {
            synchronized (mFolder)
            {
                if (!updateFinished[0]) {
                    mFolder.wait(30 * 1000);
                }
            }
        }

        if (!mSuccess) {
            return mSuccess;
        }

        // Looks the folder up again by id and keeps only the entries whose isFile is true.
        RemoteFile rootFolder = RemoteFile.getById(mFolder.getId());
        List<RemoteFile> files = new ArrayList<RemoteFile>();
        for (RemoteFile file : rootFolder.getChildren()) {
            if (file.isFile()) {
                files.add(file);
            }
        }

        // The total becomes the file count, replacing the child count set earlier.
        setTotalItems(files.size());

        for (RemoteFile file : files) {
            // Checked before each file; the RequestCancelled thrown here makes run record
            // CANCELLED.
            if (isCancelled()) {
                throw new RequestCancelled();
            }

            // A failed file still counts as processed but not as completed, and no progress is
            // sent for it.
            if (!downloadFile(file)) {
                mSuccess = false;
            } else {
                setCompletedItems(getCompletedItems() + 1);
                notifyProgress(getCompletedItems(), getTotalItems());
            }
            setProcessedItems(getProcessedItems() + 1);
        }

        result = mSuccess;
        return result;
    }

    private boolean downloadFile(RemoteFile file) throws RemoteServerException {
        // As executeSubTasks works, only the first transfer task of a file decides whether that
        // file counts as downloaded.
        List<SyncTask> files = UserDownload.createTransferTasks(file, shouldUseAltStorage());
        return executeSubTasks(files);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Adds the folder's hash to the flag-based hash of TransferSyncTask, so tasks that are
        // equal here also hash alike.
        result = prime * result
                + ((mFolder == null) ? 0 : mFolder.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        DownloadFolderTask other = (DownloadFolderTask) obj;
        // Two tasks are equal when they have the same class, the same request flags and equal
        // folders, with a null folder matching only a null folder.
        if (mFolder == null) {
            if (other.mFolder != null)
                return false;
        } else if (!mFolder.equals(other.mFolder))
            return false;
        return true;
    }
}
