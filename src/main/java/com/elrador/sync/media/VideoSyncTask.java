/*
 * Refreshes video data for one server in two parts, and does nothing when isZumoDrive is true for
 * the server. First, while the server is online, it fetches the children of its node, stores them
 * on the node and broadcasts the node and server ids. Then, for tasks built to sync leaves, it may
 * reset and resync the server's full video list through MetadataSync with VIDEO_SYNC_DELEGATE. The
 * start status is sent at most once per task and the matching end status in the finally block. A
 * class-wide counter, guarded by the class lock, records how many leaf syncs are running.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.constants.FileCategory;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.VideoNode;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

/**
 * Sync video nodes and videos for a server.
 * 
 */
public class VideoSyncTask extends SyncTask {

    private static final String TAG = VideoSyncTask.class.getSimpleName();

    /**
     * Number of leaf syncs currently between startingSync and endingSync across all instances;
     * only touched inside the static synchronized methods.
     */
    private static int syncCount = 0;

    public static synchronized boolean isDoingWork() {
        return syncCount != 0;
    }

    /**
     * Registers the server with MetadataSync before counting; endingSync undoes both in reverse
     * order.
     */
    private static synchronized void startingSync(final ZumoServer server) {
        MetadataSync.startingSync(server);
        syncCount++;
    }

    private static synchronized void endingSync(final ZumoServer server) {
        syncCount--;
        MetadataSync.endingSync(server);
    }

    private final VideoNode node;
    private final ZumoServer server;
    /**
     * True only for the whole-server constructor; it enables the metadata sync part of execute and
     * selects MEDIUM priority.
     */
    private final boolean syncLeaves;
    private final boolean forceReset;

    /**
     * Inner instance, so it can read this task's server and set sentMetadataStart; used for both
     * the reset and the regular sync.
     */
    private final MetadataSync.Delegate<ZumoVideo, VideoNode, VideoSyncResults> VIDEO_SYNC_DELEGATE =
            new MetadataSync.Delegate<ZumoVideo, VideoNode, VideoSyncResults>() {
        @Override
        public VideoSyncResults getChanged(final String serverId, final long mtime, final long startId, final int fileCount)
                throws RemoteServerException {
            return ZumoManager.getInstance().getChangedVideos(serverId, mtime, startId, fileCount);
        }

        @Override
        public void sendMetadataUpdateStart() {
            // Only the first call per task broadcasts, however many pages MetadataSync processes.
            if (!sentMetadataStart) {
                MetadataSync.sendMetadataSyncStatus(server, getCategory(), true);
                sentMetadataStart = true;
            }
        }

        @Override
        public VideoSyncResults getResetResults(final String serverId) {
            return new VideoSyncResults(serverId, 205L, 1L, null);
        }

        @Override
        public VideoNode updateFromServer(ZumoVideo localFile, boolean updateLastSyncTimestamp) {
            return VideoNode.updateFromServer(localFile, updateLastSyncTimestamp);
        }

        @Override
        public DatabaseUtils.InsertHelper getInsertHelper() {
            return VideoNode.getInsertHelper();
        }

        @Override
        public void performBulkInsert(DatabaseUtils.InsertHelper ih, List<VideoNode> localItems) {
            VideoNode.performBulkInsert(ih, localItems);
        }

        @Override
        public FileCategory getCategory() {
            return FileCategory.Video;
        }

        @Override
        public SQL getContentResetByServerQuery() {
            return SQL.VIDEO_DELETE_BY_SERVER;
        }

        @Override
        public String getBroadcastToRefreshUI() {
            return "com.elrador.droid.action.ACTION_SYNC_VIDEOS";
        }

        @Override
        public String getUpdateBroadcastSyncExtrasKey() {
            return "com.motorola.motocast.sync.videoSyncResults";
        }
        @Override
        public int getPageSize() {
            // Videos are paged 200 at a time.
            return 200;
        }
    };

    // Whether the metadata sync start status has been broadcast for this task.
    private boolean sentMetadataStart = false;

    /**
     * Build a task for syncing every video on the server.
     * 
     * @param server The server to sync
     * @param forceReset If true, wipe and resync
     */
    public VideoSyncTask(final ZumoServer server, final boolean forceReset) {
        // Whole-server task: starts at the super root with no listener and syncLeaves true.
        this(VideoNode.getSuperRoot(), server, null, true, forceReset);
    }

    /**
     * Build a task for syncing the children of a node
     * 
     * @param node The VideoNode to get children for
     * @param listener The SyncListener for the completed task
     */
    public VideoSyncTask(final VideoNode node, final SyncTaskListener listener) {
        // Node task: looks the server up by the node's server id and never syncs leaves or resets.
        this(node, ZumoManager.getInstance().getServerById(node.getServerId()), listener, false, false);
    }

