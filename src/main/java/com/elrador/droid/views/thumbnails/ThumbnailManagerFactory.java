package com.elrador.droid.views.thumbnails;

import android.net.Uri;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.constants.LocalContent;
import com.elrador.droid.interfaces.ZumoServiceHandler;

/**
 * <h1>Thumbnail manager Factory</h1>
 * <p/>
 * Singleton class which provides static access to ThumbnailManagers. Currently supports two content
 * Types LowRes and HiRes content, with bitmap caches of 3MB and 10MB respectively.
 */
public class ThumbnailManagerFactory {
    private static final String TAG = ThumbnailManagerFactory.class.getSimpleName();

    /** static reference to the the only instance of this class allowed */
    private static ThumbnailManagerFactory sInstance = new ThumbnailManagerFactory();

    /** Instance of thumbnail manager to provide low resolution images */
    private final ThumbnailManager mLowResManager;

    /** Instance of thumbnail manager to provide high resolution images */
    private final ThumbnailManager mHighResManager;

    /**
     * private constructor to avoid external instantiation. Creates a low res cache of 3 MB and a
     * hi res cache of 10 MB
     */
    private ThumbnailManagerFactory() {
        // Both budgets are in bytes. Loader tasks fill a bitmap cache only for thumbnail(), so the
        // preview manager's 10 MB cache is not filled by them; it caches paths instead.
        mLowResManager = new ThumbnailManager(ThumbnailSize.thumbnail(), 3 * 1024 * 1024);
        mHighResManager = new ThumbnailManager(ThumbnailSize.preview(), 10 * 1024 * 1024);
    }

    /**
     * Get the singleton instance
     *
     * @return instance of the {@code ThumbnailManagerFactory}
     */
    public static ThumbnailManagerFactory getInstance() {
        return ThumbnailManagerFactory.sInstance;
    }

    /**
     * Get a low or hi res thumbnail manager; once the correct manager is found call
     * {@code requestThumbnail}
     *
     * @param lowRes true to get a reference to low res cache, false for hi res cache
     * @return A reference to the low or hi res cache manager
     */
    public ThumbnailManager getThumbManager(boolean lowRes) {
        return lowRes ? mLowResManager : mHighResManager;
    }

    /**
     * Load a thumbnail for the ZumoFile into the given image view. When the item is null, shows
     * resourceWhenItemIsNull item. If a lowRes thumbnail is available in either the memory or file
     * caches, then the lowRes thumbail is used, followed by the hiRes thumbnail, finally the
     * resourceWhenItemIsLoading will be used if no thumbnails are cached.
     *
     * @param imageView the view to load the thumbnail in
     * @param zumoFile The file whose thumbnail is loaded
     * @param resourceWhenItemIsNull place holder for when there is no item yet (no album to show)
     * @param resourceWhenItemIsLoading place holder when item is there but thumbnail isn't loaded
     *            yet
     * @param connection required for loading the zumo thumbnail using zumo service
     */
    public <T extends ZumoIdentifiable> void loadPreview(FlexImageView imageView, T zumoFile,
            final int resourceWhenItemIsNull, final int resourceWhenItemIsLoading,
            ZumoServiceHandler connection) {
        // Cleared first so a reused view does not keep the previous item's loading placeholder.
        imageView.setDefaultImageId(0);
        if (zumoFile == null) {
            if (resourceWhenItemIsNull != 0) {
                imageView.setImageResource(resourceWhenItemIsNull);
            } else {
                imageView.setIsLoading(true);
            }
        } else {
            // Local content skips the placeholder logic and goes straight to the hi res request.
            if (!LocalContent.isLocal(zumoFile.getServerId())) {
                // A low res bitmap or file is already cached, so this request shows it quickly
                // while the hi res load below is still pending.
                if (mLowResManager.hasThumbnailCached(zumoFile)
                        || mLowResManager.hasThumbnailFileCached(zumoFile)) {
                    Log.v(TAG, "Low res image available as placeholder, requesting...");
                    mLowResManager.requestThumbnail(zumoFile, imageView, connection);
                    imageView.setIsLoading(false);
                } else if (mHighResManager.hasThumbnailCached(zumoFile)
                        || mHighResManager.hasThumbnailFileCached(zumoFile)) {
                    /*
                     * The hi res image is already cached; the hi res request below loads it, so
                     * no placeholder is needed.
                     */
                } else {
                    Log.v(TAG, "No cached image in low or hi cache, setting default image");
                    // With nothing cached, the low res thumbnail is only prefetched into the
                    // caches. The view stays unbound from it, and the hi res request is what fills
                    // the view.
                    imageView.setIsLoading(true);
                    imageView.setDefaultImageId(resourceWhenItemIsLoading);
                    mLowResManager.prefetchThumbnail(zumoFile, connection);
                }
            } else {
                Log.v(TAG, "Don't show place holder for local content even if the thumbnail isn't cached.");
            }
            /*
             * Attempt to load a hi res image, this will either overwrite existing image or take
             * place after the lowres has already been loaded
             */
            mHighResManager.requestThumbnail(zumoFile, imageView, connection,
                    mHighResManager.new OnImageLoadedDelegate<T>() {
                        @Override
                        public void onImageLoaded(T zFile, FlexImageView<T> image, Uri uri) {
                            Log.v(TAG, " onImageLoad: " + zFile);
                            image.setIsLoading(false);
                        }

                        // Reached after both hi res attempts fail. The view goes back to the
                        // loading placeholder and is rebound to the file.
                        @Override
                        public void onImageNotFound(T zFile, FlexImageView<T> image) {
                            Log.w(TAG, " Thumbnail failed to load: " + zFile);
                            image.setIsLoading(false);
                            imageView.clearThumbnail();
                            imageView.setDefaultImageId(resourceWhenItemIsLoading);
                            imageView.setFile(zFile);
                        }
                    }
            );
        }
    }
}
