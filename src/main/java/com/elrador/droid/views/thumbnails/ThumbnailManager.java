/*
 * Loads thumbnails for media items into FlexImageView instances, trying an in-memory bitmap cache,
 * then a file whose path was cached earlier, and finally the service, whose callback is awaited on
 * a latch. requestThumbnail either paints a cached bitmap at once or records the view-to-item
 * binding in mImageViews and queues a ThumbnailLoaderTask on a five-thread pool. The task fetches
 * in the background; in onPostExecute it paints only if the view is still bound to the same item,
 * and otherwise retries, reports not-found or reports recycling through the optional delegate.
 * Cancellations are sent to the service on a separate pool. A busy counter, raised in onPreExecute
 * and lowered in onPostExecute, tells registered listeners when loading starts and when all of it
 * has finished.
 */
package com.elrador.droid.views.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoServiceThumbnailCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThumbnailManager {
    private static final String TAG = ThumbnailManager.class.getSimpleName();
    /**
     * Used as the path cache's capacity; a plain LruCache counts each entry as size 1, so this
     * caps it at 1000 paths.
     */
    private static final int MAX_IMAGE_COUNT = 1000;

    /**
     * Holds thumbnail file locations delivered by the service, so a bitmap evicted from memory can
     * be decoded again from disk without another service request.
     */
    private final LruCache<MapKey, Uri> mThumbPathCache = new LruCache<MapKey, Uri>(
            MAX_IMAGE_COUNT);

    private final ThumbnailSize mThumbnailSize;

    /**
     * Binds each view to the item it is currently waiting for. A missing or different entry marks
     * a pending result as stale; weak keys let discarded views drop out, and the map is
     * synchronized because background tasks read it.
     */
    private final Map<ImageView, ZumoIdentifiable> mImageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, ZumoIdentifiable>());

    /**
     * Number of loader tasks between onPreExecute and onPostExecute.
     */
    private int mBusyCount = 0;

    /**
     * Used as a weak set whose values are all DUMMY, so a listener is held only as long as the
     * caller keeps its own reference.
     */
    private final Map<BusyListener, Object> mBusyListeners = Collections
            .synchronizedMap(new WeakHashMap<BusyListener, Object>());

    private final Object DUMMY = new Object();

    private final BitmapCache mBitmapCache;

    /**
     * Measures capacity in bytes because sizeOf returns the byte count; for example, a 3 MB budget
     * (3,145,728 bytes) holds twelve 256x256 ARGB_8888 bitmaps of 262,144 bytes each.
     */
    private class BitmapCache extends LruCache<MapKey, Bitmap> {
        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(MapKey key, Bitmap value) {
            // count by byte size
            return value.getByteCount();
        }
    }

    private final ThreadPoolExecutor mThreadPool;
    private final ThreadPoolExecutor mCancelThreadPool;

    /**
     * Receives true when the busy count goes from 0 to 1 and false when it returns to 0.
     */
    public interface BusyListener {
        void onBusy(boolean busy);
    }

    /**
     * Non-static inner class, so instances are created through a manager, as in manager.new
     * OnImageLoadedDelegate. Exceptions thrown by its callbacks are caught and logged by the send
     * methods.
     */
    public abstract class OnImageLoadedDelegate<T extends ZumoIdentifiable> {
        /** Delegate method called when a thumbnail is loaded */
        public abstract void onImageLoaded(T file, FlexImageView<T> imageView, Uri image);

        /**
         * Delegate method called when an image couldn't be loaded because thumbnail couldn't be
         * fetched from the service or if the file couldn't be found on disk
         */
        public void onImageNotFound(T file, FlexImageView<T> imageView) {
        }

        /**
         * Delegate method called when an image is notified to be recycled. This may be due to
         * changes in the view hierarchy which without the delegate will not be possible to make
         * out.
         */
        public void onViewRecycled(T file, FlexImageView<T> imageView) {
        }
    }

    /**
     * bitmapCacheSize is in bytes. Both pools use unbounded queues, so extra requests wait in FIFO
     * order rather than being rejected.
     */
    ThumbnailManager(ThumbnailSize size, int bitmapCacheSize) {
        mThumbnailSize = size;
        mBitmapCache = new BitmapCache(bitmapCacheSize);

        mThreadPool = new ThumbThreadPool(new LinkedBlockingQueue<Runnable>());
        // Lets even the five core threads exit after 30 seconds idle, so an unused manager holds
        // no threads.
        mThreadPool.allowCoreThreadTimeOut(true);
        mCancelThreadPool = new ThumbThreadPool(new LinkedBlockingQueue<Runnable>());
        mCancelThreadPool.allowCoreThreadTimeOut(true);
    }

    public <T extends ZumoIdentifiable> void requestThumbnail(T file, FlexImageView<T> image,
            ZumoServiceHandler handler) {
        requestThumbnail(file, image, handler, null);
    }

    /**
     * A null file is ignored and the view is left as it is. On a memory hit the binding is
     * removed, so any task still running for this view treats it as reused and will not overwrite
     * the new bitmap. The path handed to the delegate may be null if it has been evicted from the
     * path cache.
     */
    public <T extends ZumoIdentifiable> void requestThumbnail(T file, FlexImageView<T> image,
            ZumoServiceHandler handler, OnImageLoadedDelegate<T> delegate) {

        if (file != null) {
            Bitmap bitmap = getBitmapFromCache(file);

            if (bitmap != null) {
                mImageViews.remove(image);
                image.setImageBitmap(bitmap);
                sendOnImageLoad(file, image, getPathFromCache(file), delegate);
            } else {
                // The binding must be stored before queueing, because the task compares against it
                // both before and after fetching.
                image.setFile(file);
                mImageViews.put(image, file);

                queuePhoto(file, image, handler, delegate);
            }
        }
    }

    /**
     * Queues a load with no view, which marks it as a prefetch: its result lands only in the
     * caches, and a bitmap is kept in memory only by a manager whose size is
     * ThumbnailSize.thumbnail().
     */
    public <T extends ZumoIdentifiable> void prefetchThumbnail(T file, ZumoServiceHandler handler) {
        if (file != null) {
            Bitmap bitmap = getBitmapFromCache(file);
            if (bitmap != null) {
                Log.i(TAG, "Image all ready available from memory cache: " + file);
            } else {
                queuePrefetchPhoto(file, handler);
            }
        }
    }

    public void clearAllThumbnailRequests() {
    }

    /**
     * Only unbinds the view; an in-flight task then reports onViewRecycled instead of painting,
     * and the service request is left running.
     */
    public <T extends ZumoIdentifiable> void cancelRequest(FlexImageView<T> image) {
        mImageViews.remove(image);
    }

    public <T extends ZumoIdentifiable> void cancelRequest(FlexImageView<T> image, T file,
            ZumoServiceHandler handler) {
        mImageViews.remove(image);
        cancelRequest(file, handler);
    }

    /**
     * Runs on its own pool, so a cancel is not queued behind loader tasks that may be blocked
     * waiting for the service.
     */
    public <T extends ZumoIdentifiable> void cancelRequest(T file, ZumoServiceHandler handler) {
        new ThumbnailCancelTask<T>(file, handler).executeOnExecutor(mCancelThreadPool);
    }

    private final class ThumbnailCancelTask<T extends ZumoIdentifiable>
            extends AsyncTask<Void, Void, Void> {

        final T mFile;
        final ZumoServiceHandler mHandler;

        public ThumbnailCancelTask(T file, ZumoServiceHandler handler) {
            mFile = file;
            mHandler = handler;
        }

        /**
         * The first matching instanceof decides the call, with ZumoFile checked last; an unknown
         * type or any failure from the service is only logged.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (mFile instanceof ZumoPhoto) {
                    mHandler.getZumoService().cancelThumbnailForPhoto((ZumoPhoto)mFile,
                            mThumbnailSize);
                } else if (mFile instanceof ZumoPhotoAlbum) {
                    mHandler.getZumoService().cancelThumbnailForPhotoAlbum((ZumoPhotoAlbum)mFile,
                            mThumbnailSize);
                } else if (mFile instanceof ZumoSong) {
                    mHandler.getZumoService().cancelThumbnailForSong((ZumoSong)mFile,
                            mThumbnailSize);
                } else if (mFile instanceof ZumoVideo) {
                    mHandler.getZumoService().cancelThumbnailForVideo((ZumoVideo)mFile,
                            mThumbnailSize);
                } else if (mFile instanceof ZumoFile) {
                    mHandler.getZumoService().cancelThumbnailForFile((ZumoFile)mFile,
                            mThumbnailSize);
                } else {
                    throw new Exception("Unknown media type!");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception cancelling thumbnail:" + mFile, e);
            }
            return null;
        }
    }

    public <T extends ZumoIdentifiable> boolean hasThumbnailCached(T file) {
        return getBitmapFromCache(file) != null;
    }

    public <T extends ZumoIdentifiable> boolean hasThumbnailFileCached(T file) {
        return getPathFromCache(file) != null;
    }

    public void registerBusyListener(BusyListener listener) {
        mBusyListeners.put(listener, DUMMY);
    }

    public final boolean isBusy() {
        return mBusyCount > 0;
    }

    private <T extends ZumoIdentifiable> void queuePhoto(T file, FlexImageView<T> image,
            ZumoServiceHandler handler, OnImageLoadedDelegate<T> delegate) {
        ThumbnailToLoad<T> p = new ThumbnailToLoad<T>(file, image, handler, delegate);
        new ThumbnailLoaderTask<T>(p).executeOnExecutor(mThreadPool);
    }

    private <T extends ZumoIdentifiable> void queuePhoto(ThumbnailToLoad<T> thumbToLoad) {
        new ThumbnailLoaderTask<T>(thumbToLoad).executeOnExecutor(mThreadPool);
    }

    private <T extends ZumoIdentifiable> void queuePrefetchPhoto(T file,
            ZumoServiceHandler handler) {
        ThumbnailToLoad<T> p = new ThumbnailToLoad<T>(file, null, handler, null);
        new ThumbnailLoaderTask<T>(p).executeOnExecutor(mThreadPool);
    }

    private class ThumbnailLoaderTask<T extends ZumoIdentifiable>
            extends AsyncTask<Void, Void, Bitmap> {

        final ThumbnailToLoad<T> mThumbToLoad;

        public ThumbnailLoaderTask(ThumbnailToLoad<T> thumbToLoad) {
            mThumbToLoad = thumbToLoad;
        }

        @Override
        protected void onPreExecute() {
            incrementBusy();
        }

        /**
         * Skips the fetch if the view has already been rebound; prefetches always fetch.
         */
        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bmp = null;
            if (!imageViewReused(mThumbToLoad) || mThumbToLoad.isPrefetchPhoto()) {
                bmp = getBitmap(mThumbToLoad);
                if (bmp != null) {
                    // Only the thumbnail-size manager fills the bitmap cache; other sizes keep
                    // just the file path.
                    if (mThumbnailSize.equals(ThumbnailSize.thumbnail())) {
                        putBitmapIntoCache(mThumbToLoad.mFile, bmp);
                    }

                    // Checked again because the fetch can block for a long time; the bitmap is
                    // dropped for prefetches and rebound views, since it is already cached where
                    // caching applies.
                    if (imageViewReused(mThumbToLoad) || mThumbToLoad.isPrefetchPhoto()) {
                        bmp = null;
                    }
                }
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // Prefetches have no view or delegate, so only the busy count is updated for them.
            if (!mThumbToLoad.isPrefetchPhoto()) {
                if (!imageViewReused(mThumbToLoad)) {
                    if (bmp != null) {
                        mThumbToLoad.mImageView.setImageBitmap(bmp);
                        mImageViews.remove(mThumbToLoad.mImageView);
                        sendOnImageLoad(mThumbToLoad.mFile, mThumbToLoad.mImageView,
                                getPathFromCache(mThumbToLoad.mFile), mThumbToLoad.mDelegate);
                    } else {
                        // A null result also comes from a view that was rebound during the fetch
                        // and then bound back to the same item, so it is treated as a failure.
                        Log.i(TAG, "Thumbnail is null for " + mThumbToLoad.mFile);
                        // Retry with a new request, taking the path out of the cache first so
                        // that the file can be fetched again
                        mThumbToLoad.mRetry--;
                        // mRetry starts at 2, so the first null result drops it to 1 and requeues
                        // once; a second null drops it to 0 and reports not-found, which gives at
                        // most two attempts.
                        if (mThumbToLoad.mRetry == 0) {
                            mImageViews.remove(mThumbToLoad.mImageView);
                            sendOnImageNotFound(mThumbToLoad);
                        } else {
                            // The cached path is dropped first so the retry skips the disk copy
                            // that just failed to decode and goes to the service.
                            removePathInCahe(mThumbToLoad.mFile);
                            queuePhoto(mThumbToLoad);
                        }
                    }
                } else {
                    sendOnViewRecycled(mThumbToLoad);
                }
            }
            // Always runs, pairing with the increment in onPreExecute so the count returns to
            // zero.
            decrementBusy();
        }
    }

    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file, which falls through
     * to the service; an out-of-memory error while decoding also falls through after being logged.
     */
    private Bitmap getBitmap(ThumbnailToLoad<?> photo) {
        // check file cache
            Uri path = getPathFromCache(photo.mFile);
            Bitmap b = null;
            if (path != null) {
                File f = new File(path.getPath());
            try {
                b = BitmapFactory.decodeFile(f.getPath());
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "get thumbnail error: ", e);
            }

            if (b != null) {
                Log.i(TAG, "Image from file cache: " + photo.mFile);
                return b;
            }
        }

        // request from service
        Log.i(TAG, "Image from service: " + photo.mFile);
        b = getThumbFromService(photo);
        return b;
    }

    /**
     * Blocks the pool thread on the latch until the service calls back. If the handler has been
     * garbage collected it returns null, which onPostExecute treats as a failure and retries.
     */
    private Bitmap getThumbFromService(ThumbnailToLoad<?> photo) {
        ZumoServiceHandler handler = photo.mHandler.get();
        Bitmap result = null;
        if (handler != null) {
            ThumbnailObserver observer = new ThumbnailObserver();
            try {
                if (photo.mFile instanceof ZumoPhoto) {
                    handler.getZumoService().getThumbnailForPhoto((ZumoPhoto)photo.mFile,
                            mThumbnailSize, observer);
                } else if (photo.mFile instanceof ZumoPhotoAlbum) {
                    handler.getZumoService().getThumbnailForPhotoAlbum(
                            (ZumoPhotoAlbum)photo.mFile, mThumbnailSize, observer);
                } else if (photo.mFile instanceof ZumoSong) {
                    handler.getZumoService().getThumbnailForSong((ZumoSong)photo.mFile,
                            mThumbnailSize, observer);
                } else if (photo.mFile instanceof ZumoVideo) {
                    handler.getZumoService().getThumbnailForVideo((ZumoVideo)photo.mFile,
                            mThumbnailSize, observer);
                } else if (photo.mFile instanceof ZumoFile) {
                    handler.getZumoService().getThumbnailForFile((ZumoFile)photo.mFile,
                            mThumbnailSize, observer);
                } else {
                    throw new Exception("Unknown media type! for file: " + photo.mFile);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception getting thumbnail:" + photo, e);
                // Releases the latch by hand when no request went out, so the await below does not
                // wait for a callback that will never come.
                observer.mLatch.countDown();
            } finally {
                try {
                    observer.mLatch.await();

                    if (observer.mResult != null) {
                        // The path is cached before decoding, so later requests can read the file
                        // from disk even if decoding here fails.
                        putPathIntoCache(photo.mFile, observer.mResult);

                        File f = new File(observer.mResult.getPath());
                        result = BitmapFactory.decodeFile(f.getPath());
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "get thumbnail error: ", e);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "get thumbnail error: ", e);
                }
            }
        }

        return result;
    }

    /**
     * Service callback that releases a waiting thread exactly once through a latch of count 1.
     * mResult is written before countDown, and the latch guarantees the awaiting thread sees that
     * write; a cancellation leaves it null.
     */
    private static final class ThumbnailObserver extends IZumoServiceThumbnailCallback.Stub {

        Uri mResult;

        final CountDownLatch mLatch = new CountDownLatch(1);

        public ThumbnailObserver() {
        }

        @Override
        public void onThumbnailDidFinish(String id, long fileId, int height,
                int width, Uri fileUri) throws RemoteException {
            mResult = fileUri;
            mLatch.countDown();
        }

        @Override
        public void onThumbnailCancelled(String id, long fileId, int height,
                int width) throws RemoteException {
            mLatch.countDown();
        }
    }

    /**
     * One pending load: the item, its target view (null for prefetch), a weakly held handler, the
     * optional delegate and the remaining attempts.
     */
    private class ThumbnailToLoad<T extends ZumoIdentifiable> {
        final T mFile;
        final FlexImageView<T> mImageView;
        final WeakReference<ZumoServiceHandler> mHandler;
        final OnImageLoadedDelegate<T> mDelegate;
        int mRetry;

        ThumbnailToLoad(T file, FlexImageView<T> imageView, ZumoServiceHandler handler,
                OnImageLoadedDelegate<T> delegate) {
            mFile = file;
            mImageView = imageView;
            mHandler = new WeakReference<ZumoServiceHandler>(handler);
            mDelegate = delegate;
            mRetry = 2;
        }

        boolean isPrefetchPhoto() {
            return mImageView == null;
        }

        @Override
        public String toString() {
            return "ThumbnailToLoad: " + mFile;
        }
    }

    /**
     * Example: a view bound to item A is rebound to B by a new requestThumbnail, so the task for A
     * finds B, which is not equal to A, and reports reused. Prefetches are never reused.
     */
    private boolean imageViewReused(ThumbnailToLoad<?> photoToLoad) {
        if (photoToLoad.mImageView != null) {
            ZumoIdentifiable file = mImageViews.get(photoToLoad.mImageView);
            return file == null || !file.equals(photoToLoad.mFile);
        }
        return false;
    }

    /**
     * An album is keyed by its cover file id instead of its own file id; a null file gives a null
     * key.
     */
    private <T extends ZumoIdentifiable> MapKey getKey(T file) {
        if (file == null) {
            return null;
        }
        return new MapKey(file.getServerId(), (file instanceof ZumoPhotoAlbum) ? ((ZumoPhotoAlbum)file)
                .getCoverFileId() : file.getFileId());
    }

    private <T extends ZumoIdentifiable> Uri getPathFromCache(T file) {
        return mThumbPathCache.get(getKey(file));
    }

    private <T extends ZumoIdentifiable> Bitmap getBitmapFromCache(T file) {
        return mBitmapCache.get(getKey(file));
    }

    private <T extends ZumoIdentifiable> void putPathIntoCache(T file, Uri path) {
        mThumbPathCache.put(getKey(file), path);
    }

    private <T extends ZumoIdentifiable> void removePathInCahe(T file) {
        mThumbPathCache.remove(getKey(file));
    }

    private <T extends ZumoIdentifiable> void putBitmapIntoCache(T file, Bitmap bitmap) {
        mBitmapCache.put(getKey(file), bitmap);
    }

    /**
     * Delegate exceptions are logged here so they do not escape into the task or into
     * requestThumbnail.
     */
    private <T extends ZumoIdentifiable> void sendOnImageLoad(T file, FlexImageView<T> image,
            Uri path, OnImageLoadedDelegate<T> delegate) {
        if (delegate != null) {
            try {
                delegate.onImageLoaded(file, image, path);
            } catch (Exception e) {
                Log.e(TAG, "Exception when calling OnImageLoadedDelegate:", e);
            }
        }
    }

    /**
     * Both the delegate and the view must be present, which excludes prefetch loads.
     */
    private <T extends ZumoIdentifiable> void sendOnImageNotFound(ThumbnailToLoad<T> thumbToLoad) {
        if (thumbToLoad.mDelegate != null && thumbToLoad.mImageView != null) {
            try {
                thumbToLoad.mDelegate.onImageNotFound(thumbToLoad.mFile, thumbToLoad.mImageView);
            } catch (Exception e) {
                Log.e(TAG, "Exception when calling OnImageLoadedDelegate:", e);
            }
        }
    }

    private <T extends ZumoIdentifiable> void sendOnViewRecycled(ThumbnailToLoad<T> thumbToLoad) {
        if (thumbToLoad.mDelegate != null && thumbToLoad.mImageView != null) {
            try {
                thumbToLoad.mDelegate.onViewRecycled(thumbToLoad.mFile, thumbToLoad.mImageView);
            } catch (Exception e) {
                Log.e(TAG, "Exception when calling onViewRecycled:", e);
            }
        }
    }

    /**
     * Notifies only on the transition from 0 to 1, so overlapping tasks produce one busy(true).
     */
    private void incrementBusy() {
        mBusyCount++;
        if (mBusyCount == 1) {
            notifyBusy(true);
        }
    }

    /**
     * Clamps at zero, so an extra decrement cannot leave the count negative.
     */
    private void decrementBusy() {
        mBusyCount--;
        if (mBusyCount <= 0) {
            mBusyCount = 0;
            notifyBusy(false);
        }
    }

    private void notifyBusy(boolean busy) {
        // Iterates over a copy because iterating a synchronized map's key set would need its lock,
        // and a listener registering during the callback would otherwise change the set
        // mid-iteration.
        Set<BusyListener> set = new HashSet<BusyListener>(mBusyListeners.keySet());
        for (Iterator<BusyListener> iter = set.iterator(); iter.hasNext();) {
            BusyListener listener = iter.next();
            listener.onBusy(busy);
        }
    }

    /**
     * Five core and maximum threads with a 30-second keep-alive; with an unbounded queue the pool
     * never grows past five.
     */
    private final class ThumbThreadPool extends ThreadPoolExecutor {

        public ThumbThreadPool(BlockingQueue<Runnable> workQueue) {
            super(5, 5, 30, TimeUnit.SECONDS, workQueue);
        }
    }
}
