package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoVideoBase;
import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.IndexUtils;
import com.elrador.droid.utils.ViewFilterHelper;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.VideoSyncTask;
import com.elrador.utils.TypeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A node of a server's video tree: a folder node (no width and height) or a playable video. One
 * stored super root (file id -5, empty server id) holds the top nodes of every server, told apart
 * by server id; the root of one server is that row with the server's id filled in.
 */
public class VideoNode extends DBRow implements ZumoVideoBase {
    private static final String TAG = VideoNode.class.getSimpleName();

    private static final long SUPER_ROOT_ID = -5L;

    /** Nodes fetched within this many ms are not fetched again. */
    private static final long REFRESH_TIME = 10 * 1000;

    private long parentId = -1;
    private long mediaId = -1;
    private long fileId = -1;
    private String serverId;
    private String fileName;
    /** Duration in seconds. */
    private int length;
    private int width = -1;
    private int height = -1;
    private String relativePath;
    private long lastFetched;
    private long dateTaken;
    private boolean drm;
    private long size;
    private long lastModified;
    private boolean fileCached;
    private boolean userDownload;
    private int numChildren;

    /**
     * Folder nodes without a file id are found by their metadata id.
     */
    public static VideoNode getByFile(ZumoIdentifiable file) {
        if (isSuperRoot(file)) {
            return getServerRoot(file.getServerId());
        }
        if (file.getFileId() < 0 && file instanceof ZumoVideoBase) {
            Database db = Database.getInstance();
            return db == null ? null : db.getRecord(VideoNode.class,
                    "SELECT * FROM video_nodes WHERE metadata_id=? AND server_id=?",
                    ((ZumoVideoBase) file).getMediaId(), file.getServerId() == null ? "" : file.getServerId());
        }
        return getByFileId(file.getFileId(), file.getServerId());
    }

