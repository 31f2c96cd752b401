/*
 * Builds the rows of a dashboard list: three fixed media rows for music, photos and videos,
 * followed by one row per device that the FetchMediaCount instance reports. Each media row shows a
 * plural count text and, when the random-images setting is on, a thumbnail taken from small lists
 * of random songs, photo albums and videos. FetchRandomImage loads those lists in the background
 * and writes them straight into the adapter's fields. Each row has two stacked image views, so
 * startAnimationIfRequired can load the next thumbnail into the view not shown and cross-fade it
 * in once the thumbnail manager reports it loaded. Each loaded thumbnail's item is saved to the
 * activity's preferences, and a newly created row reads it back so the last image appears before
 * random data arrives.
 */
package com.elrador.droid.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoDashboardActivity;
import com.elrador.droid.activities.ZumoMainNavActivity;
import com.elrador.droid.activities.music.SongPlayerActivity;
import com.elrador.droid.activities.photos.PhotoSwipeActivity;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.CategoryInfo.Category;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.FetchMediaCount;
import com.elrador.droid.views.SettingPreference;
import com.elrador.droid.views.holders.ZumoDashboardViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The Class ZumoDashboardAdapter.
 */
public class ZumoDashboardAdapter extends BaseAdapter implements Animation.AnimationListener{

    /** The m Fetch count. */
    private FetchMediaCount mFetchCount;

    /** The Constant TAG. */
    private static final String TAG = "ZumoDashboardAdap";

    /** The m context. */
    private ZumoDashboardActivity mContext;

    /** The last count. */
    private long musicLastCount, videoLastCount, photoLastCount;

    /** The m view holder. */
    private Map<Integer, ZumoDashboardViewHolder> mViewHolder;

    /** The m random songs. */
    private List<ZumoSong> mRandomSongs;

    /** The m random photo album. */
    private List<ZumoPhotoAlbum> mRandomPhotoAlbum;

    /** The m random videos. */
    private List<ZumoVideo> mRandomVideos;

    /**
     * Index, 0 to 2, of the media row picked by the previous startAnimationIfRequired call. It
     * starts at 0, so the first pick is 1 or 2.
     */
    private int lastAnimatedItem;

    /**
     * The running random-artwork task, kept so cancelAsyncTask can reach it; null until
     * fetchRandomArtwork is first called.
     */
    private FetchRandomImage fetch;

    /**
     * Instantiates a new zumo dashboard adapter.
     *
     * @param act the act
     */
    public ZumoDashboardAdapter(ZumoDashboardActivity act) {
        // The activity serves as context, preference store, service source and launcher for every
        // intent this adapter starts.
        mContext = act;
        // Maps each adapter position to the holder most recently bound to it in getView; animation
        // and onAnimationEnd look holders up by position. Because views are recycled, one holder
        // can end up stored under more than one position.
        mViewHolder = new HashMap<Integer, ZumoDashboardViewHolder>();
    }

