/*
 * Fetches a server's per-category metadata counts and last-modified times, stores the counts in
 * sync settings, and then asks the sync manager to resync metadata only for the categories whose
 * server change time is newer than the locally recorded sync time. When the server answers the
 * counts request with error code 404, nothing is stored and every file category is queued instead.
 * Any other remote error propagates out of execute, so no settings are written and no sync is
 * queued. Equality and hashing combine the superclass result with the server.
 */
package com.elrador.sync.media;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.MetadataCounts;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class MetadataCountsSyncTask extends SyncTask
{
    /** Log TAG string */
    private static final String TAG = MetadataCountsSyncTask.class.getSimpleName();

    /** The ZumoServer to perform the work on */
    private final ZumoServer mServer;

    /**
     * Constructor.
     * 
     * @param server the server whose metadata counts are fetched
     */
    public MetadataCountsSyncTask(ZumoServer server)
    {
        super();

        mServer = server;
    }

    /**
     * @see com.elrador.sync.SyncTask#getPriority()
     */
    @Override
    public SyncManager.Priority getPriority()
    {
        return SyncManager.Priority.MEDIUM;
    }

    /**
     * @see com.elrador.sync.SyncTask#execute()
     */
    @Override
    public boolean execute() throws Exception
    {
        MetadataCounts metadataCounts = null;
        try
        {
            metadataCounts = mServer.getMetadataCounts(true);
        }
        catch(RemoteServerException rse)
        {
            // Only a 404 is tolerated. It leaves metadataCounts null, which routes control to the
            // branch below that queues all categories.
            if (rse.errorCode() == 404)
            {
                // API not implemented on server
                Log.e(TAG, "Metadata counts API unavailable on server:"
                           + mServer.getServerInfo(),
                      rse);
            }
            else
            {
                // Any other error code escapes execute before any setting is written or any sync
                // is requested.
                throw rse;
            }
        }

        Set<FileCategory> categories;
        if (metadataCounts != null)
        {
            // Counts and sync times are keyed by server id, so each server keeps its own values.
            String serverId = mServer.getServerInfo().getServerId();

            // API was implemented - update counts in sync settings
            SyncSettings.setSongSyncCount(serverId, metadataCounts.getSongCount());
            SyncSettings.setAlbumSyncCount(serverId, metadataCounts.getAlbumCount());
            SyncSettings.setPlaylistSyncCount(serverId, metadataCounts.getPlaylistCount());
            SyncSettings.setVideoSyncCount(serverId, metadataCounts.getVideoCount());
            SyncSettings.setPhotoSyncCount(serverId, metadataCounts.getPhotoCount());

            // create a subset of categories to be re-synced based on time changes
            categories = new HashSet<FileCategory>(3);

            // The comparison is strictly greater-than. For example, with a stored sync time of
            // 1000, a server time of 1000 adds nothing and 1001 adds Music.
            if (metadataCounts.getLastModifiedSongsTime() > SyncSettings.getMediaSyncTime(FileCategory.Music,
                                                                                          serverId))
            {
                categories.add(FileCategory.Music);
            }

            // The albums change time is checked against the Photo collection sync time, so a newer
            // album change queues Photo.
            if (metadataCounts.getLastModifiedAlbumsTime() > SyncSettings.getCollectionSyncTime(FileCategory.Photo,
                                                                                                serverId))
            {
                categories.add(FileCategory.Photo);
            }

            // The playlists change time is checked against the Music collection sync time. The set
            // keeps Music only once if both song and playlist times are newer.
            if (metadataCounts.getLastModifiedPlaylistsTime() > SyncSettings.getCollectionSyncTime(FileCategory.Music,
                                                                                                    serverId))
            {
                categories.add(FileCategory.Music);
            }

            if (metadataCounts.getLastModifiedVideosTime() > SyncSettings.getMediaSyncTime(FileCategory.Video,
                                                                                            serverId))
            {
                categories.add(FileCategory.Video);
            }
        }
        else
        {
            // Metadata counts API unavailable on server - Queue a sync task for all file categories
            categories = EnumSet.allOf(FileCategory.class);
        }

        // This call is reached even when no time check passed, and in that case the categories set
        // is empty.
        SyncManager.getInstance().syncMetadata(mServer, categories);
        // Returns false in the 404 fallback even though a full sync was queued. It returns true
        // only when counts were actually read.
        return metadataCounts != null;
    }

    /**
     * @see com.elrador.sync.SyncTask#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the superclass hash with the server's hash, matching the fields compared in
        // equals.
        result = prime * result + ((mServer == null) ? 0 : mServer.hashCode());
        return result;
    }

    /**
     * @see com.elrador.sync.SyncTask#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals this one.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        MetadataCountsSyncTask other = (MetadataCountsSyncTask) obj;
        if (mServer == null)
        {
            if (other.mServer != null)
            {
                return false;
            }
        }
        else if (!mServer.equals(other.mServer))
        {
            return false;
        }
        return true;
    }

    /**
     * Identify this object so we know the server we're trying to sync and which user is doing it
     * 
     * @see com.elrador.sync.SyncTask#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        // The user is read from the authentication manager at call time, not from anything this
        // task stores.
        sb.append(" User=").append(AuthenticationManager.getInstance().getCredentials());
        return sb.toString();
    }
}
