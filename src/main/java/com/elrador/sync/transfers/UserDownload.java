/*
 * Describes a request to download a single RemoteFile kept by the superclass. getTransferTasks
 * builds the task list once through the static createTransferTasks and caches it until reset, and
 * the first task becomes the main task whose progress toZumoTransferItem reports.
 * createTransferTasks turns a folder into one DownloadFolderTask. A file becomes a saved
 * CachedFile of stream or download type plus a DownloadSyncTask, and videos also get a thumbnail
 * task. Photos and videos not yet cached can be sent to a "Photo Albums/<album name>" folder found
 * through PhotoAlbum. The request is stored as fileId and serverId.
 */
package com.elrador.sync.transfers;

import android.util.Log;

import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.utils.Storage;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.files.DownloadFolderTask;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.sync.media.ThumbnailSyncTask;
import com.elrador.utils.APIHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Transfer for a single file
 */
public class UserDownload extends UserTransfer {
    private static final String TAG = UserTransfer.class.getSimpleName();

    /**
     * Null means not yet built; reset sets it back to null so the next request rebuilds it.
     */
    private List<SyncTask> tasks; // tasks for this transfer, created on first request

    public UserDownload() {}

    public UserDownload(RemoteFile f) {
        this(f, null);
    }

    public UserDownload(RemoteFile f, SyncTask.SyncTaskListener l) {
        super(f, l);
    }

    @Override
    protected boolean loadItemData(Map<String, Object> data) {
        // A missing fileId reads as 0. A null serverId or a failed lookup returns false and leaves
        // the current file unchanged.
        long fileId = APIHelper.getLongValue(data, "fileId", 0);
        String serverId = APIHelper.getValue(data, "serverId", null);
        if (serverId != null) {
            RemoteFile file = RemoteFile.getByFileId(fileId, serverId);
            if (file != null) {
                setFile(file);
                return true;
            }
        }
        return false;
    }

    @Override
    public List<SyncTask> getTransferTasks() {
        // Returns the same list instance on every call until reset.
        if (tasks != null) {
            return tasks;
        }

        this.tasks = createTransferTasks(getFile(), shouldUseAltExternalStorage());

        // The list is empty when there is no file, and then no main task is set. If the first task
        // is not a TransferSyncTask, only a warning is logged.
        if (tasks.size() > 0) {
            SyncTask task0 = tasks.get(0);
            if (task0 instanceof TransferSyncTask) {
                setMainTask((TransferSyncTask)task0);
            } else {
                Log.w(TAG, "Tasks did not include a main task: " + tasks.toString());
            }
        }

        return tasks;
    }

    @Override
    public void reset() {
        // Dropping the cached list makes the next getTransferTasks call rebuild the tasks and
        // re-save the CachedFile settings.
        super.reset();
        tasks = null;
    }

    @Override
    public String getTag() {
        RemoteFile file = getFile();
        // Without a file the tag is "Type=download, File=(, )".
        if (file != null) {
            return String.format("Type=%s, File=(%s, %s)", "download",
                    StringUtils.isEmpty(file.getServerId()) ? "" : file.getServerId(),
                    file.getFileId());
        }
        return String.format("Type=%s, File=(%s, %s)", "download", "",
                "");
    }

    @Override
    public Map<String, Object> getItemData() {
        Map<String, Object> itemData = new HashMap<String, Object>();
        itemData.put("type", "download");
        RemoteFile file = getFile();
        if (file != null) {
            itemData.put("fileId", file.getFileId());
            itemData.put("serverId", file.getServerId());
        } else {
            // Without a file, both keys are still written, as empty strings.
            itemData.put("fileId", "");
            itemData.put("serverId", "");
        }
        return itemData;
    }

    @Override
    public ZumoTransferItem toZumoTransferItem() {
        ZumoTransferItem item = super.toZumoTransferItem();
        item.setDownload(true);
        // Counts are reported only when the main task is a DownloadSyncTask; other main task types
        // leave them unset here.
        if (getMainTask() instanceof DownloadSyncTask) {
            DownloadSyncTask downloadTask = (DownloadSyncTask)getMainTask();
            item.setCompleted(downloadTask.getCompleted());
            item.setTotal(downloadTask.getTotal());
        }
        return item;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The result is 31 plus the superclass hash, which matches equals relying only on
        // superclass state.
        int result = 1;
        result = prime * result + super.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Checked before getClass so that a null argument returns false instead of throwing.
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserDownload other = (UserDownload) obj;
        return super.equals(other);
    }

