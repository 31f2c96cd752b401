package com.elrador.sync.files;

import com.elrador.api.ZumoServer;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the metadata of a remote file (SELF), the listing of a remote folder (CHILDREN), or both,
 * into remote_files, and announces the change with ACTION_SYNC_FILES.
 */
public class FileMetadataSyncTask extends SyncTask {

    public enum Type {
        SELF, CHILDREN, BOTH
    }

    private static final int PAGE_SIZE = 200;

    private final ZumoIdentifiable item;
    private final String serverId;
    private final long fileId;
    private final Type type;

    public FileMetadataSyncTask(ZumoIdentifiable item, Type type) {
        this(item, type, null);
    }

    public FileMetadataSyncTask(ZumoIdentifiable item, Type type, SyncTaskListener listener) {
        super(listener);
        this.item = item;
        this.serverId = item.getServerId() == null ? "" : item.getServerId();
        this.fileId = item.getFileId();
        this.type = type;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    /**
     * @return false when the server is unknown or did not answer with a file or a listing
     */
    @Override
    public boolean execute() throws RemoteServerException, RequestCancelled {
        ZumoServer server = ZumoManager.getInstance().getServerById(serverId);
        if (server == null) {
            return false;
        }
        boolean result = true;
        if (type != Type.CHILDREN) {
            result = syncSelf(server);
        }
        if (result && type != Type.SELF) {
            result = syncChildren(server);
        }
        return result;
    }

    /**
     * A file not stored yet is created under its parent; missing parents are created from the
     * ancestors the server sends along, under one lock since sibling tasks run at once.
     */
    private boolean syncSelf(ZumoServer server) throws RemoteServerException {
        ZumoFile info = server.info(fileId, true);
        if (info == null) {
            return false;
        }
        RemoteFile file = RemoteFile.getByFile(item);
        if (file == null) {
            Map<Long, ZumoFile> ancestors = new HashMap<Long, ZumoFile>();
            if (info.getAncestors() != null) {
                for (ZumoFile ancestor : info.getAncestors()) {
                    ancestors.put(ancestor.getFileId(), ancestor);
                }
            }
            file = RemoteFile.createFromZumoFile(info, getParent(info, ancestors, serverId));
        } else {
            file.updateAttributesAndSave(info);
        }
        file.postSyncBroadcast();
        return true;
    }

    private static synchronized RemoteFile getParent(ZumoFile info, Map<Long, ZumoFile> ancestors,
            String serverId) {
        RemoteFile parent = RemoteFile.getByFileId(info.getParentFileId(), serverId);
        ZumoFile parentInfo = ancestors.remove(info.getParentFileId());
        if (parent == null && parentInfo != null) {
            parent = RemoteFile.createFromZumoFile(parentInfo, getParent(parentInfo, ancestors, serverId));
        }
        return parent;
    }

    /**
     * Lists the folder page by page, each page starting after the last file id of the one before,
     * until a page comes back short. Children missing from every page are deleted.
     */
    private boolean syncChildren(ZumoServer server) throws RemoteServerException, RequestCancelled {
        RemoteFile folder = RemoteFile.getByFile(item);
        if (folder == null) {
            return false;
        }
        Object context = folder.startUpdateChildren();
        long startId = 0;
        List<ZumoFile> page;
        do {
            if (isCancelled()) {
                throw new RequestCancelled();
            }
            page = server.list(folder.getFileId(), startId, PAGE_SIZE);
            if (page == null) {
                return false;
            }
            folder.updateChildrenPage(page, context);
            if (!page.isEmpty()) {
                startId = page.get(page.size() - 1).getFileId();
            }
        } while (page.size() >= PAGE_SIZE);
        folder.finishUpdateChildren(context);
        folder.setLastFetched(System.currentTimeMillis());
        folder.save();
        folder.postSyncBroadcast();
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + serverId.hashCode();
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
        result = prime * result + type.hashCode();
        return result;
    }

    /**
     * Tasks for the same file and type are equal, so a copy built to cancel finds the queued task.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof FileMetadataSyncTask))
            return false;
        FileMetadataSyncTask other = (FileMetadataSyncTask) obj;
        return fileId == other.fileId && type == other.type && serverId.equals(other.serverId);
    }

    @Override
    public String toString() {
        return super.toString() + " File=(" + serverId + ", " + fileId + "), Type=" + type;
    }
}
