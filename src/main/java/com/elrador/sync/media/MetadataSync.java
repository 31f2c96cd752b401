package com.elrador.sync.media;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoMedia;
import com.elrador.api.parcelable.collections.ZumoCollection;
import com.elrador.api.parcelable.sync.SyncResults;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.exceptions.RemoteServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages the changed-media and changed-collection calls of a server into the local database. The
 * paging position is stored in SyncSettings after every page, so an interrupted sync resumes where
 * it stopped. The class lock is also the lock for writing synced metadata to the database.
 */
public class MetadataSync {
    private static final String TAG = MetadataSync.class.getSimpleName();

    /** Server status meaning the client must drop its content for the server and sync again. */
    private static final long STATUS_RESET_CONTENT = 205;

    /** Number of syncs running per server id. */
    private static final Map<String, Integer> syncCounts = new HashMap<String, Integer>();

    /**
     * What a sync task supplies for one kind of metadata: Z is the server item, L the database row
     * and R the page of results.
     */
    public interface Delegate<Z extends Parcelable, L extends DBRow, R extends SyncResults<Z>> {
        R getChanged(String serverId, long mtime, long startId, int size) throws RemoteServerException;

        void sendMetadataUpdateStart();

        /** Results sent out when the content of a server has been reset. */
        R getResetResults(String serverId);

        L updateFromServer(Z data, boolean saveImmediately);

        DatabaseUtils.InsertHelper getInsertHelper();

        void performBulkInsert(DatabaseUtils.InsertHelper insertHelper, List<L> entries);

        FileCategory getCategory();

        /** Deletes every row of the server; takes the server id as its only parameter. */
        SQL getContentResetByServerQuery();

        String getBroadcastToRefreshUI();

        String getUpdateBroadcastSyncExtrasKey();

        int getPageSize();
    }

    public static void startingSync(ZumoServer server) {
        synchronized (syncCounts) {
            String serverId = getServerId(server);
            syncCounts.put(serverId, getCurrentSyncCount(serverId) + 1);
        }
    }

    public static void endingSync(ZumoServer server) {
        synchronized (syncCounts) {
            String serverId = getServerId(server);
            syncCounts.put(serverId, Math.max(0, getCurrentSyncCount(serverId) - 1));
        }
    }

    public static int getCurrentSyncCount(String serverId) {
        synchronized (syncCounts) {
            Integer count = syncCounts.get(serverId == null ? "" : serverId);
            return count == null ? 0 : count;
        }
    }

    /**
     * Tells the dashboard and the device settings that a sync of the category started or ended.
     */
    public static void sendMetadataSyncStatus(ZumoServer server, FileCategory category, boolean syncing) {
        Intent intent = new Intent("com.motorola.motocast.status.SYNC_STATUS_CHANGED");
        intent.putExtra("com.elrador.file.RemoteFile.serverId", getServerId(server));
        intent.putExtra("com.motorola.motocast.status.category", category.name());
        intent.putExtra("com.motorola.motocast.status.syncing", syncing);
        ZumoDroid.getInstance().sendBroadcast(intent);
    }

    /**
     * Passes synced results on to the remote media store, when the build has one. The action is
     * also the key of the results extra.
     */
    public static void sendMetadataUpdate(String action, SyncResults<?> results) throws RemoteException {
        if (action != null && results != null && ZumoDroid.getInstance().shouldSendRemoteMediaStoreUpdate()) {
            Intent intent = new Intent(action);
            intent.putExtra(action, results);
            ZumoDroid.getInstance().sendBroadcast(intent);
        }
    }

    public static <Z extends Parcelable, L extends DBRow, R extends SyncResults<Z>> void resetMediaForServer(
            ZumoServer server, Delegate<Z, L, R> delegate) {
        reset(server, delegate, true);
    }

    public static <Z extends Parcelable, L extends DBRow, R extends SyncResults<Z>> void resetCollectionsFromServer(
            ZumoServer server, Delegate<Z, L, R> delegate) {
        reset(server, delegate, false);
    }

    public static <Z extends Parcelable, L extends DBRow, R extends SyncResults<Z>> void syncMediaFromServer(
            ZumoServer server, Delegate<Z, L, R> delegate) {
        sync(server, delegate, true);
    }

    public static <Z extends Parcelable, L extends DBRow, R extends SyncResults<Z>> void syncCollectionsFromServer(
            ZumoServer server, Delegate<Z, L, R> delegate) {
        sync(server, delegate, false);
    }

