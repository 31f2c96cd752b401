/*
 * Syncs song and playlist metadata for one server by handing MetadataSync two delegates, one per
 * record type. Each delegate supplies the paged server call, the local insert helpers, the reset
 * query, broadcast names and a page size. execute proceeds only when metadata sync is enabled for
 * Music and the server is either online or a forced reset was requested. A reset clears cached
 * songs and playlists first, and new data is fetched only while the server is online. A static
 * counter tracks how many music syncs are in flight, and the start status goes out at most once
 * per task. The finally block sends the matching end status and an ending broadcast.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;
import com.elrador.constants.FileCategory;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Playlist;
import com.elrador.file.SongInfo;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class MusicSyncTask extends SyncTask
{
    /** Log TAG */
    private static final String TAG = MusicSyncTask.class.getSimpleName();

    /** count of the number of music Sync tasks running */
    private static int syncCount = 0;

    private final ZumoServer server;

    private final boolean forceReset;

    /**
     * The song delegate requests pages of 200 and reports under the Music category.
     */
    private final MetadataSync.Delegate<ZumoSong, SongInfo, MusicSyncResults> MUSIC_SYNC_DELEGATE = new MetadataSync.Delegate<ZumoSong, SongInfo, MusicSyncResults>()
    {
        public MusicSyncResults getChanged(String serverId, long mtime, long startId, int size)
                throws RemoteServerException
        {
            return ZumoManager.getInstance().getChangedSongs(serverId, mtime, startId, size);
        }

        // Both delegates read and set the enclosing task's sentMetadataStart flag. Whichever one
        // starts an update first sends the start status, and the other then sends nothing.
        public void sendMetadataUpdateStart()
        {
            // Abort if already sent
            if (sentMetadataStart)
                return;

            MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
            sentMetadataStart = true;
        }

        public MusicSyncResults getResetResults(String serverId)
        {
            // Builds the reset result locally for the given server id, without a server call.
            return new MusicSyncResults(serverId, 205L, 1, null);
        }

        public SongInfo updateFromServer(ZumoSong data, boolean saveImmediately)
        {
            return SongInfo.updateFromServer(data, saveImmediately);
        }

        public DatabaseUtils.InsertHelper getInsertHelper()
        {
            return SongInfo.getInsertHelper();
        }

        public void performBulkInsert(DatabaseUtils.InsertHelper insertHelper, List<SongInfo> entries)
        {
            SongInfo.performBulkInsert(insertHelper, entries);
        }

        public FileCategory getCategory()
        {
            return FileCategory.Music;
        }

        public SQL getContentResetByServerQuery()
        {
            return SQL.SONG_DELETE_BY_SERVER;
        }

        public String getBroadcastToRefreshUI()
        {
            return "com.elrador.droid.action.ACTION_SYNC_MUSIC";
        }

        public String getUpdateBroadcastSyncExtrasKey()
        {
            return "com.motorola.motocast.sync.musicSyncResults";
        }

        public int getPageSize()
        {
            return 200;
        }
    };

    /**
     * The playlist delegate requests pages of 10. It shares the Music category and the UI refresh
     * action with the song delegate but uses its own delete query and extras key.
     */
    private final MetadataSync.Delegate<ZumoPlaylist, Playlist, PlaylistSyncResults> PLAYLIST_SYNC_DELEGATE = new MetadataSync.Delegate<ZumoPlaylist, Playlist, PlaylistSyncResults>()
    {
        public PlaylistSyncResults getChanged(String serverId, long mtime, long startId, int size)
                throws RemoteServerException
        {
            return ZumoManager.getInstance().getChangedPlaylists(serverId, mtime, startId, size);
        }

        public void sendMetadataUpdateStart()
        {
            // Abort if already sent
            if (sentMetadataStart)
                return;

            MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
            sentMetadataStart = true;
        }

        public PlaylistSyncResults getResetResults(String serverId)
        {
            return new PlaylistSyncResults(serverId, 205L,
                                           1,
                                           null);
        }

        public Playlist updateFromServer(ZumoPlaylist data, boolean saveImmediately)
        {
            return Playlist.updateFromServer(data, saveImmediately);
        }

        public DatabaseUtils.InsertHelper getInsertHelper()
        {
            return Playlist.getInsertHelper();
        }

        public void performBulkInsert(DatabaseUtils.InsertHelper insertHelper, List<Playlist> entries)
        {
            Playlist.performBulkInsert(insertHelper, entries);
        }

        public FileCategory getCategory()
        {
            return FileCategory.Music;
        }

        public SQL getContentResetByServerQuery()
        {
            return SQL.PLAYLIST_DELETE_BY_SERVER;
        }

        public String getBroadcastToRefreshUI()
        {
            return "com.elrador.droid.action.ACTION_SYNC_MUSIC";
        }

        public String getUpdateBroadcastSyncExtrasKey()
        {
            return "com.motorola.motocast.sync.playlistSyncResults";
        }

        public int getPageSize()
        {
            return 10;
        }
    };

    /**
     * Set by either delegate and read in execute's finally block to decide whether an end status
     * is owed. Nothing in this class clears it, so it stays true for the life of the task.
     */
    private boolean sentMetadataStart = false;

    /**
     * Synchronized on the class so the read sees the latest counter value written by other
     * threads.
     */
    public static synchronized boolean isDoingWork()
    {
        return syncCount != 0;
    }

    private static synchronized void startingSync(ZumoServer server)
    {
        MetadataSync.startingSync(server);
        syncCount++;
    }

    /**
     * Runs once for each startingSync, in execute's finally block, so the counter returns to its
     * previous value even when a sync step throws. The ending broadcast is sent on every such
     * exit.
     */
    private static synchronized void endingSync(ZumoServer server)
    {
        syncCount--;
        MetadataSync.endingSync(server);
        Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_MUSIC_ENDING");
        ZumoDroid.getInstance().sendBroadcast(intent);
    }

    /**
     * @param server  Server the SyncTask should perform work on
     * @param forceReset  <code>true</code> if should be a "fresh" sync
     */
    public MusicSyncTask(ZumoServer server, boolean forceReset) {
        super();
        this.server = server;
        this.forceReset = forceReset;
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
    public boolean execute()
    {
        // Example: an offline server with forceReset true still enters here, wipes local songs and
        // playlists, and skips the fetch below. An offline server without a reset does nothing at
        // all.
        if (ZumoDroid.getInstance().syncMetadata(FileCategory.Music) && (server.isOnline() || forceReset))
        {
            startingSync(server);
            try
            {
                Log.d(TAG, "Syncing music for server: " + server);

                // Local data is cleared before any server request, so the fetch that follows
                // repopulates the tables from scratch.
                if (forceReset)
                {
                    // Clean-out cached data before making Server API requests
                    MetadataSync.resetMediaForServer(server, MUSIC_SYNC_DELEGATE);
                    MetadataSync.resetCollectionsFromServer(server, PLAYLIST_SYNC_DELEGATE);
                }

                // Retrieve music & collection metadata from the server
                if (server.isOnline())
                {
                    // Songs are synced before playlists, and each uses its own delegate's page
                    // size.
                    MetadataSync.syncMediaFromServer(server, MUSIC_SYNC_DELEGATE);
                    MetadataSync.syncCollectionsFromServer(server, PLAYLIST_SYNC_DELEGATE);
                }
            }
            finally
            {
                // The end status is sent only if a start status went out, so listeners receive
                // them in pairs.
                if (sentMetadataStart)
                {
                    MetadataSync.sendMetadataSyncStatus(server, FileCategory.Music, false);
                }
                endingSync(server);
            }
        }
        // Returns true whether or not the gate passed and whatever the sync did.
        return true;
    }

    /**
     * @see com.elrador.sync.SyncTask#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (forceReset ? 1231 : 1237);
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        return result;
    }

    /**
     * @see com.elrador.sync.SyncTask#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Uses instanceof rather than an exact class check, so a subclass instance with the same
        // fields can compare equal.
        if (!(obj instanceof MusicSyncTask))
            return false;
        MusicSyncTask other = (MusicSyncTask) obj;
        if (forceReset != other.forceReset)
            return false;
        if (server == null)
        {
            if (other.server != null)
                return false;
        }
        else if (!server.equals(other.server))
            return false;
        return true;
    }

    //CHECKSTYLE:OFF
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" Server=").append(server);
        return sb.toString();
    }
    //CHECKSTYLE:ON
}