    /**
     * Returns null when there is no such node or no database.
     */
    public static VideoNode getByFileId(long fileId, String serverId) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
            return null;
        }
        return db.getRecord(VideoNode.class, SQL.VIDEO_GET_BY_FILE_ID, fileId, serverId == null ? "" : serverId);
    }

    private static VideoNode getById(long id) {
        Database db = Database.getInstance();
        return db == null ? null : db.getRecord(VideoNode.class, SQL.VIDEO_GET_BY_ID, id);
    }

    /**
     * The shared root, created and saved on first use. Returns null without a database.
     */
    public static synchronized VideoNode getSuperRoot() {
        VideoNode root = getByFileId(SUPER_ROOT_ID, "");
        if (root == null && Database.getInstance() != null) {
            root = new VideoNode();
            root.fileId = SUPER_ROOT_ID;
            root.serverId = "";
            root.save();
        }
        return root;
    }

    /**
     * The super root as seen from one server: its children are that server's top nodes.
     */
    public static VideoNode getServerRoot(String serverId) {
        VideoNode root = getSuperRoot();
        if (root != null) {
            root.serverId = serverId == null ? "" : serverId;
            root.numChildren = (int) root.getNumSyncedChildren();
        }
        return root;
    }

    public static boolean isSuperRoot(ZumoIdentifiable file) {
        return file != null && file.getFileId() == SUPER_ROOT_ID;
    }

    public static List<VideoNode> getServerRootChildren(String serverId, int limit, int offset) {
        VideoNode root = getServerRoot(serverId);
        return root == null ? Collections.<VideoNode>emptyList() : root.getSortedChildren(limit, offset);
    }

    /**
     * Playable videos of a server matching the filter, by sort title.
     */
    public static List<VideoNode> getVideosByServer(String serverId, int size, int offset, ViewFilter viewFilter) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getVideosByServer() for non-existent database.");
            return Collections.emptyList();
        }
        String query = String.format(SQL.VIDEO_GET_BY_SERVER_ID.getQuery(), getFilterCondition(viewFilter));
        return db.getList(VideoNode.class, query, serverId, size, offset);
    }

    public static List<VideoNode> getRandomVideos(int count, ViewFilter viewFilter) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getRandomVideos() for non-existent database.");
            return Collections.emptyList();
        }
        String query = String.format(SQL.VIDEO_GET_RANDOM_ROWS.getQuery(),
                "WHERE length > 0 " + getFilterCondition(viewFilter));
        return db.getList(VideoNode.class, query, count);
    }

    public static List<IndexCount> getVideoIndexCountsByServer(String serverId, ViewFilter viewFilter) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getVideoIndexCountsByServer() for non-existent database.");
            return Collections.emptyList();
        }
        String query = String.format(SQL.VIDEO_GET_INDEX_COUNTS_BY_SERVER_ID.getQuery(),
                getFilterCondition(viewFilter));
        return IndexUtils.getIndexCounts(db, query, serverId);
    }

    private static String getFilterCondition(ViewFilter viewFilter) {
        String condition = new ViewFilterHelper(viewFilter).getRemoteFilterCondition();
        return condition.length() == 0 ? "" : "AND " + condition;
    }

    /**
     * Stores a video from the server's changed-videos list. A deleted video is removed and null
     * returned. A new video is only saved when saveNewEntries is set.
     */
    public static VideoNode updateFromServer(ZumoVideo data, boolean saveNewEntries) {
        String serverId = data.getServerId() == null ? "" : data.getServerId();
        VideoNode node = getByFileId(data.getFileId(), serverId);
        if (data.isDeleted()) {
            if (node != null) {
                node.delete();
            }
            return null;
        }
        if (node == null) {
            node = new VideoNode();
        }
        node.setFromServer(data, serverId);
        if (!node.isNewRecord() || saveNewEntries) {
            node.save();
        }
        return node;
    }

    public static DatabaseUtils.InsertHelper getInsertHelper() {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot create insert helper for non-existent database.");
            return null;
        }
        return new DatabaseUtils.InsertHelper(db.getSQLite(), "video_nodes");
    }

    public static void performBulkInsert(DatabaseUtils.InsertHelper insertHelper, List<VideoNode> nodes) {
        for (VideoNode node : nodes) {
            if (insertHelper == null) {
                node.save();
            } else {
                ContentValues values = node.getValues();
                // A null id lets the database assign it
                values.putNull("id");
                node.setIdDuringInsert(insertHelper.insert(values));
            }
        }
    }

    private void setFromServer(ZumoVideo data, String serverId) {
        this.serverId = serverId;
        fileId = data.getFileId();
        mediaId = data.getMediaId();
        fileName = data.getFileName();
        length = data.getDuration();
        width = data.getWidth();
        height = data.getHeight();
        relativePath = data.getRelativePath();
        dateTaken = data.getDateTaken();
        drm = data.isDrmProtected();
        size = data.getFileSize();
        lastModified = data.getLastModified();
        numChildren = data.getNumChildren();
    }

    public boolean isSuperRoot() {
        return fileId == SUPER_ROOT_ID;
    }

    /** A folder node has neither width nor height. */
    public boolean isNode() {
        return width < 0 && height < 0;
    }

    public boolean isLeaf() {
        return !isNode();
    }

    /**
     * The parent node; the top nodes of a server have that server's root as parent.
     */
    public VideoNode getParent() {
        VideoNode parent = getById(parentId);
        return parent != null && parent.isSuperRoot() ? getServerRoot(serverId) : parent;
    }

    public List<VideoNode> getSortedChildren(int limit, int offset) {
        Database db = Database.getInstance();
        if (db == null) {
            return Collections.emptyList();
        }
        return db.getList(VideoNode.class, SQL.VIDEO_GET_CHILDREN.getQuery() + " ORDER BY sort_title LIMIT ? OFFSET ?",
                serverId, getId(), limit, offset);
    }

    public long getNumSyncedChildren() {
        Database db = Database.getInstance();
        if (db == null) {
            return 0;
        }
        return isSuperRoot() ? db.getRecord(Long.class, SQL.VIDEO_GET_SERVER_ROOT_NUM_CHILDREN, serverId, getId())
                : db.getRecord(Long.class, SQL.VIDEO_GET_NUM_CHILDREN, getId());
    }

    /**
     * @param cached count the children cached on the device instead of those the user downloaded
     */
    public int getNumDownloadedChildren(boolean cached) {
        Database db = Database.getInstance();
        if (db == null) {
            return 0;
        }
        return db.getRecord(Integer.class, cached ? SQL.VIDEO_GET_NUM_CACHED_CHILDREN
                : SQL.VIDEO_GET_NUM_DOWNLOADED_CHILDREN, serverId, getId());
    }

    /**
     * Starts fetching the children of a folder node unless they were fetched in the last 10 s.
     *
     * @return true if a fetch was started, and the listener will be called
     */
    public boolean updateIfNecessary(SyncTask.SyncTaskListener listener) {
        if (isLeaf() || System.currentTimeMillis() - lastFetched < REFRESH_TIME) {
            return false;
        }
        new VideoSyncTask(this, listener).enqueue();
        return true;
    }

    /**
     * Replaces this node's children on the given server with the fetched list. Children are matched
     * by metadata id, then by file id, so a video already stored from the changed-videos list is
     * moved under this node.
     */
    public void processChildren(List<ZumoVideo> children, String serverId) {
        Database db = Database.getInstance();
        if (db == null) {
            return;
        }
        Map<Long, VideoNode> oldChildren = new HashMap<Long, VideoNode>();
        for (VideoNode child : db.getList(VideoNode.class, SQL.VIDEO_GET_CHILDREN, serverId, getId())) {
            oldChildren.put(child.getMediaId(), child);
        }
        for (ZumoVideo data : children) {
            VideoNode child = oldChildren.remove(data.getMediaId());
            if (child == null && data.getFileId() >= 0) {
                child = getByFileId(data.getFileId(), serverId);
            }
            if (child == null) {
                child = new VideoNode();
            }
            child.setFromServer(data, serverId);
            child.parentId = getId();
            child.save();
        }
        for (VideoNode child : oldChildren.values()) {
            child.delete();
        }
    }

    public ZumoVideo asZumoVideo() {
        return new ZumoVideo(getValues(false));
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public long getMediaId() {
        return mediaId;
    }

    public String getFileName() {
        return fileName;
    }

    /** Duration in seconds. */
    public int getDuration() {
        return length;
    }

    @Override
    public long getFileSize() {
        return size;
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Video;
    }

    @Override
    public boolean isFileCached() {
        return fileCached;
    }

    public void setFileCached(boolean fileCached) {
        this.fileCached = fileCached;
    }

    public void setUserDownload(boolean userDownload) {
        this.userDownload = userDownload;
    }

    public void setLastFetched(long lastFetched) {
        this.lastFetched = lastFetched;
    }

    @Override
    public String getTableName() {
        return "video_nodes";
    }

    @Override
    public ContentValues getValues() {
        return getValues(true);
    }

    /**
     * The stored super root keeps the empty server id, whichever server's root it is used as.
     */
    private ContentValues getValues(boolean forDatabase) {
        String sortTitle = fileName == null ? "" : fileName.toUpperCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("parent_id", parentId);
        values.put("metadata_id", mediaId);
        values.put("file_id", fileId);
        values.put("server_id", forDatabase && isSuperRoot() ? "" : serverId);
        values.put("file_name", fileName);
        values.put("length", length);
        values.put("width", width);
        values.put("height", height);
        values.put("relative_path", relativePath);
        values.put("last_fetched", lastFetched);
        values.put("date_taken", dateTaken);
        values.put("drm", drm);
        values.put("size", size);
        values.put("last_modified", lastModified);
        values.put("section_index", IndexUtils.getIndexChar(sortTitle));
        values.put("file_cached", fileCached);
        values.put("user_downloaded", userDownload);
        values.put("sort_title", sortTitle);
        values.put("num_children", numChildren);
        return values;
    }

    @Override
    protected int initFromCursor(Cursor c) {
        // Columns are read in video_nodes table order; can_open, the stream lists, section_index
        // and sort_title are not kept.
        int i = 0;
        setId(c.getLong(i++));
        parentId = c.getLong(i++);
        mediaId = c.getLong(i++);
        fileId = c.getLong(i++);
        serverId = c.getString(i++);
        fileName = c.getString(i++);
        length = c.getInt(i++);
        width = c.getInt(i++);
        height = c.getInt(i++);
        i++;
        relativePath = c.getString(i++);
        i += 2;
        lastFetched = c.getLong(i++);
        dateTaken = c.getLong(i++);
        drm = TypeUtils.getBooleanValue(c.getInt(i++));
        size = c.getLong(i++);
        lastModified = c.getLong(i++);
        i++;
        fileCached = TypeUtils.getBooleanValue(c.getInt(i++));
        userDownload = TypeUtils.getBooleanValue(c.getInt(i++));
        i++;
        numChildren = c.getInt(i++);
        return i;
    }

    @Override
    public String toString() {
        return super.toString() + " File=(" + serverId + ", " + fileId + "), Name=" + fileName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    /**
     * Equal when the rows are equal and both file id and server id match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        VideoNode other = (VideoNode) obj;
        if (fileId != other.fileId)
            return false;
        if (serverId == null) {
            return other.serverId == null;
        }
        return serverId.equals(other.serverId);
    }
}
