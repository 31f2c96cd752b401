package com.elrador.droid.interfaces;

/**
 * The listener receives true while a sync is running and false otherwise.
 */
public interface SyncManagerListener {
	/**
	 * Called when the sync status changes
	 * 
	 * @param isSyncing - Is a sync in progress
	 */
	public void syncStatus(boolean isSyncing);
}
