/*
 * Supplies image views for a photo gallery activity from a list of ZumoFile photos fetched through
 * the activity's service. setPhotoAlbum clears a three-view cache, loads the list, optionally
 * selects a starting photo and notifies observers. getView reuses views per position, requests the
 * thumbnail through the gallery ThumbnailManager and prefetches thumbnails of both neighbours. The
 * load delegate hides the progress bar and tells the gallery when the selected image or the one
 * after it has loaded. The count, item and view methods are synchronized on the adapter.
 */
package com.elrador.droid.adapters.photos;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.FileCategory;
import com.elrador.droid.activities.photos.PhotoGalleryActivity;
import com.elrador.droid.views.holders.PhotoGalleryViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;
import com.elrador.utils.LRUCache;

import java.util.List;
import java.util.Objects;

public class PhotoGalleryAdapter extends BaseAdapter {

    /**
     * Null until a folder list has been loaded; getCount reports 0 in that state.
     */
    private List<ZumoFile> mRemotePhotos;
    /**
     * Position-to-view cache created with capacity 3, cleared whenever a new album is set.
     */
    private LRUCache<Integer, View> mViewCache;
    /**
     * List size seen by the last getCount; getView populates a view only when the list still has
     * this size.
     */
    private int mLastGetCount;
    private PhotoGalleryActivity mActivity;
    private ThumbnailManager.OnImageLoadedDelegate<ZumoFile> mImageLoadedDelegate;

    public PhotoGalleryAdapter(PhotoGalleryActivity activity) {
        mActivity = activity;
        mViewCache = new LRUCache<Integer, View>(3);
        // Grab the photo gallery specific ThumbManager from the factory
        mImageLoadedDelegate = Objects.requireNonNull(ThumbnailManagerFactory.getInstance()
                .getThumbManager(false)).new OnImageLoadedDelegate<ZumoFile>() {
            // Called by the thumbnail manager once an image is available locally for a photo
            // requested in populateItemView.
            @Override
            public void onImageLoaded(ZumoFile remotePhoto, FlexImageView<ZumoFile> imageView,
                    Uri localFileUri) {
                // The view holder was stored as the image's tag in getView when the holder was
                // created.
                PhotoGalleryViewHolder<ZumoFile> viewHolder = (PhotoGalleryViewHolder<ZumoFile>) imageView
                        .getTag();
                if (viewHolder != null) {
                    // in case the viewHolder hasn't updated yet, show the
                    // image and hide the progress bar
                    viewHolder.showImage();
                    viewHolder.hideProgressBar();
                }
                // indexOf matches by equals and gives -1 for a photo no longer in the list. For
                // example, with selection 4, a load at 5 notifies the gallery and a load at 6 does
                // not.
                int loadedImagePosition = mRemotePhotos.indexOf(remotePhoto);
                // only notify the gallery when the loaded image is the
                // current image or the one after it
                int selectedPosition = mActivity.getGallery().getSelectedItemPosition();
                if (loadedImagePosition == selectedPosition
                        || loadedImagePosition == (selectedPosition + 1)) {
                    mActivity.getGallery().onCurrentImageLoaded();
                }
            }

            @Override
            public void onImageNotFound(ZumoFile photo, FlexImageView<ZumoFile> imageView) {
                // A missing image prompts the activity to check connectivity.
                mActivity.checkConnectivity();
            }
        };

    }

    /**
     * Long.MIN_VALUE means no photo to select. The cache is cleared first so views built for the
     * previous list are not handed back.
     */
    public void setPhotoAlbum(long folderFileId, long selectedFileId, String serverID) {
        mViewCache.clear();
        processFolderPhotoAlbum(folderFileId, serverID);
        if (selectedFileId != Long.MIN_VALUE) {
            setGallerySelection(selectedFileId, serverID);
        }
        this.notifyDataSetChanged();
    }

    /**
     * A null album id takes the all-albums path instead of a single album.
     */
    public void setPhotoAlbum(String photoAlbumId, String selectedPhotoId, String serverID) {
        mViewCache.clear();
        if (photoAlbumId != null) {
            processPhotoAlbum(photoAlbumId, serverID);
        } else {
            processAllPhotoAlbums();
        }
        if (selectedPhotoId != null) {
            setGallerySelection(selectedPhotoId, serverID);
        }

        this.notifyDataSetChanged();
    }

    private void processPhotoAlbum(String photoAlbumId, String serverID) {
    }

    private void processFolderPhotoAlbum(long fileId, String serverID) {
        try {
            // Lists the folder file's children of the Photo category and replaces the whole list.
            mRemotePhotos = mActivity.getZumoService().listWithType(
                    mActivity.getZumoService().getFileById(serverID, fileId),
                    FileCategory.Photo.ordinal());
            notifyDataSetChanged();
        } catch (RemoteException e) {
            // On failure the previous list, possibly null, stays in place.
            Log.e("PhotoGalleryAdapter", "Error getting the list of photos", e);
        }
    }

    private void processAllPhotoAlbums() {
    }

    @Override
    public synchronized int getCount() {
        if (mRemotePhotos == null) {
            return 0;
        } else {
            mLastGetCount = mRemotePhotos.size();
            return mLastGetCount;
        }
    }

