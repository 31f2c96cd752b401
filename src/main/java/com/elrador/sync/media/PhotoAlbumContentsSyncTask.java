/*
 * Pulls one photo album's contents from a server in pages of 200 and writes each page into the
 * local photo and album-item tables. Each write happens inside a database transaction held under
 * the MetadataSync class lock. The server's returned next id and guid carry the position from one
 * request to the next, and an empty page ends the loop. Failed requests, null replies and runtime
 * errors each cost one of three retries, and every successfully written page restores the budget
 * to three. Only after an empty page is the album stamped with a fetch time and trimmed to the
 * synced item count. A page that adds or changes album items triggers a broadcast naming the index
 * range it covered.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.sync.PhotoAlbumContentsSyncResults;
import com.elrador.db.Database;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.PerfTimer;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.PhotoAlbumItem;
import com.elrador.file.PhotoInfo;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.LinkedList;
import java.util.List;

/**
 * Synchronizes the contents of a single photo album with the Zumo server.
 * 
 */

public class PhotoAlbumContentsSyncTask extends SyncTask
{
    /** Log TAG */
    private static final String TAG = PhotoAlbumContentsSyncTask.class.getSimpleName();

    /** The albumId we are syncing; long. */
    private final long albumId;

    /** The server this album belongs to. */
    private final String serverId;

    /**
     * Construct a new task to sync the contents of albumId from server serverId
     * @param albumId the albumId to sync, long.
     * @param serverId the server holding this album.
     * @param listener the possible listener for any callback when sync is complete.
     */
    public PhotoAlbumContentsSyncTask(long albumId, String serverId, SyncTask.SyncTaskListener listener)
    {
        super(listener);

        this.albumId = albumId;
        this.serverId = serverId;
    }

    /** @see com.elrador.sync.SyncTask#getPriority() */
    @Override
    public SyncManager.Priority getPriority()
    {
        return SyncManager.Priority.HIGH;
    }

