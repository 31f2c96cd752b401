/*
 * Runs a photo metadata sync for one server as a queued task. execute only acts when photo
 * metadata syncing is enabled and the server is online or a reset was requested. It can wipe and
 * re-fetch the server's photos and albums, then pulls album changes through MetadataSync. Two
 * inner delegates adapt MetadataSync to photos and to photo albums: remote change query,
 * conversion to local records, bulk insert, reset SQL, broadcast names and page size. Both share
 * this task's sentMetadataStart flag, so the start status goes out at most once and the finally
 * block sends the matching end status.
 */
package com.elrador.sync.media;

import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.api.parcelable.sync.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.constants.FileCategory;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.PhotoInfo;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

/**
 * Sync photos and photo albums for a server. Runs with MEDIUM priority.
 * 
 */
public class PhotoSyncTask extends SyncTask {

    private static final String TAG = PhotoSyncTask.class.getSimpleName();

    /**
     * Number of photo syncs currently between startingSync and endingSync across all instances;
     * only read or changed inside the static synchronized methods below.
     */
    private static int syncCount = 0;

    /**
     * Stays true until every sync that reached startingSync has also reached endingSync in its
     * finally block.
     */
    public static synchronized boolean isDoingWork() {
        return syncCount != 0;
    }

    /**
     * Registers the server with MetadataSync before counting; endingSync undoes the two steps in
     * reverse order.
     */
    private static synchronized void startingSync(final ZumoServer server) {
        MetadataSync.startingSync(server);
        syncCount++;
    }

    private static synchronized void endingSync(final ZumoServer server) {
        syncCount--;
        MetadataSync.endingSync(server);
    }

    private final ZumoServer server;
    /**
     * When true, execute first wipes this server's photos and albums, and it runs even while the
     * server is offline.
     */
    private final boolean forceReset;

    /**
     * Inner instance, so it can read this task's server and set its sentMetadataStart flag; used
     * here only for the photo reset step.
     */
    private final MetadataSync.Delegate<ZumoPhoto, PhotoInfo, PhotoSyncResults> PHOTO_SYNC_DELEGATE =
            new MetadataSync.Delegate<ZumoPhoto, PhotoInfo, PhotoSyncResults>() {
        @Override
        public PhotoSyncResults getChanged(final String serverId, final long mtime, final long startId, final int fileCount)
                throws RemoteServerException {
            // Passes the change time, start id and count through to ZumoManager unchanged.
            return ZumoManager.getInstance().getChangedPhotos(serverId, mtime, startId, fileCount);
        }

        @Override
        public void sendMetadataUpdateStart() {
            // Only the first call per task broadcasts; the flag is shared with the album delegate,
            // so a start sent by either one suppresses the other.
            if (!sentMetadataStart) {
                MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
                sentMetadataStart = true;
            }
        }

        @Override
        public PhotoSyncResults getResetResults(final String serverId) {
            return new PhotoSyncResults(serverId, 205L, 1L, null);
        }

        @Override
        public PhotoInfo updateFromServer(ZumoPhoto localFile, boolean updateLastSyncTimestamp) {
            return PhotoInfo.updateFromServer(localFile, updateLastSyncTimestamp);
        }

        @Override
        public DatabaseUtils.InsertHelper getInsertHelper() {
            return PhotoInfo.getInsertHelper();
        }

        @Override
        public void performBulkInsert(DatabaseUtils.InsertHelper ih, List<PhotoInfo> localItems) {
            PhotoInfo.performBulkInsert(ih, localItems);
        }

        @Override
        public FileCategory getCategory() {
            return FileCategory.Photo;
        }

        @Override
        public SQL getContentResetByServerQuery() {
            return SQL.PHOTO_DELETE_BY_SERVER;
        }

        @Override
        public String getBroadcastToRefreshUI() {
            // Both delegates use the same UI refresh action, so photo and album updates reach the
            // same receivers.
            return "com.elrador.droid.action.ACTION_SYNC_PHOTOS";
        }

        @Override
        public String getUpdateBroadcastSyncExtrasKey() {
            // The extras key differs from the album delegate's, letting receivers tell photo
            // results from album results under the shared action.
            return "com.motorola.motocast.sync.photoSyncResults";
        }
        @Override
        public int getPageSize() {
            // Photos are paged 200 at a time, albums 100.
            return 200;
        }
    };

