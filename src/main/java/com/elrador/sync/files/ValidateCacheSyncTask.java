/*
 * Periodically walks the local file cache and asks RemoteFile to revalidate every complete
 * downloaded or streamed entry. enqueueIfNecessary limits how often a task is enqueued through the
 * shared timestamp sLastCheck, which execute updates only after a full pass over the cache while
 * external storage is available.
 */
package com.elrador.sync.files;

import android.text.format.DateUtils;
import android.util.Log;

import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class ValidateCacheSyncTask extends SyncTask {

    private static final String TAG = ValidateCacheSyncTask.class.getSimpleName();
    /**
     * Shared by all instances; starting at zero means the first call after process start always
     * enqueues.
     */
    private static long sLastCheck = 0;

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

    public static boolean enqueueIfNecessary() {
        // True when more than five minutes have passed since the last finished pass; a pass that
        // never finishes keeps this true.
        if (System.currentTimeMillis() - sLastCheck > DateUtils.MINUTE_IN_MILLIS * 5) {
            Log.d(TAG, "Adding validate cache sync task, lastCheck=" + sLastCheck);
            return new ValidateCacheSyncTask().enqueue();
        } else {
            Log.d(TAG, "No reason to add validate cache sync task, lastCheck=" + sLastCheck);
        }

        return false;
    }

    @Override
    public boolean execute() {
        if (Storage.isExternalStorageAvailable()) {
            long lastCachedFileId = -1;
            List<CachedFile> list;

            do {
                // Reads pages of 100, each starting after the id of the previous page's last
                // entry; for example, a page ending at id 250 makes the next call pass 250.
                list = CachedFile.getAllCachedFiles(100, lastCachedFileId);
                if (list == null || list.isEmpty()) {
                    break;
                }

                for (final CachedFile cachedFile : list) {
                    // Incomplete entries and other resource types are skipped.
                    if (cachedFile.isComplete() && (cachedFile.getType() == ResourceType.DOWNLOAD
                                || cachedFile.getType() == ResourceType.STREAM)) {
                        Log.d(TAG, "Validating " + cachedFile);
                        //CachedFile stores a resource that was either downloaded or streamed.
                        //RemoteFile decides whether it is still valid.
                        RemoteFile.validateResourceCached(cachedFile);
                    }
                }

                lastCachedFileId = list.get(list.size() - 1).getId();
            } while (list != null && !list.isEmpty());

            sLastCheck = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Every instance equals every other instance and hashes to the same constant.
     */
    public boolean equals(Object o) {
        return o != null && o instanceof ValidateCacheSyncTask;
    }

    public int hashCode() {
        return 23;
    }
}
