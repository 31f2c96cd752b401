/*
 * Backs a paged grid of photos or photo albums and binds each cell to an asynchronous thumbnail
 * request. A shared counter of requests in flight drives a page-level loading listener and a
 * per-image listener. On construction it sizes cells from the display, then either starts a
 * background album sync (UpdatePhotoAlbum) or marks the album updated and reloads the items at
 * once. During a sync a broadcast receiver stays registered, and a matching broadcast starts an
 * AlbumRefresh that reloads the album and the list. Download and delete requests for selected
 * positions split into photos and albums and run as AsyncTasks that refresh the list when done.
 */
package com.elrador.droid.adapters.photos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.views.holders.PhotoGridViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.FlexPhotoView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public abstract class PhotoGridAdapterBase<T extends ZumoIdentifiable> extends
        PagingAdapter<T> {
    /**
     * Taken from the runtime class, so log lines name the concrete subclass rather than this base
     * class.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Constant false, so the verbose album log in AlbumRefresh never runs unless this is changed.
     */
    private final boolean LOCAL_LOGV = false;
    /**
     * getView checks only for ALBUM; every other value, including an unset mType, takes the photo
     * path.
     */
    public static enum Type {
        NONE, ALBUM, PHOTO, DETAIL_PHOTO,
    }

    /**
     * onLoadingStarted fires only when the in-flight count goes from 0 to 1, and onLoadingFinished
     * fires when it falls back to 0 or below.
     */
    public static interface OnPageLoadedListener {
        public void onLoadingStarted();
        public void onLoadingFinished();
    }

    /**
     * Called for each cell, with the holder captured when its request was made.
     */
    public static interface OnImageLoadedListener<T extends ZumoIdentifiable> {
        public void onLoadingStarted(PhotoGridViewHolder<T> vh);
        public void onLoadingFinished(PhotoGridViewHolder<T> vh, boolean success);
    }

    /**
     * Never assigned in this class, so it stays null until a subclass sets it.
     */
    protected Type mType;
    protected OnPageLoadedListener mOnPageLoadingDelegate;
    private OnImageLoadedListener<T> mOnImageLoadingDelegate;
    /**
     * Raised by imageLoadStarted and lowered by imageLoadFinished, which clamps it back to zero.
     */
    protected int mImageloadingCounter;
    /**
     * Set true when no sync is needed, when a sync yields false, or when an AlbumRefresh delivers
     * an album.
     */
    protected final AtomicBoolean mAlbumUpdated = new AtomicBoolean(false);
    /**
     * Set only in UpdatePhotoAlbum.onPostExecute, so it stays false when the adapter was built
     * without a sync.
     */
    protected final AtomicBoolean mHasTriedSync = new AtomicBoolean(false);
    /**
     * Stays 0 until setImageDimensions reaches a display, so cells built before that are
     * zero-sized.
     */
    protected int mImageWidth = 0;
    protected int mColCount = 3;
    protected ZumoPhotoAlbum mAlbum;
    /**
     * The most recent sync task. onCancelled compares against it so that only the current task
     * runs cleanup.
     */
    private UpdatePhotoAlbum mAlbumUpdater;
    /**
     * Refresh started by the constructor or by requestSyncAndRefresh, and cancelled by
     * cancelAlbumSync.
     */
    private AsyncTask mLastRefreshTask;
    protected String mServerID;
    protected Handler mMainHandler;
    /**
     * Registered only between UpdatePhotoAlbum's onPreExecute and onPostExecute. A missing album
     * id extra defaults to -1, so it matches only an album whose id is -1, and StringUtils.equals
     * treats two null server ids as equal.
     */
    private final BroadcastReceiver mOnAlbumChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                long updateAlbumId = extras.getLong("com.elrador.file.PhotoAlbum.albumId", -1);
                String serverId = extras.getString("com.elrador.file.RemoteFile.serverId");
                if (mAlbum.getAlbumId() == updateAlbumId && StringUtils.equals(mAlbum.getServerId(), serverId)) {
                    new AlbumRefresh(serverId, updateAlbumId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
                }
            }
        }
    };



    /**
     * With a null fragment every step is skipped, leaving the handler and server id null. mAlbum
     * is still null here, so syncAlbum(false) marks the album updated and reloads the list right
     * away.
     */
    public PhotoGridAdapterBase(ZumoListFragment frag, Handler handler, String serverID) {
        super(frag);
        if (frag != null) {
            mMainHandler = handler;
            mServerID = serverID;
            setImageDimensions();
            syncAlbum(false);
        }
    }
    /**
     * The handler is stored before setImageDimensions so that the column-count message reaches it.
     * album must be non-null when frag is set, because its ids are read for the refresh. The sync
     * runs on the thread pool while the refresh is queued on the serial executor, so the two
     * overlap.
     */
    protected PhotoGridAdapterBase(ZumoListFragment frag, Handler handler, String serverID, ZumoPhotoAlbum album, boolean sync) {
        super(frag);
        if (frag != null) {
            mMainHandler = handler;
            mServerID = serverID;
            mAlbum = album;
            setImageDimensions();
            syncAlbum(sync);
            mLastRefreshTask = new AlbumRefresh(mAlbum.getServerId(), mAlbum.getAlbumId()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
        }
    }

    // Abstract methods
    abstract protected Integer getItemLayout();

    public Type getType() {
        return mType;
    }

    /**
     * The position is used as the id, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isDoneSyncing(){
        return mHasTriedSync.get();
    }

    /**
     * A background sync runs only with an album and sync true. Otherwise the album counts as
     * already updated and the list reloads synchronously.
     */
    private void syncAlbum(boolean sync) {
        if (mAlbum != null && sync) {
            mAlbumUpdater = new UpdatePhotoAlbum(mAlbum);
            mAlbumUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mAlbumUpdated.set(true);
            updateItemList();
        }
    }

    /**
     * mAlbumUpdater is cancelled but not cleared, so its onCancelled still sees itself as current
     * and runs the failure cleanup.
     */
    public void cancelAlbumSync() {
        if (mAlbum != null) {
            if (mAlbumUpdater != null) {
                mAlbumUpdater.cancel(true);
            }
            if (mLastRefreshTask != null) {
                mLastRefreshTask.cancel(true);
                mLastRefreshTask = null;
            }
        }
    }

    /**
     * Replaces mAlbumUpdater without cancelling the previous sync. With no album, only the list
     * reload happens and no refresh starts.
     */
    public void requestSyncAndRefresh() {
        syncAlbum(true);
        if (mAlbum != null) {
            mLastRefreshTask = new AlbumRefresh(mAlbum.getServerId(), mAlbum.getAlbumId()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void) null);
        }
    }

    /**
     * This sets the default height/width for images
     */
    protected void setImageDimensions() {
        // Returns early without a fragment, activity or window manager, keeping the previous width
        // and column values.
        if (getFragment() == null || getActivity() == null || getActivity().getWindowManager() == null) {
            return;
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int rotation = display.getRotation();

        // Upright rotations get 3 columns sized from the shorter side, and sideways ones get 5
        // columns from the longer side. For example, 1080x1920 upright gives 1080/3 = 360 px, and
        // 1920x1080 sideways gives 1920/5 = 384 px.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            mColCount = 3;
            int imageWidth = size.x < size.y ? size.x : size.y;
            mImageWidth = imageWidth / mColCount;
            if (mMainHandler != null) {
                // Send the message to update the columns based on the screen.
                Message.obtain(mMainHandler, 2, mColCount, 0).sendToTarget();
            }
        } else {
            mColCount = 5;
            int imageWidth = size.x > size.y ? size.x : size.y;
            mImageWidth = imageWidth / mColCount;
            if (mMainHandler != null) {
                // Send the message to update the columns based on the screen.
                Message.obtain(mMainHandler, 2, mColCount, 0).sendToTarget();
            }
        }
    }

    /**
     * Uses mImageWidth for both sides, so cells are square.
     */
    protected PhotoGridViewHolder<T> getNewView(int position) {
        return getNewView(position, mImageWidth, mImageWidth);
    }

    /**
     * Each call inflates a fresh holder. The image is tagged with its holder, and the holder is
     * marked dirty, which makes the next getView bind it and request its thumbnail.
     */
    protected PhotoGridViewHolder<T> getNewView(int position, int width, int height) {
        PhotoGridViewHolder<T> vh = new PhotoGridViewHolder<T>(getActivity(), mServerID,
                getItemLayout(), position);
        FlexPhotoView mImage = (FlexPhotoView) vh.getView().findViewById(
                R.id.photo_item_image);

        vh.getView().setLayoutParams(new AbsListView.LayoutParams(width, height));
        // Reset the image to the default
        mImage.setDefaultImageId(0);

        // Set the tag to the view holder
        mImage.setTag(vh);
        // Mark it as being dirty
        vh.setIsDirty(true);
        return vh;
    }

    /**
     * The placeholder is set only when no cached thumbnail exists, so a cached image is not
     * covered by the default drawable first.
     */
    protected void setImagePlaceHolder(PhotoGridViewHolder<T> vh,
            T data, int position) {
        // set the place holder value
        if (!getThumbnailManager().hasThumbnailCached(data)) {
            vh.getImage().setDefaultImageId(
                    R.drawable.img_thumbnails_photo);
        }
    }

    abstract protected void updateView(PhotoGridViewHolder<T> vh, T data,
            int position);

    private void downloadItem(ZumoPhoto photo) throws RemoteException {
        getZumoService().downloadPhoto(null, photo, null);
    }

    private void downloadAlbum(ZumoPhotoAlbum photoAlbum) throws RemoteException {
        getZumoService().downloadPhotoAlbum(null, photoAlbum, null);
    }

    /**
     * The type of the first element picks the path for the whole list, so callers pass lists of
     * one kind. deleteDownloadSelected does this by splitting photos from everything else.
     */
    @Override
    public void deleteDownloadForItems(List<T> data) {

        if (data == null || data.size() == 0) {
            return;
        }

        T def = data.get(0);
        if (def instanceof ZumoPhoto) {
            super.deleteDownloadForItems(data);
        } else if (def instanceof ZumoPhotoAlbum) {
            new DeleteDownloadAlbumItemsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, data);
        }
    }
    /**
     * Nothing is prefetched when getItem has no item at that index yet.
     */
    public void prefetchItem(int index){
        T item = getItem(index);
        if( item !=null ){
            getThumbnailManager().prefetchThumbnail(item, this);
        }
    }

    /**
     * Looked up from the factory on every call rather than cached in a field.
     */
    protected ThumbnailManager getThumbnailManager() {
        return ThumbnailManagerFactory.getInstance().getThumbManager(true);
    }

    /**
     * Return an inflated view for the adapter. Sets the uri and filename for
     * the view.
     *
     * @param position
     *            The position within the dataset
     * @param convertView
     *            An existing view if one exists
     * @param parent
     *            The ViewGroup that this will be attached to
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PhotoGridViewHolder<T> vh = null;
        // A new cell is always dirty. A recycled cell is reset only when its holder shows a
        // different item.
        if (convertView == null) {
            vh = getNewView(position);
            convertView = vh.getView();
        } else {
            T data = getItem(position);
            // Get the viewHolder from the tag
            vh = (PhotoGridViewHolder<T>) convertView.getTag();

            // Album cells compare the item's file id with the holder's album id. Photo cells
            // compare file ids. On a mismatch the pending thumbnail request is cancelled and the
            // image cleared before reuse, so an old image cannot land in the new cell.
            if (mType == Type.ALBUM) {
                if (data == null
                        || vh.getZumoAlbum() == null
                        || (data.getFileId() != vh.getZumoAlbum()
                                .getAlbumId())) {
                    // cancel anything currently queued to load for this
                    // image
                    getThumbnailManager().cancelRequest(
                            vh.getImage(),
                            vh.getZumoMedia(), this);

                    vh.getImage().setDefaultImageId(0);
                    vh.getImage().clearThumbnail();
                    vh.reset(mServerID, position);
                }
            } else {
                if (data == null
                        || vh.getZumoMedia() == null
                        || (data.getFileId() != vh.getZumoMedia()
                                .getFileId())) {
                    // cancel anything currently queued to load for this
                    // image
                    getThumbnailManager().cancelRequest(vh.getImage(),
                            vh.getZumoMedia(),
                            this);

                    vh.getImage().setDefaultImageId(0);
                    vh.getImage().clearThumbnail();
                    vh.reset(mServerID, position);
                }
            }
        }
        // Photo cells carry the adapter's album so that the holder knows which album they belong
        // to.
        if (mType != Type.ALBUM) {
            vh.setZumoAlbum(mAlbum);
        }

        T data = getItem(position);
        // When the page holding this position is not loaded yet, the holder is passed to getItem
        // so that it can be filled once the data arrives.
        if (data == null) {
            // Could not retrieve the current data becuase the list is still
            // updating so lets update
            getItem(position, vh);
        } else if (vh.getIsDirty()) {
            updateView(vh, data, position);

            // Image began loading, so add it to the count and update the
            // loading
            // icon
            imageLoadStarted(data, vh);

            // set the place holder value
            setImagePlaceHolder(vh, data, position);

            // The anonymous delegate's initializer copies this final reference, tying each
            // callback to the holder that made the request.
            final PhotoGridViewHolder<T> holder = vh;

            // Pass to the UserFileThumbManager to make an asynchronous network
            // call for the new Image
            getThumbnailManager().requestThumbnail(data, vh.getImage(), this, Objects.requireNonNull(getThumbnailManager()).new OnImageLoadedDelegate<T>() {
                final PhotoGridViewHolder<T> vh;

                {
                    vh = holder;
                }

                @Override
                public void onImageLoaded(T object, FlexImageView<T> imageView,
                        Uri uri) {
                    imageLoadFinished(object, imageView, vh, true, false);
                }

                @Override
                public void onImageNotFound(T object,
                        FlexImageView<T> imageView) {
                    imageLoadFinished(object, imageView, vh, false, false);
                }

                // A recycled view now shows another item, so imageLoadFinished skips its UI and
                // listener updates and only lowers the counter.
                @Override
                public void onViewRecycled(T object,
                        FlexImageView<T> imageView) {
                    imageLoadFinished(object, imageView, vh, false, true);
                }
            });
        }
        return convertView;
    }

    public void setOnPageLoadingListener(OnPageLoadedListener listener) {
        mOnPageLoadingDelegate = listener;
    }

    private void imageLoadStarted(final T data,
            final PhotoGridViewHolder<T> vh) {

        // The page listener hears only the 0 to 1 transition, so starting several loads in a row
        // raises one loading indicator.
        mImageloadingCounter += 1;
        vh.getImage().setIsLoading(true);
        if (mOnPageLoadingDelegate != null && mImageloadingCounter == 1) {
            // Once the loading goes above zero we set the loading icon for the
            // page
            mOnPageLoadingDelegate.onLoadingStarted();
        }
        if (mOnImageLoadingDelegate != null) {
            mOnImageLoadingDelegate.onLoadingStarted(vh);
        }

    }

    private void imageLoadFinished(T data,
            FlexImageView<T> imageView,
            PhotoGridViewHolder<T> vh, boolean success,
            boolean isViewRecycled) {
        if (!isViewRecycled) {
            imageView.setIsLoading(false);
            if (mOnImageLoadingDelegate != null) {
                mOnImageLoadingDelegate.onLoadingFinished(vh, success);
            }
        }
        // If extra callbacks push the counter below zero, it is reset to 0, and the page listener
        // is told again that loading finished.
        mImageloadingCounter -= 1;
        if (mImageloadingCounter <= 0) {
            // Once the listView is loaded and the count of loading images gets
            // back to zero
            // lets remove the loading icon

            mImageloadingCounter = 0;
            if (mOnPageLoadingDelegate != null) {
                mOnPageLoadingDelegate.onLoadingFinished();
            }
        }
    }

    /**
     * Returning null gives the grid no section index.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Get a page of downloaded photos for the given item using the page size
     * and offset
     *
     * @param limit
     *            The size of the page
     * @param offset
     *            the offset from the first item in the list
     * @return a list of downloaded photos
     */
    protected List<ZumoPhoto> getDownloadedAlbumItemPage(T item, int limit, int offset) {
        // Implement this in the Child class
        return null;
    }

    /**
     * The default returns null, so DownloadItemsTask downloads nothing for non-album items unless
     * a subclass overrides this.
     */
    protected List<ZumoPhoto> getDownloadItemPage(T item, int limit, int offset) {
        // Implement this in the Child class
        return null;
    }

    /**
     * Only the first list passed in is used. Albums go to the service as whole albums, while other
     * items are fetched in pages of 100. Any exception ends the whole run with false, and the list
     * reloads whatever the result.
     */
    public class DownloadItemsTask extends AsyncTask<List<T>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(List<T>... params) {
            boolean retVal = false;
            if (params != null && params.length != 0) {
                try {
                    for (T item : params[0]) {
                        int offset = 0;
                        int count = 100;
                        if (item instanceof ZumoPhotoAlbum) {
                            ZumoPhotoAlbum photoAlbum = (ZumoPhotoAlbum) item;
                            downloadAlbum(photoAlbum);
                        } else {

                            List<ZumoPhoto> files = getDownloadItemPage(item,
                                    count, offset);

                            while (files != null && (files != null && files.size() > 0)
                                    && (files != null && files.size() > offset)) {
                                for (ZumoPhoto f : files) {
                                    downloadItem(f);
                                }
                                offset += count;
                                files = getDownloadItemPage(item, count, offset);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Exception Downloading..", e);
                    return false;
                }
                retVal = true;
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateItemList();
        }
    }

    /**
     * Runs only when exactly one list is passed. For each item it pages through the downloaded
     * photos 100 at a time, deleting each by server and file id, until a page is null or empty.
     * The first exception stops all remaining deletes.
     */
    private class DeleteDownloadAlbumItemsTask extends
            AsyncTask<List<T>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(List<T>... params) {

            boolean success = false;
            if (params != null && params.length == 1) {
                try {
                    for (T item : params[0]) {
                        int offset = 0;
                        int count = 100;
                        List<ZumoPhoto> files = getDownloadedAlbumItemPage(item,
                                count, offset);

                        while (files != null && (files != null && files.size() > 0)) {
                            for (ZumoPhoto f : files) {
                                deleteDownloadedItem(f.getServerId(), f.getFileId());
                            }
                            offset += count;
                            files = getDownloadedAlbumItemPage(item, count, offset);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Exception deleting", e);
                    return false;
                }
                success = true;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateItemList();
        }
    }

    /**
     * Anything that is not a ZumoPhoto, including a null from getItem, goes into the album list,
     * and each group is sent separately to deleteDownloadForItems.
     */
    @Override
    public void deleteDownloadSelected(List<Integer> selectedPositions) {
        List<T> files = new ArrayList<T>();
        List<T> albums = new ArrayList<T>();

        T item;
        if (!selectedPositions.isEmpty()) {
            for (int i = 0; i < selectedPositions.size(); i++) {
                item = getItem(selectedPositions.get(i));
                if (item instanceof ZumoPhoto) {
                    files.add(getItem(selectedPositions.get(i)));
                } else {
                    albums.add(getItem(selectedPositions.get(i)));
                }
            }
            if (files.size() > 0) {
                deleteDownloadForItems(files);
            }
            if (albums.size() > 0) {
                deleteDownloadForItems(albums);
            }
        }
    }

    /**
     * The album task is queued before the photo task on the serial executor, so album downloads
     * run first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void downloadSelected(List<Integer> selectedPositions) {
        if (!selectedPositions.isEmpty()) {
            List<T> files = new ArrayList<T>();
            List<T> albums = new ArrayList<T>();

            T item;
            for (int i = 0; i < selectedPositions.size(); i++) {
                item = getItem(selectedPositions.get(i));
                if (item instanceof ZumoPhoto) {
                    ZumoPhoto file = (ZumoPhoto) getItem(selectedPositions.get(i));
                    files.add(getItem(selectedPositions.get(i)));
                } else {
                    ZumoPhotoAlbum album = (ZumoPhotoAlbum) getItem(selectedPositions.get(i));
                    albums.add(getItem(selectedPositions.get(i)));
                }
            }
            if (albums.size() > 0) {
                new DownloadItemsTask()
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, albums);
            }
            if (files.size() > 0) {
                new DownloadItemsTask()
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, files);
            }
        }
    }
    /**
     * Wraps one item in a list. DownloadItemsTask then decides from its type whether to download
     * it as an album or page through it.
     */
    public void downloadSelected(T downloadItem) {
        List<T> download = new ArrayList<T>();
        download.add(downloadItem);
        new DownloadItemsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                download);
    }

    /**
     * The filter is always taken from the photo category's manager.
     */
    public ViewFilter getViewFilter() {
        return ViewFilterManagerFactory.getInstance().getViewFilterManager(CategoryInfo.Category.PHOTO).getViewFilter();
    }

    /**
     * Null observers are dropped here instead of being passed to the superclass.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * onPreExecute runs before the background work, so the receiver is listening for album
     * broadcasts while the sync runs. A failure to register is only logged.
     */
    private final class UpdatePhotoAlbum extends
            AsyncTask<Void, Void, Boolean> {
        private final ZumoPhotoAlbum mAlbum;

        public UpdatePhotoAlbum(ZumoPhotoAlbum album) {
            mAlbum = album;
        }

        @Override
        protected void onPreExecute() {
            try {
                // set up the receiver
                getActivity().registerReceiver(mOnAlbumChanged,
                        new IntentFilter("com.elrador.droid.action.ACTION_SYNC_PHOTO_ALBUM_CONTENTS"));
            } catch (Exception e) {
                Log.e(TAG, "Failed to register receiver for album updates", e);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                try {
                    // We need a handler object and a latch so that we
                    // can pause this thread until the async request finishes
                    // and the onTaskDidFinish is called back.
                    AlbumContentsRequestHandler handler = new AlbumContentsRequestHandler();

                    // The service returns true when it started an asynchronous update. The thread
                    // then blocks on the latch until a callback arrives, and the result is true
                    // only if the callback reported success and the task was not cancelled.
                    if (getZumoService().updatePhotoAlbumContentsIfNecessary(mAlbum,
                            handler)) {
                        // Wait for the callback to finish
                        try {
                            handler.mLatch.await();
                            return handler.mResult && !isCancelled();
                        } catch (InterruptedException e) {
                            Log.w(TAG, "Get photo album canceled.");
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not check whether we're updating the given file", e);
                }
            }
            // Reached when no update was started, the wait was interrupted or the service call
            // failed. onPostExecute then marks the album updated.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Both flag updates come after unregistering, so if unregistering throws, neither
                // mHasTriedSync nor mAlbumUpdated changes.
                getActivity().unregisterReceiver(mOnAlbumChanged);

                mHasTriedSync.set(true);
                if (!result) {
                    mAlbumUpdated.set(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to unregister receiver for album updates", e);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // A sync task that has been replaced skips this cleanup, leaving the receiver and
            // flags to the current task.
            if (mAlbumUpdater == this)
                onPostExecute(false);
        }

        /**
         * Binder callback that releases the waiting thread exactly once. Cancellation releases it
         * with mResult still false.
         */
        class AlbumContentsRequestHandler extends IZumoServiceCallback.Stub {
            final CountDownLatch mLatch = new CountDownLatch(1);
            boolean mResult = false;

            @Override
            public void onTaskDidFinish(boolean result) throws RemoteException {
                mResult = result;

                // And now we can let the main thread get back to it
                mLatch.countDown();
            }

            @Override
            public void onTaskWasCancelled() throws RemoteException {
                mLatch.countDown();
            }
        }
    }

    /**
     * The fetch runs off the main thread and the result is applied in onPostExecute. A null album,
     * from a remote error or none found, leaves mAlbum and the list as they were. All refreshes
     * share the serial executor, so they apply in the order they were started.
     */
    private final class AlbumRefresh extends
            AsyncTask<Void, Void, ZumoPhotoAlbum> {
        final String serverId;
        final long albumId;

        AlbumRefresh(String serverId, long albumId) {
            this.serverId = serverId;
            this.albumId = albumId;
        }

        @Override
        protected ZumoPhotoAlbum doInBackground(Void... params) {
            ZumoPhotoAlbum album = null;
            try {
                album = getZumoService().getPhotoAlbumById(serverId,
                        albumId);
            } catch (RemoteException e) {
                Log.e(TAG, "Error updating album", e);
            }

            return album;
        }

        @Override
        protected void onPostExecute(ZumoPhotoAlbum album) {
            if (album != null) {
                if (LOCAL_LOGV) {
                    Log.v(TAG, "Album = " + album);
                }
                mAlbum = album;
                mAlbumUpdated.set(true);
                updateItemList();
            }
        }
    }
}