    /**
     * Drives both the album reset and the regular album sync in execute.
     */
    private final MetadataSync.Delegate<ZumoPhotoAlbum, PhotoAlbum, PhotoAlbumSyncResults> PHOTO_ALBUM_SYNC_DELEGATE =
            new MetadataSync.Delegate<ZumoPhotoAlbum, PhotoAlbum, PhotoAlbumSyncResults>() {
        @Override
        public PhotoAlbumSyncResults getChanged(final String serverId, final long mtime, final long startId, final int fileCount)
                throws RemoteServerException {
            return ZumoManager.getInstance().getChangedPhotoAlbums(serverId, mtime, startId, fileCount, true, true);
        }

        @Override
        public void sendMetadataUpdateStart() {
            if (!sentMetadataStart) {
                MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
                sentMetadataStart = true;
            }
        }

        @Override
        public PhotoAlbumSyncResults getResetResults(final String serverId) {
            return new PhotoAlbumSyncResults(serverId, 205L, 1L, null);
        }

        @Override
        public PhotoAlbum updateFromServer(ZumoPhotoAlbum localFile, boolean updateLastSyncTimestamp) {
            // Unlike the photo delegate, passes an extra true flag to PhotoAlbum.updateFromServer.
            return PhotoAlbum.updateFromServer(localFile, true, updateLastSyncTimestamp);
        }

        @Override
        public DatabaseUtils.InsertHelper getInsertHelper() {
            return PhotoAlbum.getInsertHelper();
        }

        @Override
        public void performBulkInsert(DatabaseUtils.InsertHelper ih, List<PhotoAlbum> localItems) {
            PhotoAlbum.performBulkInsert(ih, localItems);
        }

        @Override
        public FileCategory getCategory() {
            // Albums report the Photo category, so start and end statuses from either delegate
            // carry Photo, the same category the finally block in execute sends.
            return FileCategory.Photo;
        }

        @Override
        public SQL getContentResetByServerQuery() {
            return SQL.PHOTO_ALBUM_DELETE_BY_SERVER;
        }

        @Override
        public String getBroadcastToRefreshUI() {
            return "com.elrador.droid.action.ACTION_SYNC_PHOTOS";
        }

        @Override
        public String getUpdateBroadcastSyncExtrasKey() {
            return "com.motorola.motocast.sync.photoAlbumSyncResults";
        }

        @Override
        public int getPageSize() {
            return 100;
        }

    };

    // Whether the metadata sync start status has been broadcast for this task.
    private boolean sentMetadataStart = false;

    /**
     * Takes no listener, unlike the thumbnail and video tasks.
     */
    public PhotoSyncTask(final ZumoServer server, final boolean forceReset) {
        this.server = server;
        this.forceReset = forceReset;
    }

    @Override
    public SyncManager.Priority getPriority() {
        // Fixed at MEDIUM whether or not forceReset is set.
        return SyncManager.Priority.MEDIUM;
    }

    @Override
    public boolean execute() throws RemoteServerException {
        // With photo metadata syncing turned off nothing runs, even with forceReset, and true is
        // still returned.
        if (ZumoDroid.getInstance().syncMetadata(FileCategory.Photo)) {
            // forceReset lets an offline server still go through the reset step below.
            if (server.isOnline() || forceReset) {
                // Counted before the try, so the endingSync in finally always balances it.
                startingSync(server);
                try {
                    Log.d(TAG, "Syncing photos for server: " + server);
                    if (forceReset) {
                        // Photos are reset before albums.
                        MetadataSync.resetMediaForServer(server, PHOTO_SYNC_DELEGATE);
                        MetadataSync.resetCollectionsFromServer(server, PHOTO_ALBUM_SYNC_DELEGATE);
                    }

                    // Checked again because the block may have been entered offline for a reset;
                    // album changes are pulled only while online.
                    if (server.isOnline()) {
                        MetadataSync.syncCollectionsFromServer(server, PHOTO_ALBUM_SYNC_DELEGATE);
                    }
                } finally {
                    // The end status is sent only if a delegate sent the start status, so
                    // listeners never get an end without a start.
                    if (sentMetadataStart) {
                        MetadataSync.sendMetadataSyncStatus(server, FileCategory.Photo, false);
                    }
                    endingSync(server);
                }
            }
        }
        // Any RemoteServerException from the sync calls propagates after the finally block; a
        // normal return is always true, even when no work was done.
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the usual boolean hash constants; together with super.hashCode and
        // server this covers exactly what equals compares.
        result = (prime * result) + (forceReset ? 1231 : 1237);
        result = (prime * result) + (server == null ? 0 : server.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = true;
        if (this != obj) {
            if (!super.equals(obj)) {
                result = false;
            } else if (!(obj instanceof PhotoSyncTask)) {
                result = false;
            } else {
                final PhotoSyncTask other = (PhotoSyncTask) obj;
                if (forceReset != other.forceReset) {
                    result = false;
                } else if (server == null) {
                    if (other.server != null) {
                        result = false;
                    }
                } else if (!server.equals(other.server)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + " Server=" + server;
    }
}
