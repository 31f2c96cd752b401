/*
 * Downloads all photos of an album. The constructor presets the total from the download's photo
 * count. execute first makes sure the album's contents have been fetched, then looks up the
 * album's photos and resets the total to their real count. Each photo then goes to
 * DownloadSyncTask.downloadItem, which advances the processed and completed counts.
 */
package com.elrador.sync.files;

import com.elrador.file.PhotoAlbum;
import com.elrador.file.PhotoAlbumItem;
import com.elrador.file.PhotoInfo;
import com.elrador.sync.media.PhotoAlbumContentsSyncTask;
import com.elrador.sync.transfers.PhotoAlbumDownload;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Downloads every photo of a photo album, fetching the album's contents first if they were never
 * fetched.
 */
public class DownloadPhotoAlbumTask extends DownloadCollectionTask {
    private final PhotoAlbumDownload mDownload;

    public DownloadPhotoAlbumTask(PhotoAlbumDownload download, boolean useAltStorage, boolean userRequested,
            boolean uiRequested) {
        super(useAltStorage, userRequested, uiRequested);
        mDownload = download;
        // An empty album keeps the default total of 1.
        if (download.getTotalPhotos() > 0) {
            setTotalItems(download.getTotalPhotos());
        }
    }

    @Override
    protected Collection<String> getServerIds() {
        // The album belongs to one server, so its id is the only one.
        return Arrays.asList(mDownload.getServerId());
    }

    /**
     * Every photo is tried; the result is false if the contents could not be fetched or any photo
     * failed.
     */
    @Override
    public boolean execute() throws Exception {
        PhotoAlbum album = mDownload.getAlbum();
        setProcessedItems(0);
        setCompletedItems(0);
        notifyWillBegin();

        // A last-fetched time of zero or less means the contents were never fetched; they are then
        // fetched on this thread, and if that fails nothing is downloaded.
        if (album.getLastFetched() <= 0
                && !new PhotoAlbumContentsSyncTask(album.getAlbumId(), album.getServerId(), null).execute()) {
            return false;
        }
        List<PhotoInfo> photos = PhotoInfo.getByFileIds(album.getServerId(),
                PhotoAlbumItem.getIdsForAlbum(album.getServerId(), album.getAlbumId()));
        // The real count replaces the one preset in the constructor, so progress matches the
        // photos actually found.
        setTotalItems(photos.size());

        boolean success = true;
        for (PhotoInfo photo : photos) {
            if (!DownloadSyncTask.downloadItem(this, photo)) {
                success = false;
            }
            notifyProgress(getCompletedItems(), getTotalItems());
        }
        return success;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + ((mDownload == null) ? 0 : mDownload.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        DownloadPhotoAlbumTask other = (DownloadPhotoAlbumTask) obj;
        return mDownload == null ? other.mDownload == null : mDownload.equals(other.mDownload);
    }
}
