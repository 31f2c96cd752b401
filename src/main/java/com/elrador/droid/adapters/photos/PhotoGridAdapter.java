/*
 * Grid adapter for a photo album built on PhotoGridAdapterBase. It fetches album items page by
 * page from the service under the view filter of its album category, and fills each cell. Video
 * cells also get a duration label loaded in the background. The download page hooks return just
 * the given item. getAllVideoFileIds collects the album's video file ids, windowed around the
 * selected video when there are more than 200.
 */
package com.elrador.droid.adapters.photos;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.videos.PlayerUtils;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends PhotoGridAdapterBase<ZumoPhoto> {

    private static final String TAG = PhotoGridAdapter.class.getSimpleName();
    /**
     * Defaults to PHOTO; the constructor replaces it, along with mType, only when the given
     * fragment is non-null.
     */
    private CategoryInfo.Category mAlbumCategory = CategoryInfo.Category.PHOTO;

    public PhotoGridAdapter(ZumoListFragment activity,
            Handler binderrorHandler, String serverID,
            ZumoPhotoAlbum zumoAlbum, CategoryInfo.Category albumCategory) {
        super(activity, binderrorHandler, serverID, zumoAlbum, true);
        if (activity != null) {
            mType = Type.PHOTO;
            mAlbumCategory = albumCategory;
        }
    }

    @Override
    protected void updateView(PhotoGridViewHolder<ZumoPhoto> viewHolder,
            ZumoPhoto zumoPhoto, int position) {
        viewHolder.setZumoAlbum(mAlbum);
        viewHolder.setZumoMedia(zumoPhoto);
        // Make sure folder icon is hidden
        viewHolder.hideFolderIcon();

        // Video items show the sub text and label and get the photo placeholder image.
        if (zumoPhoto.isVideo()) {
            viewHolder.showSubText();
            viewHolder.showLabel();
            viewHolder.getImage().setDefaultImageId(R.drawable.img_thumbnails_photo);

            final TextView subText = viewHolder.getSubText();
            final long fileID = zumoPhoto.getFileId();

            if (subText != null) {
                // Clears any old duration and tags the view with this file id, so a result that
                // arrives late can be matched against the cell's current file.
                subText.setText("");
                subText.setTag(fileID);
                // Look up the video duration in the background and show it as sub text
                new AsyncTask<Void, Void, ZumoVideo>() {
                    @Override
                    protected ZumoVideo doInBackground(Void... voids) {
                        ZumoVideo zumoVideo = null;
                        try {
                            zumoVideo = getZumoService().getVideoNodeById(mServerID, fileID);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return zumoVideo;
                    }

                    @Override
                    protected void onPostExecute(ZumoVideo result) {
                        // The tag check drops the result if the cell was rebound to another file
                        // meanwhile. The duration is scaled by 1000 before formatting, e.g. 90
                        // becomes 90000.
                        if (result != null && Long.valueOf(fileID).equals(subText.getTag())) {
                            subText.setText(PlayerUtils.stringForTime(result.getDuration()
                                    * 1000));
                        }
                    }
                }.execute();
            }
        }

        // mAlbumUpdated comes from the base class; once it is set, bound cells are marked not
        // dirty.
        if (mAlbumUpdated.get()) {
            viewHolder.setIsDirty(false);
        }
    }

    @Override
    protected List<ZumoPhoto> getAllItems() throws RemoteException {
        // Passes -1 for both page size and offset, where getItemPage passes real values.
        return getZumoService().getPhotosByAlbum(mAlbum, -1, -1, getViewFilter());
    }

    @Override
    protected List<ZumoPhoto> getItemPage(int pagesize, int offset) throws RemoteException {
        return getZumoService().getPhotosByAlbum(mAlbum, pagesize, offset, getViewFilter());
    }

    @Override
    protected List<ZumoPhoto> getDownloadedItemPage(ZumoPhoto n, int pagesize, int offset) {
        // Returns a one-item list with the given item, whatever the page size and offset.
        List<ZumoPhoto> singleItemList = new ArrayList<ZumoPhoto>();
        singleItemList.add(n);
        return singleItemList;
    }

    @Override
    protected List<ZumoPhoto> getDownloadItemPage(ZumoPhoto n, int pagesize, int offset) {
        List<ZumoPhoto> singleItemList = new ArrayList<ZumoPhoto>();
        singleItemList.add(n);
        return singleItemList;
    }

    @Override
    protected int getItemCount() throws RemoteException {
        // The service's long total is cast to int.
        return (int) getZumoService().getTotalPhotosForAlbum(mAlbum, getViewFilter());
    }

    @Override
    protected Integer getItemLayout() {
        return R.layout.photo_grid_item;
    }

    @Override
    public ViewFilter getViewFilter() {
        // Uses the filter of this adapter's album category rather than always the photo one.
        return ViewFilterManagerFactory.getInstance().getViewFilterManager(mAlbumCategory)
                .getViewFilter();
    }

    /**
     * Returns null on a service failure, and otherwise a list, possibly empty.
     */
    public List<Long> getAllVideoFileIds(ZumoPhoto selectedVideo) {
        List<Long> fileIdList = null;
        try {
            fileIdList = new ArrayList<Long>();

            // Fetches the whole album from the service on every call, then keeps only the videos.
            List<ZumoPhoto> photoList = getAllItems();
            List<ZumoPhoto> videoList = new ArrayList<ZumoPhoto>();
            for (ZumoPhoto photo : photoList) {
                if (photo.isVideo()) {
                    videoList.add(photo);
                }
            }
            // For large lists keep only up to 100 videos on each side of the selected one
            if (videoList.size() > 200) {
                // If the selected video is not found, fromIndex stays 0 and the window starts at
                // the head of the list.
                int fromIndex = 0;
                for (int i = 0; i < videoList.size(); i++) {
                    if (videoList.get(i).getFileId() == selectedVideo.getFileId()) {
                        fromIndex = i;
                        break;
                    }
                }

                // For example, with 500 videos and the selection at 450, the ids cover 350 through
                // 499 (150 ids); with the selection at 10 they cover 0 through 110. At most 201
                // ids are returned.
                int startIndex = Math.max(0, fromIndex - 100);
                int lastIndex = Math.min(videoList.size() - 1, fromIndex + 100);

                for (int i = startIndex; i <= lastIndex; i++) {
                    fileIdList.add(videoList.get(i).getFileId());
                }
            } else {
                for (ZumoPhoto video : videoList) {
                    fileIdList.add(video.getFileId());
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to create list of video file IDs");
            fileIdList = null;
        }

        return fileIdList;
    }
}
