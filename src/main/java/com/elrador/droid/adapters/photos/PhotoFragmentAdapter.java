/*
 * Feeds a fragment pager with one PhotoGalleryFragment per photo of a ZumoPhotoAlbum, taking its
 * items from an inner paging adapter that queries the remote service under the photo view filter.
 * When the paging adapter reports a change, the registered observer clears a three-entry fragment
 * cache, refreshes the pager and then tells the weakly held listener. load() has two paths. If the
 * album has no synced photos, a serial background task first refreshes the album and then fills
 * the item list. Otherwise the list is filled straight away. Download and delete requests each run
 * as their own serial background task.
 */
package com.elrador.droid.adapters.photos;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.activities.photos.PhotoGalleryFragment;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A fragment adapter that provides associated fragments for different photos.
 * This has a connection to a ZumoPhotoAlbum object. Then updates the fragment
 * each time the ZumoPhotoAlbum updates.
 * {@link android.support.v4.app.FragmentStatePagerAdapter}
 * 
 */
public class PhotoFragmentAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = PhotoFragmentAdapter.class.getSimpleName();

    // interface you need to implement to listen to album changes
    public interface DataSetChangeListener {
        // turn on and off show loading icon
        // i.e. the photo album this adapter represent is loading
        public void showLoading(boolean show);

        // when the data set changes and you has to update your views
        public void onDataChange();

        // tell me whether you are in a slideshow or not
        public boolean inSlideShow();
    }

    /**
     * Owns the album and the loaded item list, and is the source of both the page count and each
     * page's photo.
     */
    final PhotoPagingAdapterWrapper mPhotoPaging;

    final Activity mActivity;

    /**
     * Held weakly so this adapter does not keep the listener reachable; get() returns null once
     * the listener has been collected.
     */
    private WeakReference<DataSetChangeListener> mListener;

    public PhotoFragmentAdapter(FragmentManager fm, Activity activity, ZumoPhotoAlbum album,
            DataSetChangeListener listener) {
        super(fm);
        mActivity = activity;
        mPhotoPaging = new PhotoPagingAdapterWrapper(activity, album);
        mListener = new WeakReference<DataSetChangeListener>(listener);
        // set up album observer that collections change
        mPhotoPaging.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mFragmentCache.evictAll();
                notifyDataSetChanged();
                if (mListener.get() != null) {
                    mListener.get().onDataChange();
                }
            }
        });
    }

    @Override
    public int getCount() {
        // The count follows the paging adapter's loaded item list, so the pager has no pages until
        // load() has filled it.
        return mPhotoPaging.getItemListSize();
    }

    /**
     * Keyed by position with a maximum size of 3 and the default size of one per entry, so a
     * fourth distinct position evicts the least recently used fragment.
     */
    private LruCache<Integer, PhotoGalleryFragment> mFragmentCache = new LruCache<Integer, PhotoGalleryFragment>(
            3) {
        @Override
        protected PhotoGalleryFragment create(Integer key) {
            PhotoGalleryFragment fragmentItem = new PhotoGalleryFragment();
            PhotoGridViewHolder<ZumoPhoto> v = new PhotoGridViewHolder<ZumoPhoto>(mActivity,
                    mPhotoPaging.mAlbum.getServerId(), R.layout.photo_page_item, key);
            fragmentItem.position = key;
            fragmentItem.mPhoto = mPhotoPaging.getItem(key, v);
            fragmentItem.mInSlideShow = mListener.get().inSlideShow();
            return fragmentItem;
        };
    };

    @Override
    public Fragment getItem(int position) {
        // Returns the cached fragment for this position, or one freshly built by create().
        return mFragmentCache.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The lookup can return null for a position that has no loaded photo, in which case the
        // title is empty.
        ZumoPhoto zumoPhoto = mPhotoPaging.getItem(position);
        return (zumoPhoto == null) ? "" : zumoPhoto.getFileName();
    }

    /**
     * POSITION_NONE makes the pager treat every existing page as gone on each notifyDataSetChanged
     * and request it again through getItem, which the evicted cache then rebuilds.
     */
    @Override
    public int getItemPosition(Object object) {
        // Disable item cache
        return POSITION_NONE;
    }

    // Date the photo at the given position was taken, formatted for the user's locale
    public String getDateTaken(int position) {
        ZumoPhoto zumoPhoto = mPhotoPaging.getItem(position);
        // Uses the activity's locale date format, and returns an empty string when no photo is
        // loaded at that position.
        return (zumoPhoto == null) ? "" : DateFormat.getDateFormat(mActivity).format(
                zumoPhoto.getDateTaken());
    }

    public ZumoPhoto getPhoto(int mCurrentScrollIndex) {
        return mPhotoPaging.getItem(mCurrentScrollIndex);
    }

    /**
     * Fire and forget; any failure is only logged by the background task.
     */
    public void download(ZumoPhoto photo) {
        mPhotoPaging.downloadSelected(photo);
    }

    public void deleteDownload(ZumoPhoto photo) {
        mPhotoPaging.deleteDownload(photo);
    }

    public void load() {
        mPhotoPaging.load();
    }

    /**
     * Supplies PagingAdapter with the full list, single pages and the total count for mAlbum, all
     * filtered by the current photo view filter; it only serves data and never builds views.
     */
    final public class PhotoPagingAdapterWrapper extends PagingAdapter<ZumoPhoto> {
        /**
         * Replaced by UpdatePhotoAlbum.onPostExecute when a refreshed album arrives, so later
         * queries read the newer album.
         */
        ZumoPhotoAlbum mAlbum;

        // Default adapter
        protected PhotoPagingAdapterWrapper(Activity activity, ZumoPhotoAlbum album) {
            super(activity);
            mAlbum = album;
        }

        public ViewFilter getViewFilter() {
            // Read on every call, so a filter change applies to the next query without rebuilding
            // the adapter.
            return ViewFilterManagerFactory.getInstance()
                    .getViewFilterManager(CategoryInfo.Category.PHOTO).getViewFilter();
        }

        @Override
        protected List<ZumoPhoto> getAllItems() throws RemoteException {
            // Passes -1 for both page size and offset, where getItemPage passes real values.
            return getZumoService().getPhotosByAlbum(mAlbum, -1, -1, getViewFilter());
        }

        @Override
        protected List<ZumoPhoto> getItemPage(int pagesize, int offset) throws RemoteException {
            return getZumoService().getPhotosByAlbum(mAlbum, pagesize, offset, getViewFilter());
        };

        @Override
        protected int getItemCount() throws RemoteException {
            // The service's long total is cast to int for the paging adapter.
            return (int) getZumoService().getTotalPhotosForAlbum(mAlbum, getViewFilter());
        };

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // DO NOT USE THIS METHOD, IT IS NOT COMPATIBLE WITH FRAGMENT!!!
            return null;
        }

        public void load() {
            // An album with zero synced photos is refreshed in the background before the list is
            // filled; otherwise the list is filled from the album already held.
            if (mAlbum.getSyncedPhotoCount() == 0) {
                // On the serial executor this task is queued one at a time behind other serial
                // AsyncTasks, including the download and delete tasks below.
                new UpdatePhotoAlbum(mAlbum).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                updateItemList();
            }

        }

        // get updated photo album
        final private class UpdatePhotoAlbum extends AsyncTask<Void, Void, ZumoPhotoAlbum> {

            /**
             * Shadows the outer mAlbum and keeps the album given when the task was created.
             */
            final private ZumoPhotoAlbum mAlbum;

            public UpdatePhotoAlbum(ZumoPhotoAlbum album) {
                this.mAlbum = album;
            }

            @Override
            protected void onPreExecute() {
                if (mListener != null && mListener.get() != null)
                    mListener.get().showLoading(true);
            }

            @Override
            protected ZumoPhotoAlbum doInBackground(Void... params) {
                // Stays null when the task is cancelled or the service call throws; onPostExecute
                // then keeps the current album.
                ZumoPhotoAlbum zumoPhotoAlbum = null;
                if (!isCancelled()) {
                    try {
                        AlbumContentsRequestHandler handler = new AlbumContentsRequestHandler();
                        // A true result means an update was started. The background thread then
                        // blocks until the callback counts the latch down. A false result reads
                        // the album at once.
                        if (getZumoService()
                                .updatePhotoAlbumContentsIfNecessary(mAlbum, handler)) {
                            try {
                                // Waits without a timeout, until either callback method fires; an
                                // interrupt is logged and the code then carries on to the re-read.
                                handler.mLatch.await();
                            } catch (InterruptedException e) {
                                Log.w(TAG, "Get photo album canceled.");
                            }
                        }
                        // Checked again because cancellation may have come while waiting on the
                        // latch.
                        if (!isCancelled()) {
                            // Re-reads the album by server id and album id so the result reflects
                            // the update just finished.
                            zumoPhotoAlbum = getZumoService().getPhotoAlbumById(
                                    mAlbum.getServerId(), mAlbum.getAlbumId());
                        }
                    } catch (Exception e) {
                        // Any failure, remote or otherwise, leaves the result null.
                        Log.w(TAG, "Could not check whether we're updating the given file", e);
                    }

                }
                return zumoPhotoAlbum;
            }

            @Override
            protected void onPostExecute(ZumoPhotoAlbum result) {
                // after we get updated album, then fill the page
                if (result != null)
                    PhotoPagingAdapterWrapper.this.mAlbum = result;
                if (mListener != null && mListener.get() != null)
                    mListener.get().showLoading(false);
                // Runs after mAlbum has been replaced when the task returned an album, so the item
                // queries use the newest album available.
                updateItemList();
            }

            /**
             * Binder callback whose single-count latch is released by whichever of its two methods
             * the service calls first.
             */
            class AlbumContentsRequestHandler extends IZumoServiceCallback.Stub {
                final CountDownLatch mLatch = new CountDownLatch(1);
                boolean mResult = false;

                @Override
                public void onTaskDidFinish(boolean result) throws RemoteException {
                    mResult = result;
                    // Releases the background thread waiting in doInBackground.
                    mLatch.countDown();
                }

                @Override
                public void onTaskWasCancelled() throws RemoteException {
                    // Cancellation also releases the latch, so the waiting thread does not stay
                    // blocked.
                    mLatch.countDown();
                }
            }

        }

        /**
         * Skips a null photo; passes null for the other two download arguments.
         */
        private class DownloadPhotoTask extends AsyncTask<Void, Void, Void> {
            final private ZumoPhoto mPhoto;

            public DownloadPhotoTask(ZumoPhoto photo) {
                mPhoto = photo;
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    if (mPhoto != null) {
                        getZumoService().downloadPhoto(null, mPhoto, null);
                    }
                } catch (RemoteException e) {
                    // The failure is only logged; the caller gets no signal.
                    Log.e(TAG, "Failed to download: " + mPhoto);
                }
                return null;
            }
        }

        public void downloadSelected(ZumoPhoto photo) {
            new DownloadPhotoTask(photo).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        private class DeleteDownloadPhotoTask extends AsyncTask<Void, Void, Void> {
            private final ZumoPhoto mPhoto;

            public DeleteDownloadPhotoTask(ZumoPhoto photo) {
                mPhoto = photo;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (mPhoto != null) {
                        // Removes the downloaded copy, identified by the photo's server id and
                        // file id.
                        getZumoService().deleteDownloadedFile(mPhoto.getServerId(),
                                mPhoto.getFileId());
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to delete download: " + mPhoto);
                }
                return null;
            }
        }

        public void deleteDownload(ZumoPhoto photo) {
            new DeleteDownloadPhotoTask(photo).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

    }
}
