/*
 * Describes a request to download every photo in one PhotoAlbum, and mAlbum is the only state it
 * holds. getTransferTasks lazily creates one DownloadPhotoAlbumTask and reuses it;
 * toZumoTransferItem reads that task's progress counts. getItemData stores the album's server id
 * and album id, and loadItemData rebuilds mAlbum by looking those ids up. Most methods read mAlbum
 * directly, so the object must be built with an album or loaded successfully first.
 */
package com.elrador.sync.transfers;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.file.PhotoAlbum;
import com.elrador.sync.SyncTask;
import com.elrador.sync.files.DownloadPhotoAlbumTask;
import com.elrador.utils.APIHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Downloads all photos from the specified album
 */
public class PhotoAlbumDownload extends UserTransfer {
    public static final String TAG = PhotoAlbumDownload.class.getSimpleName();

    private PhotoAlbum mAlbum;

    /**
     * mAlbum stays null until loadItemData succeeds.
     */
    public PhotoAlbumDownload() {}

    public PhotoAlbumDownload(PhotoAlbum album, SyncTask.SyncTaskListener l) {
        super(l);
        mAlbum = album;
    }

    @Override
    public List<SyncTask> getTransferTasks() {
        if (getMainTask() == null) {
            DownloadPhotoAlbumTask task = new DownloadPhotoAlbumTask(this, shouldUseAltExternalStorage(),
                true, false);
            setMainTask(task);
        }
        return Arrays.asList((SyncTask) getMainTask());
    }

    @Override
    public String getTag() {
        // For example, server "s1" and album 7 give "Type=photo_album, PhotoAlbum=(s1,7)"; an
        // empty server id prints as "".
        return String.format("Type=%s, PhotoAlbum=(%s,%d)", "photo_album",
                StringUtils.isEmpty(mAlbum.getServerId()) ? "" : mAlbum.getServerId(),
                mAlbum.getAlbumId());
    }

    @Override
    public Map<String, Object> getItemData() {
        Map<String, Object> itemData = new HashMap<String, Object>();
        itemData.put("type", "photo_album");
        // The name is only informational: loadItemData ignores "album_name" and takes the name
        // from the album it looks up.
        if (mAlbum.getName() != null) {
            itemData.put("album_name", mAlbum.getName());
        }
        itemData.put("server_id", mAlbum.getServerId());
        itemData.put("album_id", mAlbum.getAlbumId());
        return itemData;
    }

    @Override
    protected boolean loadItemData(Map<String, Object> data) {
        String serverId = APIHelper.getValue(data, "server_id", null);
        // A missing album id becomes -1. Note that the lookup takes the album id before the server
        // id.
        long albumId = APIHelper.getLongValue(data, "album_id", -1L);
        mAlbum = PhotoAlbum.getByServerId(albumId, serverId);
        // Fails, leaving mAlbum null, when no album matches the stored ids.
        return mAlbum != null;
    }

    @Override
    public ZumoTransferItem toZumoTransferItem() {
        ZumoTransferItem item = super.toZumoTransferItem();
        item.setDownload(true);
        item.setPhotoAlbum(mAlbum.getName());
        item.setServerId(mAlbum.getServerId());
        item.setFriendlyName(String.format("%s", SongTextHelper.getAlbumText(ZumoDroid.getInstance(), mAlbum.getName())));
        // Counts appear only once getTransferTasks has installed the DownloadPhotoAlbumTask.
        if (getMainTask() instanceof DownloadPhotoAlbumTask) {
            DownloadPhotoAlbumTask downloadTask = (DownloadPhotoAlbumTask)getMainTask();
            item.setCompleted(downloadTask.getCompletedItems());
            item.setTotal(downloadTask.getTotalItems());
        }
        return item;
    }

    public String getServerId() {
        return mAlbum.getServerId();
    }

    public int getTotalPhotos() {
        return mAlbum.getNumPhotos();
    }

    public PhotoAlbum getAlbum() {
        return mAlbum;
    }

    @Override
    public String getFriendlyName() {
        return mAlbum.getName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Equality and hashing depend on PhotoAlbum's own equals and hashCode.
        result = prime * result + ((mAlbum == null) ? 0 : mAlbum.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        PhotoAlbumDownload other = (PhotoAlbumDownload) obj;
        if (mAlbum == null) {
            if (other.mAlbum != null)
                return false;
        } else if (!mAlbum.equals(other.mAlbum))
            return false;
        return true;
    }

}