    private VideoSyncTask(final VideoNode node, final ZumoServer server, final SyncTaskListener listener, final boolean syncLeaves,
            final boolean forceReset) {
        super(listener);
        this.node = node;
        this.server = server;
        this.syncLeaves = syncLeaves;
        this.forceReset = forceReset;
    }

    @Override
    public SyncManager.Priority getPriority() {
        // Node tasks get HIGH, whole-server tasks MEDIUM.
        return syncLeaves ? SyncManager.Priority.MEDIUM : SyncManager.Priority.HIGH;
    }

    @Override
    public boolean execute() throws RemoteServerException {
        // A server with isZumoDrive true gets no work and the task still returns true.
        if (!server.isZumoDrive()) {
            if (server.isOnline()) {
                // Runs for both kinds of task; for a whole-server task this refreshes the super
                // root's children.
                syncVideoNodeChildren();
            }

            // Enters when video metadata syncing is enabled and the server is online, or when
            // forceReset is set; an offline server with forceReset is reset but skips the sync
            // below.
            if (syncLeaves && ((ZumoDroid.getInstance().syncMetadata(FileCategory.Video) && server.isOnline()) || forceReset)) {
                // Counted before the try, so the endingSync in finally always balances it.
                startingSync(server);
                try {
                    Log.d(TAG, "Syncing videos for server: " + server + ", node=" + node);
                    if (forceReset) {
                        MetadataSync.resetMediaForServer(server, VIDEO_SYNC_DELEGATE);
                    }

                    // Checked again because the block can be entered through forceReset alone.
                    if (server.isOnline() && ZumoDroid.getInstance().syncMetadata(FileCategory.Video)) {
                        MetadataSync.syncMediaFromServer(server, VIDEO_SYNC_DELEGATE);
                    }
                } finally {
                    // The end status goes out only if the delegate sent the start status.
                    if (sentMetadataStart) {
                        MetadataSync.sendMetadataSyncStatus(server, FileCategory.Video, false);
                    }
                    endingSync(server);
                }
            }
        }
        return true;
    }

    private void syncVideoNodeChildren() throws RemoteServerException {
        // Items for which isNode is false have no children to fetch and send no broadcast.
        if (node.isNode()) {
            String videoNode = node.getServerId();
            // The super root is fetched by the server's own id.
            if (node.isSuperRoot() && !server.isZumoDrive()) {
                videoNode = server.getServerInfo().getServerId();
            } else if (node.isSuperRoot()) {
                videoNode = "";
            }

            final List<ZumoVideo> listData;

            // The super root is fetched by id string; any other node is passed as itself.
            if (node.isSuperRoot()) {
                listData = ZumoManager.getInstance().getVideoNodes(videoNode);
            } else {
                listData = ZumoManager.getInstance().getVideoNodes(node);
            }

            // A null list leaves the node and its fetch time unchanged, but the broadcast below is
            // still sent.
            if (listData != null) {
                // processChildren is given the same id that was used for the query.
                node.processChildren(listData, videoNode);
                node.setLastFetched(System.currentTimeMillis());
                node.save();
            }

            // Send out a broadcast with the node id and server id of the synced node.
            final Intent broadcastIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_VIDEOS");
            broadcastIntent.putExtra("com.elrador.file.VideoNode.nodeId", node.getMediaId());
            broadcastIntent.putExtra("com.elrador.file.RemoteFile.serverId", node.getServerId());
            ZumoDroid.getInstance().sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Covers every field equals compares; the syncLeaves term is written with inverted logic
        // but still gives 1231 for true and 1237 for false, the usual boolean hash constants.
        int result = super.hashCode();
        result = (prime * result) + (forceReset ? 1231 : 1237);
        result = (prime * result) + (node == null ? 0 : node.hashCode());
        result = (prime * result) + (server == null ? 0 : server.hashCode());
        result = (prime * result) + (!syncLeaves ? 1237 : 1231);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = true;
        if (this != obj) {
            if (!super.equals(obj)) {
                result = false;
            } else if (!(obj instanceof VideoSyncTask)) {
                result = false;
            } else {
                final VideoSyncTask other = (VideoSyncTask) obj;
                if (forceReset != other.forceReset) {
                    result = false;
                } else {
                    if (node == null) {
                        if (other.node != null) {
                            return false;
                        }
                    } else if (!node.equals(other.node)) {
                        return false;
                    }
                    if (server == null) {
                        if (other.server != null) {
                            return false;
                        }
                    } else if (!server.equals(other.server)) {
                        return false;
                    }
                    if (syncLeaves != other.syncLeaves) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The node is left out, so a whole-server task and a node task for one server add the same
        // text after the superclass part.
        return super.toString() + " Server=" + server;
    }
}