    private static <Z extends Parcelable, L extends DBRow, R extends SyncResults<Z>> void reset(
            ZumoServer server, Delegate<Z, L, R> delegate, boolean media) {
        String serverId = getServerId(server);
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot reset metadata for non-existent database.");
            return;
        }
        delegate.sendMetadataUpdateStart();
        synchronized (MetadataSync.class) {
            db.executeQuery(delegate.getContentResetByServerQuery(), serverId);
            storePosition(delegate.getCategory(), serverId, media, 0, 0);
        }
        sendUpdate(delegate.getUpdateBroadcastSyncExtrasKey(), delegate.getResetResults(serverId));
        sendRefresh(delegate, serverId);
    }

    /**
     * Asks for the items changed since the stored sync time, one page at a time, starting after the
     * last id seen. A short or empty page ends the sync, and the server time of the run's first
     * page becomes the new sync time. Status 205 resets the server's content and restarts from
     * the beginning, once per run.
     */
    private static <Z extends Parcelable, L extends DBRow, R extends SyncResults<Z>> void sync(
            ZumoServer server, Delegate<Z, L, R> delegate, boolean media) {
        String serverId = getServerId(server);
        FileCategory category = delegate.getCategory();
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot sync metadata into non-existent database.");
            return;
        }
        long mtime = media ? SyncSettings.getMediaSyncTime(category, serverId)
                : SyncSettings.getCollectionSyncTime(category, serverId);
        long startId = media ? SyncSettings.getMediaSyncOffset(category, serverId)
                : SyncSettings.getCollectionSyncOffset(category, serverId);
        long syncTime = -1;
        boolean wasReset = false;
        DatabaseUtils.InsertHelper insertHelper = null;
        try {
            while (true) {
                R results = delegate.getChanged(serverId, mtime, startId, delegate.getPageSize());
                if (results == null) {
                    Log.w(TAG, "No " + category + " results from " + server);
                    break;
                }
                if (results.getStatus() == STATUS_RESET_CONTENT && !wasReset) {
                    wasReset = true;
                    reset(server, delegate, media);
                    mtime = 0;
                    startId = 0;
                    continue;
                }
                if (syncTime < 0) {
                    syncTime = results.getLastSynced();
                }
                List<Z> items = results.getResults();
                if (items != null && !items.isEmpty()) {
                    delegate.sendMetadataUpdateStart();
                    List<L> inserts = new ArrayList<L>();
                    synchronized (MetadataSync.class) {
                        db.startTransaction("Sync " + category + " for " + serverId);
                        try {
                            for (Z item : items) {
                                L row = delegate.updateFromServer(item, false);
                                if (row != null && row.isNewRecord()) {
                                    inserts.add(row);
                                }
                            }
                            if (!inserts.isEmpty()) {
                                if (insertHelper == null) {
                                    insertHelper = delegate.getInsertHelper();
                                }
                                delegate.performBulkInsert(insertHelper, inserts);
                            }
                        } finally {
                            db.endTransaction("Sync " + category + " for " + serverId);
                        }
                        startId = getId(items.get(items.size() - 1));
                        storePosition(category, serverId, media, mtime, startId);
                    }
                    sendUpdate(delegate.getUpdateBroadcastSyncExtrasKey(), results);
                    sendRefresh(delegate, serverId);
                }
                if (items == null || items.size() < delegate.getPageSize()) {
                    storePosition(category, serverId, media, syncTime, 0);
                    break;
                }
            }
        } catch (RemoteServerException e) {
            Log.w(TAG, "Could not sync " + category + " from " + server + ", stopped after id " + startId, e);
        } finally {
            if (insertHelper != null) {
                insertHelper.close();
            }
        }
    }

    private static void storePosition(FileCategory category, String serverId, boolean media, long time, long offset) {
        if (media) {
            SyncSettings.setMediaSyncTime(category, serverId, time);
            SyncSettings.setMediaSyncOffset(category, serverId, offset);
        } else {
            SyncSettings.setCollectionSyncTime(category, serverId, time);
            SyncSettings.setCollectionSyncOffset(category, serverId, offset);
        }
    }

    /** The paging id of an item: the metadata id of media, the collection id of collections. */
    private static long getId(Object item) {
        return item instanceof ZumoMedia ? ((ZumoMedia) item).getMediaId()
                : ((ZumoCollection) item).getCollectionId();
    }

    private static void sendUpdate(String action, SyncResults<?> results) {
        try {
            sendMetadataUpdate(action, results);
        } catch (RemoteException e) {
            Log.e(TAG, "Send update exception:", e);
        }
    }

    private static void sendRefresh(Delegate<?, ?, ?> delegate, String serverId) {
        Intent intent = new Intent(delegate.getBroadcastToRefreshUI());
        intent.putExtra("com.elrador.file.RemoteFile.serverId", serverId);
        ZumoDroid.getInstance().sendBroadcast(intent);
    }

    /** ZumoDrive has no server info; its rows are stored under the empty server id. */
    private static String getServerId(ZumoServer server) {
        return server.isZumoDrive() ? "" : server.getServerInfo().getServerId();
    }
}