    /**
     * Sets the fetch count instance.
     *
     * @param fetch the new fetch count instance
     */
    public void setFetchCountInstance(FetchMediaCount fetch) {
        // Until this is set, getCount reports only the three media rows and the media counts keep
        // their cached values, zero at start.
        mFetchCount = fetch;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Device rows are added only once the count source reports ready. Example: ready with
        // getCount() of 2 gives 5 rows, positions 3 and 4 being devices.
        int count = 3; //Music, photos, and videos
        if (mFetchCount != null && mFetchCount.isReady()) {
            // A failing count lookup is swallowed, leaving just the three media rows.
            try {
                count += mFetchCount.getCount();
            } catch (Exception e) {
            }
        }
        return count;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Rows carry no item objects; row state lives in ZumoDashboardViewHolder and clicks go
        // through onListItemClick.
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the row ID.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ZumoDashboardViewHolder viewHolder;
        // Only freshly created views start the last-thumbnail task; recycled views keep whatever
        // their holder already shows.
        if (convertView == null) {
            viewHolder = new ZumoDashboardViewHolder(mContext);
            convertView = viewHolder.getView();
            convertView.setTag(viewHolder);
            
            // The saved thumbnail always goes into the first icon view, the same view setImage
            // makes current for a new holder.
            final FlexImageView<ZumoIdentifiable> icon = viewHolder.getIconOne();
            AsyncTask<Integer, Integer, Integer> loadLastThumb =
                new AsyncTask<Integer, Integer, Integer>() {
                    // These are filled in doInBackground and read in onPostExecute; AsyncTask
                    // makes the background writes visible to onPostExecute.
                    String serverId;
                    long fileId;
                    ZumoIdentifiable zumoItem;
                    @Override
                    protected Integer doInBackground(Integer... params) {
                        // Reads the ids that the image-loaded delegate stored for this row's
                        // category. Missing keys give null and -1 to the service lookup, and any
                        // failure is ignored, leaving zumoItem null.
                        SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE);
                        IZumoService service = mContext.getZumoService();
                        try {
                            // params[0] is the row position. Device positions, 3 and above, match
                            // no case, so zumoItem stays null and nothing is requested.
                            switch(params[0]) {
                            case 0: // Music
                                serverId = prefs.getString("dashboard_music_thumb_server_id", null);
                                fileId = prefs.getLong("dashboard_music_thumb_file_id", -1);
                                zumoItem = service.getSongById(serverId, fileId);
                                break;
                            case 1: // Photo
                                serverId = prefs.getString("dashboard_photo_thumb_server_id", null);
                                fileId = prefs.getLong("dashboard_photo_thumb_album_id", -1);
                                zumoItem = service.getPhotoAlbumById(serverId, fileId);
                                break;
                            case 2: // Video
                                serverId = prefs.getString("dashboard_video_thumb_server_id", null);
                                fileId = prefs.getLong("dashboard_video_thumb_file_id", -1);
                                zumoItem = service.getVideoNodeById(serverId, fileId);
                            default:
                                break;
                            }
                        } catch (Exception ignore) {}
                        // The result is unused; onPostExecute relies only on zumoItem.
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        // The request passes no delegate, so this load neither triggers a
                        // cross-fade nor rewrites the saved preferences.
                        if (zumoItem != null && icon != null && mContext != null) {
                            ThumbnailManagerFactory.getInstance().getThumbManager(true).
                                requestThumbnail(zumoItem, icon, mContext, null);
                        }
                    }
                };
        // The row position becomes params[0] of the task.
        loadLastThumb.execute(position);
        } else {
            viewHolder = (ZumoDashboardViewHolder) convertView.getTag();
        }
        // Stored so that startAnimationIfRequired and onAnimationEnd can find this holder by
        // position later.
        mViewHolder.put(position, viewHolder);
        // initialize all views to empty state as the repeated calls to getView()
        // may not have been initialized to the proper state.
        if (position >= 3) {
            // Only devices will appear after music, photos, and video.
            viewHolder.setDeviceView();
        } else {
            // The layout mode is reset on every bind because a recycled view may have served a
            // different kind of row or setting.
            if (IsDashboardShowRandomOn()) {
                viewHolder.setMediaView();
            } else {
                viewHolder.setNoAnimationMediaView();
            }
        }
        // Fills in the category, count text, image or device name for the mode chosen above.
        updateViewItem(viewHolder, position);
        return convertView;
    }

    /**
     * Update view item.
     * 
     * The view's name and the total count are set in this function.
     *
     * @param view the view
     * @param position the position of the item within the adapter
     */
    private void updateViewItem(ZumoDashboardViewHolder view, int position) {
        // serverName stays null for media rows; only the device branch sets it.
        String serverName = null;
        String text = null;
        Resources res = mContext.getResources();
        // Each media case refreshes its cached count from mFetchCount when it exists, so a null
        // source keeps showing the previous count. The long counts are cast to int both to pick
        // the plural form and as the format argument.
        switch (position) {
            case 0: // Music
                if (mFetchCount != null) {
                    musicLastCount = mFetchCount.getTotalMusicCount();
                }
                text = res.getQuantityString(R.plurals.dashboard_text_artists_count,
                        (int)musicLastCount, (int)musicLastCount);
                view.setCategory(Category.MUSIC);
                break;
            case 1: // Photo
                if (mFetchCount != null) {
                    photoLastCount = mFetchCount.getTotalPhotoCount();
                }
                text = res.getQuantityString(R.plurals.dashboard_text_photos_count, (int)photoLastCount,
                        (int)photoLastCount);
                view.setCategory(Category.PHOTO);
                break;
            case 2: // Videos
                if (mFetchCount != null) {
                    videoLastCount = mFetchCount.getTotalVideoCount();
                }
                text = res.getQuantityString(R.plurals.dashboard_text_videos_count, (int)videoLastCount,
                        (int)videoLastCount);
                view.setCategory(Category.VIDEO);
                break;
            // Device rows exist only after getCount saw mFetchCount ready.
            default:
                // A null server name leaves the device item unset below.
                view.updateViewBasedOnStatus(mFetchCount.getServerStatus(position - 3));
                // The device index is the position minus the three media rows; position 4 reads
                // device 1.
                serverName = mFetchCount.getServerName(position - 3);
                view.setCategory(Category.FILE);
                break;
        }
        // Any exception while binding is printed and the row stays as far as it was filled.
        try {
            if (position < 3) {
                // With random images on, the animated layout shows the current thumbnail and its
                // own count view; otherwise the plain layout gets only the count text.
                if (IsDashboardShowRandomOn()) {
                    view.setRandomAnimItem();
                    setImage(view);
                    setItemCount(view.getMediaCount(), text);
                } else {
                    view.setNoAnimItem();
                    setItemCount(view.getNoAnimCount(), text);
                }
            } else {
                // A device without a name keeps the status update above but gets no device item.
                if (serverName == null)
                    return;
                else
                    view.setDeviceItem(serverName);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the item count.
     *
     * @param view the view
     */
    private void setItemCount(TextView view, String text) {
        // All three rows show a single space while every cached total is zero, which is also the
        // state before counts arrive. Once any total is nonzero, each row shows its own text,
        // including the zero form for an empty category.
        if(musicLastCount == 0 && photoLastCount == 0 && videoLastCount == 0) {
            view.setText(" ");
        } else {
            view.setText(text);
        }
    }


    /**
     * Returns a random value to set index to the item that may animate.
     *
     * @return the random number from 0 to 2
     */
    private int getItemIndexForAnimation() {
         // A new Random is made on each call. The loop redraws until the index differs from the
         // previous pick, so the same row is never animated twice in a row. Example: previous 1,
         // draws 1 then 2, returns 2.
         Random random = new Random();
         int index = lastAnimatedItem;

         while (index == lastAnimatedItem) {
            index = random.nextInt(3);
        }
        return index;
    }

    /**
     * Starts the image swap on a randomly chosen media item.
     *
     */
    public void startAnimationIfRequired() {
        // Everything is wrapped, so a missing holder or a failing thumbnail step just skips this
        // round.
        try {
            int index = getItemIndexForAnimation();
            // Stored before the holder check, so a skipped round still counts as the previous
            // pick.
            lastAnimatedItem = index;
            // Map size is used as the guard for the picked row having been bound. Example: with
            // only positions 0 and 1 bound, the size is 2 and index 2 is skipped.
            if (mViewHolder != null && mViewHolder.size() > index) {
                ZumoDashboardViewHolder view = mViewHolder.get(index);
                prepareAnimation(view);
            }
        } catch(Exception e){}
    }

    /**
     * On list item click.
     *
     * @param position the position
     * @param v the v
     */
    public void onListItemClick(int position, View v) {
        // Every row opens the main navigation activity, passing the row's category as the tab to
        // go home to.
        Intent i = new Intent(mContext, ZumoMainNavActivity.class);
        // The category comes from the holder that getView put in the view's tag.
        Category category = ((ZumoDashboardViewHolder) v.getTag()).getCategory();
        i.putExtra("com.elrador.droid.activities.ZumoTabActivity.GoHome", category);
        // Device rows add the server id of device position minus 3, but only when the count source
        // is ready. A failure leaves the intent without it.
        if (category == Category.FILE) {
            try {
                if (mFetchCount != null && mFetchCount.isReady()) {
                    i.putExtra("com.elrador.constants.ZDConstants.serverId", mFetchCount.getServerId(position - 3));
                }
            } catch (Exception e) {}
        }
        mContext.startActivity(i);
    }

    /**
     * Prepare animation.
     *
     * @param viewHolder the view holder
     */
    private void prepareAnimation(ZumoDashboardViewHolder viewHolder) {
            try {
                // getNextArtwork already stores the slot it landed on. This method then advances
                // one more slot so the following round starts past it. Example: lands on 4, which
                // is stored, then 4 + 1 = 5 wraps to 0.
                Object next = getNextArtwork(viewHolder);
                int position = viewHolder.getCurrentMediaPosition();
                viewHolder.setCurrentMediaItem(next);
                position = position + 1;
                if (position >= 5) {
                        position = position % 5;
                }
                viewHolder.setCurrentMediaPosition(position);
                // The animating flag tells the image-loaded delegate to cross-fade instead of just
                // bringing the view to front.
                viewHolder.setAnimating(true);
                // The next item must already be set on the holder, because the click listener
                // reads it from there.
                switchImages(viewHolder, next);
            } catch (Exception e) {}
    }

    /**
     * Switch images.
     *
     * @param viewHolder the view holder
     * @param next the next
     */
    private void switchImages(ZumoDashboardViewHolder viewHolder, final Object next) {
        // The current image flips to the other of the two icon views, so the new thumbnail loads
        // into the view that is not on top before the fade.
        try {
            // Set the invisible imageView is currently being loaded
            FlexImageView<ZumoIdentifiable> current =  viewHolder.getCurrentImage();
            if (current == viewHolder.getIconOne()) {
                current = viewHolder.getIconTwo();
            } else {
                current = viewHolder.getIconOne();
            }
            viewHolder.setCurrentImage(current);
            refreshImage(next, viewHolder);
        } catch (Exception e) {}
    }

    /**
     * Allocate image delegate.
     *
     * @return the OnImageLoadedDelegate<ZumoIdentifiable> instance which is created using the Thumbnail manager
     */
    private ThumbnailManager.OnImageLoadedDelegate<ZumoIdentifiable> allocateImageDelegate() {
        // A fresh delegate is created for each refreshImage call, as an inner class of the
        // thumbnail manager instance. Its callbacks reach the holder through the image view's tag
        // that refreshImage set.
        return ThumbnailManagerFactory.getInstance().getThumbManager(true).
            new OnImageLoadedDelegate<ZumoIdentifiable>() {
                public void onImageLoaded(ZumoIdentifiable item, final
                        FlexImageView<ZumoIdentifiable> imageCurrent, Uri imageUri) {
                    final ZumoDashboardViewHolder viewHolder = (ZumoDashboardViewHolder)imageCurrent.getTag();
                    // View changes are posted with runOnUiThread so they run on the UI thread
                    // whichever thread delivers the callback.
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // A swap requested by prepareAnimation cross-fades. An initial
                                // load from setImage just raises the loaded view over the other.
                                if (viewHolder.getAnimating()) {
                                    swapViews(viewHolder, imageCurrent);
                                } else {
                                    imageCurrent.bringToFront();
                                }
                                // The click listener is attached to whichever view just loaded, so
                                // the top view opens the shown item.
                                handleImageClick(imageCurrent);
                                // Video rows also get the video overlay.
                                if (viewHolder.getCategory() == Category.VIDEO)
                                    viewHolder.showVideoGarnish();
                            } catch (Exception ignore) {}
                        }
                    });
                    // Runs on the callback's thread after the UI work is posted. It records the
                    // item so the next freshly created row can show it through getView's task.
                    // Songs and videos store a file id; photo albums store an album id under their
                    // own key.
                    SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    if (item instanceof ZumoSong) {
                        editor.putString("dashboard_music_thumb_server_id", item.getServerId());
                        editor.putLong("dashboard_music_thumb_file_id", item.getFileId());
                    } else if (item instanceof ZumoPhotoAlbum) {
                        editor.putString("dashboard_photo_thumb_server_id", item.getServerId());
                        editor.putLong("dashboard_photo_thumb_album_id", ((ZumoPhotoAlbum)item).getAlbumId());
                    } else if (item instanceof ZumoVideo) {
                        editor.putString("dashboard_video_thumb_server_id", item.getServerId());
                        editor.putLong("dashboard_video_thumb_file_id", item.getFileId());
                    } else {
                        // Other item types return without committing anything.
                        return;
                    }
                    editor.commit();
                }
                public void onImageNotFound(ZumoIdentifiable item, final
                        FlexImageView<ZumoIdentifiable> imageCurrent) {
                    // On failure the current image is flipped back and the previous item restored,
                    // so the shown image and the item its click opens stay paired. The animating
                    // flag is left as it was.
                    final ZumoDashboardViewHolder viewHolder = (ZumoDashboardViewHolder)imageCurrent.getTag();
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Log.e(TAG, "ImageLoading Failed    "  + viewHolder.getCurrentMediaItem());
                                swapViewsFailure(viewHolder, imageCurrent);
                            } catch (Exception ignore) {}
                        }
                    }
                    );
                }
            };
    }

    /**
     * Swap views failure.
     *
     * @param viewHolder the view holder
     * @param imageCurrent the image current
     */
    private void swapViewsFailure(ZumoDashboardViewHolder viewHolder, FlexImageView<ZumoIdentifiable> imageCurrent) {
        // Undoes the flip that switchImages made before the request.
        if (imageCurrent == viewHolder.getIconOne())
            viewHolder.setCurrentImage(viewHolder.getIconTwo());
        else
            viewHolder.setCurrentImage(viewHolder.getIconOne());
        viewHolder.setCurrentMediaItem(viewHolder.getPrevMediaItem());
    }

    /**
     * Swap views.
     *
     * @param viewHolder the view holder
     * @param imageCurrent the image current
     */
    private void swapViews(ZumoDashboardViewHolder viewHolder, FlexImageView<ZumoIdentifiable> imageCurrent) {
        // The flag is cleared first, so a later load for this holder only cross-fades if
        // prepareAnimation sets it again.
        viewHolder.setAnimating(false);
        FlexImageView<ZumoIdentifiable> imageToFade = null;
        // The view to fade out is whichever icon did not just load.
        if (imageCurrent == viewHolder.getIconOne()) {
            imageToFade = viewHolder.getIconTwo();
        } else {
            imageToFade = viewHolder.getIconOne();
        }
        // Fade In
        Animation myFadeInAnimation =
            AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        // The adapter is the listener for both fades; onAnimationEnd finds the holder by matching
        // the animation object against those stored below.
        myFadeInAnimation.setAnimationListener(this);
        // Fade out
        Animation myFadeOutAnimation =
            AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        myFadeOutAnimation.setAnimationListener(this);
        // Start Animations
        imageCurrent.startAnimation(myFadeInAnimation);
        imageToFade.startAnimation(myFadeOutAnimation);
        // Add both the images to view holder so as to make use of them in the
        // AnimationListener methods. imageCurrent = images to fade in and image to fade = images to fade out.
        viewHolder.setFadeInOutImage(imageCurrent, imageToFade);
        // Both are stored in the same UI pass that starts the fades, before either can end and
        // reach onAnimationEnd.
        viewHolder.setFadeInOutAnimation(myFadeInAnimation, myFadeOutAnimation);
    }

    /**
     * Gets the next artwork.
     *
     * @param viewHolder the view holder
     * @return the next artwork
     */
    private Object getNextArtwork(final ZumoDashboardViewHolder viewHolder) {
        // Starts at the holder's stored slot and steps forward through five slots until it finds
        // an item not equal to the one shown, giving up after at most seven lookups (the first
        // plus six loop passes). Example: stored slot 3 holds the shown item, so slot 4 is tried,
        // then 0.
        int position = viewHolder.getCurrentMediaPosition();
        CategoryInfo.Category category = viewHolder.getCategory();
        final Object current = viewHolder.getCurrentMediaItem();
        Object next = getMediaItem(position, category);
        int count = 0;
        while(next.equals(current) &&  count <= 5) {
            position = position + 1;
            if (position >= 5) {
                position = position % 5;
            }
            next = getMediaItem(position, category);
            count++;
        }
        // The stored slot is the slot of the returned item.
        viewHolder.setCurrentMediaPosition(position);
        return next;
    }

    /**
     * Sets the image.
     *
     * @param viewHolder the view holder
     */
    public void setImage(ZumoDashboardViewHolder viewHolder) {
        // A holder with no current item starts at slot 0 in the first icon view; otherwise its
        // current item is reloaded into its current view.
        Object mediaItem = viewHolder.getCurrentMediaItem();
        if (mediaItem == null) {
            // Gives null while the random lists have not arrived. refreshImage then does nothing,
            // and the next bind tries slot 0 again because the current item is still null.
            mediaItem = getMediaItem(0, viewHolder.getCategory());
            viewHolder.setCurrentMediaItem(mediaItem);
            viewHolder.setCurrentMediaPosition(0);
            viewHolder.setCurrentImage(viewHolder.getIconOne());
        }
        // Not animating, so the delegate only brings the loaded view to front.
        viewHolder.setAnimating(false);
        viewHolder.getCurrentImage().setVisibility(View.VISIBLE);
        refreshImage(mediaItem, viewHolder);
    }

    /**
     * Gets the media item.
     *
     * @param position the position
     * @param mCategory the m category
     * @return the media item
     */
    public Object getMediaItem(int position, Category mCategory) {
        // Returns the item at the given slot of the category's random list. It returns null when
        // the list is absent or too short, or when the category is FILE.
        Object mediaItem = null;
        if (mCategory == Category.MUSIC) {
            if (mRandomSongs != null && mRandomSongs.size() > position) {
                mediaItem = mRandomSongs.get(position);
            }
        } else if (mCategory == Category.PHOTO) {
            if (mRandomPhotoAlbum != null && mRandomPhotoAlbum.size() > position) {
                mediaItem = mRandomPhotoAlbum.get(position);
            }
        } else if (mCategory == Category.VIDEO) {
            if (mRandomVideos != null && mRandomVideos.size() > position) {
                mediaItem = mRandomVideos.get(position);
            }
        }
        return mediaItem;
    }

    /**
     * Refresh image.
     *
     * @param mediaItem the media item
     * @param viewHolder the view holder
     */
    private void refreshImage(Object mediaItem, ZumoDashboardViewHolder viewHolder) {
        // The holder goes into the target view's tag, where the delegate and the click listener
        // read it.
        FlexImageView<ZumoIdentifiable> imageView =  viewHolder.getCurrentImage();
        imageView.setTag(viewHolder);

        if(mediaItem != null && imageView != null) {
            ThumbnailManager.OnImageLoadedDelegate<ZumoIdentifiable> loadedDelegate = allocateImageDelegate();
            // Pending requests for both icon views are cancelled before the new one, so a late
            // load from an earlier round cannot land in either view.
            ThumbnailManagerFactory.getInstance().getThumbManager(true).
                cancelRequest(viewHolder.getIconOne());
            ThumbnailManagerFactory.getInstance().getThumbManager(true).
                cancelRequest(viewHolder.getIconTwo());
            // Dispatches on the item type; any other type is not requested.
            if(mediaItem instanceof ZumoSong)
                ThumbnailManagerFactory.getInstance().getThumbManager(true).
                    requestThumbnail((ZumoSong)mediaItem, imageView, mContext, loadedDelegate);
            else if(mediaItem instanceof ZumoPhotoAlbum)
                ThumbnailManagerFactory.getInstance().getThumbManager(true).
                    requestThumbnail((ZumoPhotoAlbum)mediaItem, imageView, mContext, loadedDelegate);
            else if (mediaItem instanceof ZumoVideo)
                ThumbnailManagerFactory.getInstance().getThumbManager(true).
                    requestThumbnail((ZumoVideo)mediaItem, imageView, mContext, loadedDelegate);
        }
    }

    /**
     * Handle image click.
     *
     * @param imageCurrent the image current
     */
    private void handleImageClick(final FlexImageView<ZumoIdentifiable> imageCurrent) {
        // The listener reads the holder's current item at click time instead of capturing it, so a
        // click after a later swap opens whatever the holder then holds.
        imageCurrent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ZumoDashboardViewHolder holder = (ZumoDashboardViewHolder)view.getTag();
                Object mediaItem = holder.getCurrentMediaItem();
                if(mediaItem instanceof ZumoSong)
                    startPlayback((ZumoSong)mediaItem);
                else if(mediaItem instanceof ZumoPhotoAlbum)
                    launchPhotoAlbumView((ZumoPhotoAlbum)mediaItem);
                else if(mediaItem instanceof ZumoVideo)
                    launchVideo((ZumoVideo)mediaItem);
            }
        });
    }

    /**
     * Start playback.
     *
     * @param item the item
     */
    private void startPlayback(ZumoSong item) {
        // Opens the player with the song's artist and album and shuffle on, not with the song
        // itself.
        final Intent intent = new Intent(mContext, SongPlayerActivity.class);
        final Bundle args = new Bundle();
        args.putString("com.elrador.droid.activities.SongPlayerActivity.ArtistName", item.getArtist());
        args.putString("com.elrador.droid.activities.SongPlayerActivity.AlbumName", item.getAlbum());
        args.putBoolean("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
        intent.putExtras(args);
        // SINGLE_TOP with REORDER_TO_FRONT brings a running player instance forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);
    }

    /**
     * Launch photo album view.
     *
     * @param item the item
     */
    private void launchPhotoAlbumView(ZumoPhotoAlbum item) {
        Intent i = new Intent();
        i.setClass(mContext, PhotoSwipeActivity.class);
        // The album is passed as an extra keyed by its class's simple name.
        i.putExtra(ZumoPhotoAlbum.class.getSimpleName(), item);
        mContext.startActivity(i);
    }

    private void launchVideo(ZumoVideo item) {
        // Hands the video to ActivityHelper with no extra argument and the flag set to true.
        ActivityHelper.launchVideo(mContext, item, null, true);
    }

    /**
     * Is dashboard show random on.
     *
     * @return true, if is dashboard show random on
     */
    public boolean IsDashboardShowRandomOn(){
        // The setting is stored as a string, and "0" means random images are on; any other number
        // turns them off. A value that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        return (Integer.valueOf(SettingPreference.getStringPreference(mContext,
                mContext.getString(R.string.show_random_images_key)))) == 0;
    }

    /* (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Scans holders under keys 0 to size minus 1 and stops at the first whose stored fade-in
        // or fade-out animation is this one. A fade-in end leaves the new view visible; a fade-out
        // end sets the old view to GONE.
        if(mViewHolder != null && mViewHolder.size() > 0) {
            for(int i=0; i<mViewHolder.size(); i++) {
                boolean animatingHolderFound = false;
                if(animation.equals(mViewHolder.get(i).getFadeInAnim())) {
                        mViewHolder.get(i).getFadeIn().setVisibility(View.VISIBLE);
                        animatingHolderFound = true;
                } else if (animation.equals(mViewHolder.get(i).getFadeOutAnim())) {
                        mViewHolder.get(i).getFadeOut().setVisibility(View.GONE);
                        animatingHolderFound = true;
                }
                if(animatingHolderFound)
                    return;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /* (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Fetch random artwork in a background task.
     */
    public void fetchRandomArtwork(){
        // Each call makes a new task and replaces the field, so cancelAsyncTask reaches only the
        // latest one.
        fetch = new FetchRandomImage(mContext, this);
        fetch.execute();
    }

    /**
     * Cancel the Async task of fetching random artwork
     */
    public void cancelAsyncTask(){
        try {
            // Exceptions are swallowed, including when no fetch was ever started.
            fetch.cancel(true);
        } catch(Exception e){}
    }
    /**
     * The Class FetchRandomImage. The static class is used to fetch random values
     * asynchronously.
     */

    public static class FetchRandomImage extends AsyncTask<Object, Void, Void> {

        /** The random songs. */
        private List<ZumoSong> randomSongs;

        /** The random photo album. */
        private List<ZumoPhotoAlbum> randomPhotoAlbum;

        /** The random videos. */
        private List<ZumoVideo> randomVideos;

        /** The m context. */
        private ZumoDashboardActivity mContext;

        /** The m adapter. */
        private ZumoDashboardAdapter mAdapter;

        /**
         * Keeps the activity for the service and the adapter whose random lists onPostExecute
         * overwrites directly.
         */
        public FetchRandomImage(ZumoDashboardActivity ctx, ZumoDashboardAdapter adapter) {
            mContext = ctx;
            mAdapter = adapter;
        }

        /**
         * Before the start of the operation.
         *
         */
        @Override
        protected void onPreExecute() {
            // No setup is needed before the background fetch.
            return;
        }

        /**
         * Do in background. Get random five songs, photo albums and videos
         * asynchronously from the service.
         *
         * @param params the params
         * @return null
         */
        @Override
        protected Void doInBackground(Object... params) {
            // Each list asks for five items, matching the five-slot ring in getNextArtwork and
            // prepareAnimation. A failing call leaves its list and the later ones null and keeps
            // the earlier ones.
            try {
                randomSongs = mContext.getZumoService().getRandomArtists(5,
                        ViewFilter.getAvailableViewFilter());
                randomPhotoAlbum = mContext.getZumoService().getRandomPhotoAlbums(5,
                        ViewFilter.getAvailableViewFilter());
                randomVideos = mContext.getZumoService().getRandomVideos(5,
                        ViewFilter.getAvailableViewFilter());
            } catch (Exception e) {
                Log.w(TAG, "Exception getting random media content", e);
            }
            return null;
        }

        /**
         * Update the views with randomly selected images.
         *
         * @param temp unused
         */
        @Override
        protected void onPostExecute(Void temp) {
            // Results are applied only while the activity is not finishing and the task was not
            // cancelled.
            if(!mContext.isFinishing() && !isCancelled()){
                boolean shouldNotify = false;

                try {
                    // The list is notified only on the first delivery, when all three adapter
                    // lists were still null. Later fetches just swap the lists, and the next
                    // animation or bind picks them up.
                    if (mAdapter.mRandomPhotoAlbum == null && mAdapter.mRandomSongs == null &&
                            mAdapter.mRandomVideos == null) {
                                shouldNotify = true;
                            }
                    // Lists are replaced even when null, so a failed fetch clears earlier results.
                    mAdapter.mRandomPhotoAlbum = randomPhotoAlbum;
                    mAdapter.mRandomSongs = randomSongs;
                    mAdapter.mRandomVideos = randomVideos;

                    if (shouldNotify)
                        mAdapter.notifyDataSetChanged();
                } catch (Exception e) {}
            }
        }
    }
}