    /**
     * Creates the list of transfer tasks that should happen for a given remote file.
     * @param f The remote file
     * @param shouldUseAltExternalStorage Whether to use an alternative media storage folder
     * @return A newly-created list of tasks to be run
     */
    public static List<SyncTask> createTransferTasks(RemoteFile f,
            boolean shouldUseAltExternalStorage) {
        // A null file gives an empty list.
        List<SyncTask> tasks = new ArrayList<SyncTask>();
        if (f != null) {
            if (f.isDir()) {
                // download the entire folder
                DownloadFolderTask task = new DownloadFolderTask(f,
                    shouldUseAltExternalStorage, true, false);
                tasks.add(task);
            } else {
                // download videos as streams & photos as downloads
                ResourceType mainResourceType = ResourceType.DOWNLOAD;
                boolean downloadThumb = false;
                boolean downloadPreview = false;
                boolean shouldPlaceInAlbumFolder = false;
                switch (f.getCategory()) {
                    case Music:
                        mainResourceType = ResourceType.STREAM;
                        break;
                    case Video:
                        mainResourceType = ResourceType.STREAM;
                        downloadThumb = true;
                        downloadPreview = false; // turn off preview download requirement
                        shouldPlaceInAlbumFolder = true;
                        break;
                    case Photo:
                        downloadThumb = false; // no thumb downloads
                        downloadPreview = false;
                        shouldPlaceInAlbumFolder = true;
                        break;
                }

                CachedFile mainFile = CachedFile.getForFileAndType(f, mainResourceType);
                // The user-download flag and storage choice are set and saved before the album
                // folder is considered.
                mainFile.setUserDownload(true);
                mainFile.setUseAltExternalStorage(shouldUseAltExternalStorage);
                mainFile.save();

                // The album folder is set only for an uncached photo or video without a custom
                // folder, so an existing download location is never overwritten.
                if (shouldPlaceInAlbumFolder && !mainFile.isCached() &&
                    mainFile.getCustomDownloadFolder() == null) {
                    // place the new downloaded photo/video in the "Photo Albums/<album name>" folder
                    setSpecialAlbumPath(f, mainFile);
                }

                // download the main resource
                TransferSyncTask task = new DownloadSyncTask(mainFile, null, null, true, false);
                // Added first so that getTransferTasks makes it the main task; any thumbnail task
                // is added after it.
                tasks.add(task);

                if (downloadThumb) {
                    tasks.add(new ThumbnailSyncTask(f, ThumbnailSize.thumbnail()));
                }
                if (downloadPreview) {
                    tasks.add(new ThumbnailSyncTask(f, ThumbnailSize.preview()));
                }
            }
        }

        return tasks;
    }

    /*
     * For photos and videos we want to download to specific folder
     * <downloads media storage>/Photo Albums/<album name>
     */
    protected static void setSpecialAlbumPath(RemoteFile f, CachedFile cachedFile) {
        String serverId = f.getServerId();
        long fileId = f.getFileId();
        // When the photo belongs to several albums, the first in the returned order wins.
        List<PhotoAlbum> photoAlbumList = PhotoAlbum.getPhotoAlbumsByPhoto(serverId, fileId);
        // With no album, the custom folder is left unset and the default location applies.
        if (photoAlbumList.size() == 0) {
            return; // this photo does not belong to any special album, move on...
        }

        PhotoAlbum photoAlbum = photoAlbumList.get(0); // just pick first one
        cachedFile.setCustomDownloadFolder(
            computeAlbumDownloadPath(f, photoAlbum, cachedFile.shouldUseAltExternalStorage()));
    }

    public static File computeAlbumDownloadPath(
        RemoteFile f, PhotoAlbum photoAlbum, boolean shouldUseAltExternalStorage) {
        File mediaStorageDir = Storage.getMediaStorageDirectory(
            shouldUseAltExternalStorage, Storage.StorageType.Downloads);
        File photoAlbumsDir = new File(mediaStorageDir, "Photo Albums");
        // Replaces each of : \ / * ? | < > with "_", so "Trip: 2/3" becomes the folder "Trip_ 2_3"
        // under the downloads media storage "Photo Albums" directory.
        String safeAlbumName = photoAlbum.getName().replaceAll("[:\\\\/*?|<>]", "_");
        return new File(photoAlbumsDir, safeAlbumName);
    }
}
