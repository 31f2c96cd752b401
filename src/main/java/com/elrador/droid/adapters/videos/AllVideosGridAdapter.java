/*
 * Lays out videos as square cells in a grid whose column count follows the screen rotation,
 * reusing the list adapter's data, server lookups, thumbnail delegate and service access. The
 * constructor measures the display and sends the column count to the main handler. getView then
 * recycles or builds a cell and fills it through populateItemView. Each filled cell starts a
 * background duration lookup and a thumbnail request. Both are tied to the cell, so a recycled
 * cell drops results meant for an earlier item.
 */
package com.elrador.droid.adapters.videos;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.videos.PlayerUtils;
import com.elrador.droid.activities.videos.VideoListFragment;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.views.holders.PhotoGridViewHolder;
import com.elrador.droid.views.holders.ViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

/**
 * Grid adapter for video files.
 */
public class AllVideosGridAdapter extends AllVideosListAdapter {

    private static final String TAG = AllVideosGridAdapter.class.getSimpleName();

    /**
     * Side length in pixels of each square cell, set by updateImageDimensions and applied in
     * getView only when a new cell is created.
     */
    private int mImageWidth;
    /**
     * Receives the column count; may be null, in which case updateImageDimensions sends nothing.
     */
    private Handler mMainHandler;

    public AllVideosGridAdapter(VideoListFragment fragment, Handler mainHandler) {
        super(fragment);

        mMainHandler = mainHandler;
        updateImageDimensions(fragment);
    }

    public void updateImageDimensions(ZumoListFragment fragment) {
        Activity activity = fragment.getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Taking the min in portrait and the max in landscape splits the correct side whichever
        // axis getSize reports: a 1080x1920 display at rotation 0 gives 1080/3 = 360, and rotated
        // it reports 1920x1080, giving 1920/5 = 384.
        int rotation = display.getRotation();
        // Portrait shows three columns, landscape shows five; the column count is sent to the main handler
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            mImageWidth = Math.min(width, height) / 3;
            if (mMainHandler != null) {
                // The message has what 0 and carries the column count in arg1; arg2 is 0.
                Message.obtain(mMainHandler, 0, 3, 0).sendToTarget();
            }
        } else {
            mImageWidth = Math.max(width, height) / 5;
            if (mMainHandler != null) {
                Message.obtain(mMainHandler, 0, 5, 0).sendToTarget();
            }
        }
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        PhotoGridViewHolder holder = null;
        // Positions past the current count yield a null view rather than a cell.
        if (position >= getCount()) {
            return view;
        }

        ZumoVideo item = (ZumoVideo) getItem(position);
        if (convertView == null) {
            holder = new PhotoGridViewHolder(getActivity(), null /* arbitrary image ID */,
                    R.layout.all_images_cell, position);
            // Only new cells get the square size here; a recycled cell keeps the size it was
            // created with.
            holder.getView().setLayoutParams(new AbsListView.LayoutParams(mImageWidth, mImageWidth));
        } else {
            holder = ((PhotoGridViewHolder)convertView.getTag()); // get the holder
            // Cancel previous thumbnail request since it can cause the
            // thumbnail for this recycled view to be set to an incorrect thumbnail.
            if (item == null || !item.equals(holder.getImage().getFile())) {
                ThumbnailManager thumbMgr = ThumbnailManagerFactory.getInstance().getThumbManager(true);
                thumbMgr.cancelRequest(holder.getImage());
            }
        }
        populateItemView(position, (ViewHolder) holder);
        view = holder.getView();
        return view;
    }

    /**
     * Fills a grid cell from the item returned by getItem(position, holder). A null item blanks
     * the image and name and hides the play icon. Otherwise the cell shows the name, duration,
     * enabled or disabled state and a thumbnail or cleared image.
     */
    @SuppressWarnings("unchecked")
    private void populateItemView(int position, ViewHolder viewHolderbase) {
        PhotoGridViewHolder<ZumoVideo> holder = (PhotoGridViewHolder<ZumoVideo>) viewHolderbase;
        final ZumoVideo item = getItem(position, holder);

        if (item == null) {
            // Don't attempt to populate this viewholder if it doesn't have an underlying video
            holder.getImage().setImageBitmap(null);
            holder.getMainText().setText("");
            holder.hideVideoPlayIcon();
        } else {
            holder.showSubText();
            holder.showLabel();
            holder.getImage().setDefaultImageId(R.drawable.cloud_photo);

            final TextView subText = holder.getSubText();
            final long fileID = item.getFileId();

            if (subText != null) {
                // The duration is looked up by file ID off the main thread and set on it. A
                // RemoteException or a missing node leaves the sub text empty.
                subText.setText("");
                // Tagging the sub text with the file ID lets onPostExecute check that the view
                // still shows this video; a recycled cell is retagged with another ID before the
                // task ends, so the stale duration is dropped.
                subText.setTag(fileID);
                new AsyncTask<Void, Void, ZumoVideo>() {

                    protected ZumoVideo doInBackground(Void... p) {
                        ZumoVideo vid = null;
                        try {
                            // The lookup uses mServerId from the list adapter, so it queries
                            // whichever server is current when the task runs.
                            vid = getZumoService().getVideoNodeById(mServerId, fileID);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return vid;
                    }

                    protected void onPostExecute(ZumoVideo v) {
                        if (v != null && Long.valueOf(fileID).equals(subText.getTag())) {
                            String duration = PlayerUtils.stringForTime(v.getDuration());
                            subText.setText(duration);
                        }
                    }
                }.execute();
            }
            holder.showVideoPlayIcon();

            Resources res = getActivity().getResources();
            String displayName = item.getFileName();
            holder.getMainText().setText(displayName);
            holder.getImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.showEnabled();

            LocalServerStatus server = (LocalServerStatus) getServers().get(item.getServerId());
            // Disabled only when the server is known, unreachable and the file has no cached copy;
            // an unknown server leaves the cell enabled.
            boolean outOfReach = server != null && !server.isReachable() && !item.isFileCached();
            if (outOfReach) {
                holder.showDisabled();
            }

            // Non-node files that are DRM protected are also shown disabled.
            if (!item.isNode() && item.isDrmProtected()) {
                holder.showDisabled();
            }

            int defaultIconId = R.drawable.cloud_folder_photo;
            holder.getImage().setPadding(0, 0, 0, 0);

            boolean isUserDownloadRoot = ZumoFile.isUserDownloadedRoot(item);
            // This default replaces the one set earlier in this branch before any thumbnail
            // request is made.
            holder.getImage().setDefaultImageId(defaultIconId);

            LocalServerStatus currentServer = (LocalServerStatus) getServers().get(item.getServerId());
            // A thumbnail is requested when the file is cached or its server is reachable, except
            // for the user-download root; every other case clears the image so a recycled cell
            // shows no old thumbnail.
            boolean shouldRequestThumb = item.isFileCached() ||
                    (currentServer != null && currentServer.isReachable());
            if (!isUserDownloadRoot && shouldRequestThumb) {
                ThumbnailManagerFactory.getInstance().getThumbManager(true).requestThumbnail(item,
                        holder.getImage(), (ZumoServiceHandler) getActivity(),
                        mOnImageLoadedDelegate);
            } else {
                holder.getImage().clearThumbnail();
            }
        }
    }
}