    @Override
    public synchronized ZumoFile getItem(int position) {
        // An index past the end returns null instead of throwing.
        if (mRemotePhotos == null || position >= mRemotePhotos.size()) {
            return null;
        } else {
            return mRemotePhotos.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        // The title shows a one-based index, e.g. position 0 of 12 photos gives "(1 of 12)".
        mActivity.setGalleryCountTitle("(" + (position + 1) + " of " + mRemotePhotos.size() + ")");

        PhotoGalleryViewHolder<ZumoFile> viewHolder;
        if (convertView == null) {
            // Without a recycled view, a cached view for this position is returned as it is,
            // without repopulating it.
            convertView = mViewCache.get(position);
            if (convertView != null) {
                viewHolder = (PhotoGalleryViewHolder<ZumoFile>) convertView.getTag();
                // A visible image means the thumbnail already loaded, and its load callback will
                // not fire again, so the gallery is told here.
                if (viewHolder.getImage().getVisibility() == View.VISIBLE) {
                    // this view has already been loaded
                    // notify the gallery that it is done
                    mActivity.getGallery().onCurrentImageLoaded();
                }
                return convertView;
            } else {
                viewHolder = new PhotoGalleryViewHolder<ZumoFile>(mActivity);
                viewHolder.getImage().setTag(viewHolder);
                convertView = viewHolder.getView();
            }
        } else {
            // A recycled view may be cached under another position, so the entry for this position
            // is invalidated before the view is stored again.
            viewHolder = (PhotoGalleryViewHolder<ZumoFile>) convertView.getTag();
            mViewCache.invalidate(position);
        }

        mViewCache.put(position, convertView);

        // Skips populating if the list changed size since the last getCount, or if the position is
        // out of range.
        if (position < mRemotePhotos.size() && mLastGetCount == mRemotePhotos.size()) {
            populateItemView(position, viewHolder);
        } else {
            Log.w("PhotoGalleryAdapter", "The near impossible has occurred: mLastGetCount = "
                    + mLastGetCount + " mRemotePhotos.size() = " + mRemotePhotos.size());
        }
        return convertView;
    }

    private void populateItemView(int position, PhotoGalleryViewHolder<ZumoFile> viewHolder) {
        if (mRemotePhotos == null || position >= mRemotePhotos.size()) {
            return;
        }
        ZumoFile remotePhoto = mRemotePhotos.get(position);
        // The thumbnail request is asynchronous; the delegate above reacts when it completes.
        ThumbnailManagerFactory.getInstance().getThumbManager(false)
                .requestThumbnail(remotePhoto, viewHolder.getImage(), mActivity, mImageLoadedDelegate);

        // see if we should pre-download the next photo
        // in the list
        try {
            // Prefetches uncached thumbnails of both neighbours. For example, position 3 of 10
            // prefetches 4 and 2, while position 0 prefetches only 1.
            if (position + 1 < mRemotePhotos.size()) {
                ZumoFile nextPhoto = mRemotePhotos.get(position + 1);
                if (!nextPhoto.isPreviewCached()) {
                    mActivity.getZumoService().getThumbnailForFile(nextPhoto,
                            ThumbnailSize.thumbnail(), null);
                }

            }

            // see if we should pre-download the previous photo
            // in the list
            if (position - 1 >= 0) {
                ZumoFile prevPhoto = mRemotePhotos.get(position - 1);
                if (!prevPhoto.isPreviewCached()) {
                    mActivity.getZumoService().getThumbnailForFile(prevPhoto,
                            ThumbnailSize.thumbnail(), null);
                }
            }
        } catch (Exception e) {
            // Only the prefetch is lost here; the current thumbnail was already requested.
            Log.i("PhotoGalleryAdapter", "Error trying to download the next photo", e);
        }
    }

    /**
     * Returns -1 when no list is loaded or the photo is not in it.
     */
    public int getPhotoIndex(ZumoFile photo) {
        if (mRemotePhotos == null) {
            return -1;
        } else {
            return mRemotePhotos.indexOf(photo);
        }
    }

    public void setGallerySelection(long fileId, String serverID) {
        ZumoFile startPhoto = null;
        try {
            // Lookup failures are logged and leave startPhoto null, so no selection is made.
            startPhoto = mActivity.getZumoService().getFileById(serverID, fileId);
        } catch (Exception e) {
            Log.w("PhotoGalleryAdapter", "Could not find file by serverId=" + serverID
                    + ", fileId=" + fileId, e);
        }

        if (startPhoto == null) {
            return;
        }

        int photoIndex = getPhotoIndex(startPhoto);
        if (photoIndex >= 0) {
            mActivity.getGallery().setSelection(photoIndex, false);
        }
    }

    public void setGallerySelection(String photoID, String serverID) {
        ZumoFile startPhoto = null;
        if (photoID != null) {
            try {
                // A non-numeric id makes Long.valueOf throw, which is caught and logged, so no
                // selection is made.
                startPhoto = mActivity.getZumoService().getFileById(serverID, Long.valueOf(photoID));
            } catch (Exception e) {
                Log.w("PhotoGalleryAdapter", "Could not find file by serverId=" + serverID
                        + ", fileId=" + photoID, e);
            }

            if (startPhoto == null) {
                return;
            }

            int photoIndex = getPhotoIndex(startPhoto);
            if (photoIndex >= 0) {
                mActivity.getGallery().setSelection(photoIndex, false);
            }
        }

    }
}