    /** @see com.elrador.sync.SyncTask#execute() */
    @Override
    public boolean execute() throws RemoteServerException
    {
        // Counts consecutive failures only, because it is reset after each written page. For
        // example, fail, fail, success, fail leaves 2.
        int retryCount = 3;
        boolean keepGoing = true;
        // A start id of 0 and a null guid request the first page. Later values come from the
        // previous reply.
        long nextId = 0;
        String guid = null;
        PerfTimer timer = new PerfTimer(TAG);
        DatabaseUtils.InsertHelper photoInsertHelper = null;
        DatabaseUtils.InsertHelper albumPhotoInsertHelper = null;
        // Holds file ids in server order. Its size gives each new item its position in the album
        // and, at the end, the total count used for trimming.
        List<Long> endingPhotoAlbumOrder = new LinkedList<Long>();

        // Looked up once before the loop. It is used only after the sync completes.
        PhotoAlbum dbae = PhotoAlbum.getByServerId(albumId, serverId);

        do
        {
            try
            {
                timer.startLap();

                PhotoAlbumContentsSyncResults results;
                try
                {
                    // Any continue inside this do-while jumps to the while condition, so every
                    // failure path rechecks retryCount.
                    results =
                        ZumoManager.getInstance().getPhotoAlbumContents(
                                                                        serverId,
                                                                        albumId,
                                                                        guid,
                                                                        nextId,
                                                                        200L);
                }
                catch(RemoteServerException rse)
                {
                    // A remote error is logged and turned into null, so the null check below
                    // handles it and it costs one retry.
                    results = null;
                    Log.i(TAG, "RemoteServerException getting albumId = " + albumId
                               + " from server =" + serverId, rse);
                }
                catch(NullPointerException npe)
                {
                    // treat an NPE from the server call as a failed attempt
                    Log.e(TAG, "NPE getting albumId = " + albumId + " from server ="
                               + serverId, npe);
                    retryCount--;
                    // If this drops retryCount to 0, the loop exits with keepGoing still true, and
                    // the method returns false.
                    continue;
                }

                if (null == results)
                {
                    Log.e(TAG, "Could not get albumId = " + albumId + " data from server "
                               + serverId);
                    retryCount--;
                    continue;
                }

                // A reply with no result list counts as a failure. An empty list is different: it
                // is the normal end signal handled below.
                if (null == results.getResults())
                {
                    Log.e(TAG, "Could not get albumId = " + albumId + " data from server "
                               + serverId);
                    retryCount--;
                    continue;
                }

                timer.logLap("Received block of data for albumId = " + albumId
                             + " guid = " + guid + " startId = " + nextId + "pageSize = 200"
                             + " from server " + serverId);

                if (!results.getResults().isEmpty())
                {
                    boolean changed = false;

                    // remember where this batch starts, for the broadcast range
                    int originalListSize = endingPhotoAlbumOrder.size();

                    // Serializes this page's database writes with any other code that holds the
                    // MetadataSync class lock.
                    synchronized(MetadataSync.class)
                    {

                        try
                        {
                            // One transaction covers the whole page, so its photo and album-item
                            // rows are written together.
                            Database.getInstance().startTransaction(
                                                                    "Sync albumId = " + albumId
                                                                        + " for server "
                                                                        + serverId);

                            List<PhotoInfo> photoInfoList = new LinkedList<PhotoInfo>();
                            List<PhotoAlbumItem> albumPhotoList = new LinkedList<PhotoAlbumItem>();
                            for(ZumoPhoto zp : results.getResults())
                            {
                                // Passes false for saving immediately, so new records are
                                // collected below and written in one bulk insert.
                                PhotoInfo pi = PhotoInfo.updateFromServer(zp, false);
                                // The position is the list size before this photo's id is
                                // appended, so the album's first photo gets position 0.
                                PhotoAlbumItem pai =
                                    PhotoAlbumItem.update(pi,
                                                          albumId,
                                                          endingPhotoAlbumOrder.size(),
                                                          false);

                                endingPhotoAlbumOrder.add(zp.getFileId());

                                // Only rows flagged as new go into the bulk insert lists.
                                if (pi != null && pi.isNewRecord())
                                {
                                    photoInfoList.add(pi);
                                }

                                // An existing album item with changes also marks the page for
                                // broadcast, even when nothing new is inserted.
                                if (pai != null && pai.hasChanges())
                                {
                                    changed = true;
                                }

                                if (pai != null && pai.isNewRecord())
                                {
                                    albumPhotoList.add(pai);
                                }
                            }

                            if (!photoInfoList.isEmpty())
                            {
                                // Insert helpers are created on first need and then reused across
                                // all later pages of this run.
                                if (null == photoInsertHelper)
                                {
                                    photoInsertHelper = PhotoInfo.getInsertHelper();
                                }
                                PhotoInfo.performBulkInsert(photoInsertHelper, photoInfoList);
                            }

                            if (!albumPhotoList.isEmpty())
                            {
                                if (null == albumPhotoInsertHelper)
                                {
                                    albumPhotoInsertHelper = PhotoAlbumItem.getInsertHelper();
                                }
                                PhotoAlbumItem.performBulkInsert(
                                                                 albumPhotoInsertHelper,
                                                                 albumPhotoList);

                                // ensure we send the batch update
                                changed = true;
                            }
                        }
                        finally
                        {
                            // Ending the transaction in finally closes it even when a write
                            // throws. The RuntimeException then reaches the outer catch and costs
                            // one retry.
                            Database.getInstance().endTransaction(
                                                                  "Sync albumId = " + albumId
                                                                      + " for server "
                                                                      + serverId);
                        }
                    }

                    timer.logLap("Wrote albumId = " + albumId + " to local DB for server "
                                 + serverId);

                    // A fully written page restores the retry budget.
                    retryCount = 3;

                    // The cursor advances only after the page is stored. A failure before this
                    // point makes the next attempt request the same page again.
                    nextId = results.getNextId();
                    guid = results.getGuid();

                    if (changed)
                    {
                        Intent intent =
                            new Intent("com.elrador.droid.action.ACTION_SYNC_PHOTO_ALBUM_CONTENTS");

                        intent.putExtra("com.elrador.file.PhotoAlbum.albumId", albumId);
                        intent.putExtra("com.elrador.file.RemoteFile.serverId", serverId);
                        intent.putExtra("com.elrador.constants.ZDConstants.rangeStart",
                                        originalListSize);
                        intent.putExtra("com.elrador.constants.ZDContants.rangeEnd",
                                        endingPhotoAlbumOrder.size());
                        ZumoDroid.getInstance().sendBroadcast(intent);
                    }
                }
                else
                {
                    // An empty page is the only normal way out of the loop, and it marks the sync
                    // as complete.
                    keepGoing = false;
                }
            }
            catch(RuntimeException e)
            {
                // Runtime errors from parsing or writing a page are logged and cost one retry
                // instead of ending the task.
                Log.e(TAG, "Exception caught in albumId = " + albumId + " sync for server "
                           + serverId, e);
                retryCount--;
            }

        }
        while(keepGoing && (0 < retryCount));

        // Did we sync everything, or do we have more data to sync?
        boolean done = !keepGoing;
        // Only a sync ended by an empty page is complete. Running out of retries leaves the
        // album's fetch time and stored items untouched.
        if (done)
        {
            // ok, we have everything, drop album items beyond the synced count
            dbae.setLastFetched(System.currentTimeMillis());
            dbae.save();

            // Passes the total synced count. For example, if the album had 250 stored items and
            // the server returned 230, the rows beyond 230 are dropped.
            PhotoAlbumItem.deleteExcessRows(
                                            serverId,
                                            albumId,
                                            endingPhotoAlbumOrder.size());
        }

        // Returns false when retries ran out before the server reported the end of the album.
        return done;
    }

    /** @see com.elrador.sync.SyncTask#hashCode() */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the 64-bit album id into an int the same way Long.hashCode does.
        result = prime * result + (int)(albumId ^ (albumId >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    /** @see com.elrador.sync.SyncTask#equals(java.lang.Object) */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        PhotoAlbumContentsSyncTask other = (PhotoAlbumContentsSyncTask) obj;
        if (albumId != other.albumId)
            return false;
        if (serverId == null)
        {
            if (other.serverId != null)
                return false;
        }
        else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }

    //CHECKSTYLE:OFF
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("albumId = ").append(albumId).append(" server =").append(serverId);
        return builder.toString();
    }
}
