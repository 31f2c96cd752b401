/*
 * Base class for one user-requested transfer: a remote file, a main transfer task that is built on
 * demand, and bookkeeping for retries. Subclasses save themselves to a key/value map with
 * getItemData. createFromItemData rebuilds them by choosing a subclass from the map's "type" value
 * and calling loadItemData. The main task exists only after setMainTask, which getMainTask(true)
 * and canStart reach through getTransferTasks. Until then, status reads QUEUED and the UI item
 * shows a pending text. The constructor adds the transfer to its own listener list, so
 * onTaskDidFinish and onTaskWasCancelled set the retry flag that shouldRestart checks.
 */
package com.elrador.sync.transfers;

import android.content.res.Resources;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.SyncTask.SyncTaskListener;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.files.DownloadCollectionTask;
import com.elrador.utils.APIHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class UserTransfer implements SyncTaskListener {

	/**
	 * May be null when a no-file constructor is used; getFriendlyName, toZumoTransferItem,
	 * hashCode and equals all allow for that.
	 */
	private RemoteFile file;
	private List<SyncTaskListener> listeners;
	private boolean useAltExternalStorage;

	/**
	 * Null until setMainTask; while null, getStatus reports QUEUED and toZumoTransferItem fills in
	 * only the pending text.
	 */
	private TransferSyncTask mainTask;

	/**
	 * Counts every finished run, failed or not, and is read and written only in synchronized
	 * methods.
	 */
	private int timesRun = 0;
	private boolean shouldRestart = false;
	
	private long timestamp = 0;
	
	public UserTransfer() {
		this(null, null);
	}

	public UserTransfer(SyncTaskListener listener) {
		this(null, listener);
	}

	/**
	 * The transfer adds itself before the caller's listener, so it is always the first entry in
	 * the list.
	 */
	public UserTransfer(RemoteFile file, SyncTaskListener listener) {
		this.file = file;
		listeners = new LinkedList<SyncTaskListener>();
		addListener(this);
		if (listener != null) {
			addListener(listener);
		}
	}

	protected abstract boolean loadItemData(Map<String, Object> item);

	public abstract Map<String, Object> getItemData();
	
	public abstract List<SyncTask> getTransferTasks();
	
	public abstract String getTag();

	public RemoteFile getFile() {
		return file;
	}

	public void setFile(RemoteFile file) {
		this.file = file;
	}

	public void addListener(SyncTaskListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public List<SyncTaskListener> getListeners() {
		return listeners;
	}

	/**
	 * Example: a map with type "photo_album" yields a PhotoAlbumDownload if its loadItemData
	 * returns true, and null if it returns false. An unknown type also returns null.
	 */
	public static UserTransfer createFromItemData(Map<String, Object> item) {
		UserTransfer transfer = null;

		String type = APIHelper.getValue(item, "type", null);

		if (type.equals("download")) {
			transfer = new UserDownload();
		} else if(type.equals("music_group")) {
			transfer = new MusicGroupDownload();
		} else if(type.equals("photo_album")) {
			transfer = new PhotoAlbumDownload();
		} else if(type.equals("video_download")) {
			// Built with no video; loadItemData below must find the node, or the result is
			// discarded.
			transfer = new VideoFolderDownload(null, null);
		} 

		if (transfer != null && !transfer.loadItemData(item)) {
			transfer = null;
		}

		return transfer;
	}
	

	public boolean shouldUseAltExternalStorage() {
        return useAltExternalStorage;
    }

    public void setUseAltExternalStorage(boolean useAltExternalStorage) {
        this.useAltExternalStorage = useAltExternalStorage;
    }

    /**
     * With track true and no task yet, this depends on getTransferTasks storing its task through
     * setMainTask, as VideoFolderDownload does; if it does not, the result is still null.
     */
    public final TransferSyncTask getMainTask(boolean track) {
        if (mainTask == null && track) {
            getTransferTasks();
        }
        
        return mainTask;
    }
    
	public final TransferSyncTask getMainTask() {

		return getMainTask(false);
	}

	/**
	 * Gives the task this transfer's tag; passing null (as reset does) makes the next tracked
	 * getMainTask build a new task.
	 */
	public final void setMainTask(TransferSyncTask task) {
		mainTask = task;
		if (mainTask != null) {
			mainTask.setTag(getTag());
		}
	}

	public void reset() {
		setMainTask(null);
	}

	public String getFriendlyName() {
        return (file != null) ? file.getFileName() : null;
    }

    /**
     * Example: a collection task with 3 of 10 items done gives completed 3 and total 10. Any other
     * task gives 1/1 once SUCCEEDED, otherwise 0/1.
     */
    public ZumoTransferItem toZumoTransferItem() {
		ZumoFile zFile = (file == null) ? null : file.asZumoFile();
		ZumoTransferItem transferItem = new ZumoTransferItem(getTag(), zFile, false);
		
		
		transferItem.setFriendlyName(getFriendlyName());
		transferItem.setStatus(getStatus());
		
		String statusString = "";
		if (mainTask != null) {
		    statusString = mainTask.getStatusString();
			if (mainTask instanceof DownloadCollectionTask) {
		        transferItem.setCompleted(((DownloadCollectionTask)getMainTask()).getCompletedItems());
		        transferItem.setTotal(((DownloadCollectionTask)getMainTask()).getTotalItems());
		    } else {
		        transferItem.setCompleted((getStatus() == TaskStatus.SUCCEEDED) ? 1 : 0);
		        transferItem.setTotal(1);
		    }
			
			transferItem.setTimeStamp(timestamp);
		} else {
			// With no task, completed, total and timestamp stay unset, and the status text comes
			// from app resources if they are available.
			Resources r = ZumoDroid.getInstance().getResources();
			if (r != null) {
				statusString = r.getString(R.string.download_title_download_pending);
			}
		}
		transferItem.setStatusString(statusString);
		
		return transferItem;
	}

	public TaskStatus getStatus() {
		return (mainTask != null) ? mainTask.getStatus() : TaskStatus.QUEUED;
	}
	
	/**
	 * Example: if the second run failed on connectivity, status is FAILED and the task can start,
	 * this returns true; after a third finish timesRun is 3 and it returns false. getStatus is
	 * FAILED only when mainTask exists, so the last check is reached only with a task.
	 */
	public synchronized boolean shouldRestart() {
	    return (timesRun < 3 &&
                shouldRestart &&
                getStatus() == TaskStatus.FAILED &&
                mainTask.canStart());
	}

	public boolean canStart() {
		// Builds the main task first if it is missing.
		return getMainTask(true).canStart();
	}
	
	@Override
	public synchronized void onTaskDidFinish(SyncTask task, boolean success) {
        // Counted before the outcome is checked, so successful runs also use up one of the three
        // allowed runs.
        timesRun++;
	    
	    // Only connectivity failures are worth retrying
	    if (!success) {
	        RemoteServerException e = task.getFailingException();
            if (e != null && e.isConnectivityIssue()) {
                shouldRestart = true;
                return;
            }
        }
	    shouldRestart = false;
	}
	
	@Override
	public synchronized void onTaskWasCancelled(SyncTask task) {
	    shouldRestart = false;
	}
	
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: two different subclasses for the same file are never equal.
		if (getClass() != obj.getClass())
			return false;
		UserTransfer other = (UserTransfer) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}
	
	public void setTimeStamp(long currentTime) {
	    timestamp = currentTime;
	}
}
