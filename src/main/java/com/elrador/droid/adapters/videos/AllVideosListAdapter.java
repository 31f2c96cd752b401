/*
 * Supplies video rows for the browse list of one server, fetching items, pages and section counts
 * from the service under the current video view filter. Construction computes density-scaled frame
 * padding, builds the thumbnail callback and selects the fragment's server, which loads the item
 * list through updateItemList. getView recycles row holders, cancels stale thumbnail requests and
 * hands off to populateItemView. That method decides enabled state, icons, padding, thumbnail and
 * duration text. While isUpdating is set, isEmpty stays false and the empty row is hidden.
 */
package com.elrador.droid.adapters.videos;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.IconInfo;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.videos.PlayerUtils;
import com.elrador.droid.activities.videos.VideoListFragment;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Adapter for the entries of the video browse view.
 */
public class AllVideosListAdapter extends VideoPagingAdapter<ZumoVideo> {
    private static final String TAG = AllVideosListAdapter.class.getSimpleName();

    /**
     * Left, top, right and bottom padding in pixels for framed node icons; at density 2.0 they are
     * 10, 33, 16 and 25 (12.3 × 2 = 24.6 rounds to 25).
     */
    protected final int[] framedPadding = new int[4];
    /**
     * Package visible so the grid subclass's background duration lookup can query the same server.
     */
    String mServerId;
    /**
     * Shared with the grid subclass; once a thumbnail has loaded it switches the image to center
     * crop.
     */
    protected final ThumbnailManager.OnImageLoadedDelegate<ZumoVideo> mOnImageLoadedDelegate;
    /**
     * True while setCurrentServer reloads the list, and left true afterwards when that call passes
     * skipUpdate.
     */
    private boolean isUpdating;

    public AllVideosListAdapter(VideoListFragment fragment) {
        super(fragment);

        float scaledDensity = fragment.getResources().getDisplayMetrics().density;
        framedPadding[0] = Math.round(5.0f * scaledDensity); // left
        framedPadding[1] = Math.round(16.5f * scaledDensity); // top
        framedPadding[2] = Math.round(8.0f * scaledDensity); // right
        framedPadding[3] = Math.round(12.3f * scaledDensity); // bottom

        // The delegate is an inner class of the manager instance, so a null manager makes
        // construction fail here with a NullPointerException.
        mOnImageLoadedDelegate = Objects.requireNonNull(ThumbnailManagerFactory.getInstance().getThumbManager(true)).new
                OnImageLoadedDelegate<ZumoVideo>() {
            @Override
            public void onImageLoaded(ZumoVideo file, FlexImageView<ZumoVideo> imageView, Uri bmpPath) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        };

        // Selecting the server here loads the first item list during construction, before any
        // subclass constructor body has run.
        setCurrentServer(fragment.getServerId(), false, false);
    }

    /**
     * Does nothing for a null serverId. Otherwise it stores the ID, reloads the item list with
     * isUpdating raised, and lowers the flag unless skipUpdate is true. It then hides the
     * activity's indeterminate progress indicator. Any exception along the way is logged and not
     * rethrown.
     */
    public synchronized void setCurrentServer(String serverId, boolean showSyncDialog,
                                              boolean skipUpdate) {
        if (serverId != null) {
            try {

                if (mServerId != serverId) {
                    mServerId = serverId;
                }

                // Raised before the reload so that isEmpty and shouldShowEmptyRow do not report an
                // empty list while items are fetched.
                isUpdating = true;
                updateItemList();
                if (!skipUpdate) {
                    try {
                        isUpdating = false;
                    } catch (Exception e) {
                        Log.w(TAG, "Could not check whether we're updating the given file", e);
                    }
                }
                getActivity().setProgressBarIndeterminateVisibility(false);
            } catch (Exception e) {
                Log.w(TAG, "Could not set current server to " + serverId, e);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Every row is the same kind of view, matching the single type from getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    private ListItemViewHolder<ZumoVideo> createViewHolder() {
        return new SubtitledListItemViewHolder<>(getActivity());
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ListItemViewHolder<ZumoVideo> holder = null;
        // Positions past the current count yield a null view rather than a row.
        if (position >= getCount()) {
            return view;
        }

        ZumoVideo item = getItem(position);
        if (convertView == null) {
            holder = createViewHolder();
        } else {
            holder = (ListItemViewHolder<ZumoVideo>)convertView.getTag(); // get the holder
            // Cancel previous thumbnail request since it can cause the
            // thumbnail for this recycled view to be set to an incorrect thumbnail.
            if (item == null || !item.equals(holder.getImage().getFile())) {
                ThumbnailManager thumbMgr = ThumbnailManagerFactory.getInstance().getThumbManager(true);
                thumbMgr.cancelRequest(holder.getImage());
            }
        }
        populateItemView(position, holder);
        view = holder.getView();
        return view;
    }

    /**
     * Fills a row from the item returned by getItem(position, holder). A null item blanks the row
     * and hides its arrow, checkbox, checkmark, downloaded and play icons and right subtitle. A
     * present item sets the section header, name, checkbox, enabled state, icon, thumbnail and
     * duration.
     */
    private void populateItemView(int position, ListItemViewHolder<ZumoVideo> holder) {
        final ZumoVideo item = getItem(position, holder);
        if (item == null) {
            // Don't attempt to populate this viewholder if it doesn't have an underlying video
            holder.getImage().setImageBitmap(null);
            holder.getMainText().setText("");
            holder.hideArrow();
            holder.hideCheckBox();
            holder.hideCheckmark();
            holder.hideDownloadedIcon();
            holder.hideVideoPlayIcon();

            if (holder instanceof SubtitledListItemViewHolder) {
                SubtitledListItemViewHolder<ZumoVideo> subTitleHolder = (SubtitledListItemViewHolder<ZumoVideo>)holder;
                subTitleHolder.getSubtitleRightText().setText("");
            }
        } else {
            holder.showVideoPlayIcon();
            Resources res = getActivity().getResources();

            showOrHideSectionHeader(position, holder, res, R.string.section_header,
                    R.string.section_header_only_local);
            String displayName = item.getFileName();

            holder.getMainText().setText(displayName);
            holder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.showEnabled();
            // The frame copies the image's alpha after showEnabled, so frame and image fade
            // together.
            holder.getImageFrame().setAlpha(holder.getImage().getAlpha());
            LocalServerStatus server = (LocalServerStatus) getServers().get(item.getServerId());
            // In download selection mode, downloadable rows show a checkbox set from the stored
            // state for this position. Other rows keep an invisible checkbox that still takes its
            // space and are disabled.
            if (getDownloadSelectionMode()) {
                if (isItemDownloadable(item)) {
                    holder.getCheckBox().setChecked(getDownloadStateForPosition(position));
                    holder.showCheckBox();
                } else {
                    holder.getCheckBox().setVisibility(View.INVISIBLE);
                    holder.showDisabled();
                }
            } else {
                holder.hideCheckBox();
            }
            if (item.isFileCached() && item.isUserDownload()) {
                holder.hideDownloadedIcon();
            } else {
                holder.hideDownloadedIcon();
            }
            // Disabled only when the server is known, unreachable and the file has no cached copy.
            boolean outOfReach = server != null && !server.isReachable() && !item.isFileCached();
            if (outOfReach) {
                holder.showDisabled();
            }

            if (!item.isNode() && item.isDrmProtected()) {
                holder.showDisabled();
            }

            int defaultIconId = R.drawable.cloud_folder_photo;
            holder.getImage().setPadding(0, 0, 0, 0);

            boolean isUserDownloadRoot = ZumoFile.isUserDownloadedRoot(item);
            // Only nodes change the icon setup: the user-download root gets the downloaded icon,
            // and other nodes get framed padding stretched with FIT_XY. Non-nodes keep zero
            // padding and the folder-photo default.
            if (item.isNode()) {
                if (isUserDownloadRoot) {
                    defaultIconId = IconInfo.DOWNLOADED.getCachedIcon();

                } else {
                    holder.getImage().setPadding(framedPadding[0], framedPadding[1],
                            framedPadding[2], framedPadding[3]);
                    holder.getImage().setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
            holder.getImage().setDefaultImageId(defaultIconId);

            SubtitledListItemViewHolder<ZumoVideo> subHolder = null;
            if (holder instanceof SubtitledListItemViewHolder<?>) {
                subHolder = (SubtitledListItemViewHolder<ZumoVideo>)holder;
            }
            LocalServerStatus currentServer = (LocalServerStatus) getServers().get(item.getServerId());
            boolean shouldRequestThumb = item.isFileCached() ||
                    (currentServer != null && currentServer.isReachable());
            // A thumbnail is requested when the file is cached or its server is reachable, except
            // for the user-download root; otherwise the image is cleared so a recycled row shows
            // no old thumbnail.
            if (!isUserDownloadRoot && shouldRequestThumb) {
                ThumbnailManagerFactory.getInstance().getThumbManager(true).requestThumbnail(item,
                        holder.getImage(), (ZumoServiceHandler) getActivity(),
                        mOnImageLoadedDelegate);
            } else {
                holder.getImage().clearThumbnail();
            }
            if (subHolder != null) {
                // The duration is scaled by 1000 before stringForTime formats it; a duration of 90
                // is passed as 90000.
                subHolder.getSubtitleRightText().setText(PlayerUtils.stringForTime
                        (item.getDuration() * 1000));
            }
            holder.showArrow();
            holder.showImageFrame();
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void downloadSelected(List<Integer> selected) {
    }

    @Override
    public void deleteDownloadSelected(List<Integer> selected) {
    }

    @Override
    public boolean isItemDownloadable(int position) {
        return isItemDownloadable(getItem(position));
    }

    /**
     * Only non-node items that are not already user downloads qualify; a null item never does.
     */
    public boolean isItemDownloadable(ZumoVideo item) {
        if (item != null && !item.isNode() && !item.isUserDownload()) {
            return true;
        }
        return false;
    }

    @Override
    protected List<ZumoVideo> getAllItems() throws RemoteException {
        // Same service query as getItemPage, with -1 and 0 in place of page size and offset.
        return getZumoService().getVideosByServer(mServerId, -1, 0, getViewFilter());
    }

    @Override
    protected List<ZumoVideo> getItemPage(int numResultsPerPage, int pageOffset)
            throws RemoteException {
        return getZumoService().getVideosByServer(mServerId, numResultsPerPage, pageOffset,
                getViewFilter());
    }

    @Override
    protected List<ZumoVideo>
    getDownloadedItemPage(ZumoVideo item, int numResultsPerPage, int pageOffset)
            throws RemoteException {
        // Returns a one-element list holding the given item, whatever the page size and offset.
        ArrayList<ZumoVideo> videos = new ArrayList<ZumoVideo>();
        videos.add(item);
        return videos;
    }

    @Override
    protected List<IndexCount> getSectionCounts() throws RemoteException {
        return getZumoService().getVideoIndexCountsByServer(mServerId, getViewFilter());
    }

    /**
     * For local content, when external storage is neither mounted nor mounted read-only, the count
     * is 0 without asking the service. Otherwise the section counts are summed, so sections of 3,
     * 5 and 2 give 10.
     */
    @Override
    protected int getItemCount() throws RemoteException {
        int count = 0;
        if (LocalContent.isLocal(mServerId)) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                    !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                return count;
            }
        }
        List<IndexCount> indices = getZumoService().getVideoIndexCountsByServer(mServerId, getViewFilter());
        for (IndexCount indexCount : indices) {
            count += indexCount.getCount();
        }
        return count;
    }

    @Override
    public boolean isEmpty() {
        // Never empty while updating; otherwise an item list of size zero is empty, and any other
        // case defers to the parent.
        if (isUpdating) {
            return false;
        } else if (getItemListSize() == 0) {
            return true;
        }
        return super.isEmpty();
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    @Override
    protected boolean shouldShowEmptyRow() {
        return !isUpdating;
    }

    /**
     * Fetches every item and returns their file IDs. Above 200 items it returns only a window of
     * up to 201 IDs around the given item, compared by file ID. With 500 items and the match at
     * 450 the window is 350 to 499, which is 150 IDs. If there is no match, centerIndex stays 0
     * and the first 101 IDs are returned. A RemoteException yields null.
     */
    public List<Long> getAllFileIds(ZumoVideo item) {
        List<Long> file_ids;
        try {
            file_ids = new ArrayList<Long>();
            List<ZumoVideo> videos = getAllItems();
            int num_items = videos.size();
            // Build only partial list if too many videos in folder
            if (num_items > 200) {
                int centerIndex = 0;
                for (int i = 0; i < num_items; i++) {
                    if (videos.get(i).getFileId() == item.getFileId()) {
                        centerIndex = i;
                        break;
                    }
                }
                int leftBound = Math.max(0, centerIndex - 100);
                int rightBound = Math.min(num_items - 1, centerIndex + 100);
                for (int i = leftBound; i <= rightBound; i++) {
                    file_ids.add(videos.get(i).getFileId());
                }
            } else {
                for (ZumoVideo vid : videos) {
                    file_ids.add(vid.getFileId());
                }
            }
            return file_ids;
        } catch (RemoteException e) {
            file_ids = null;
        }
        // Reached only after a RemoteException, because the success path returns inside the try.
        Log.e(TAG, "Failed to create list of video file IDs");
        return file_ids;
    }

    public ViewFilter getViewFilter() {
        // Reads the current video category filter on each call, so every service query uses the
        // filter in force at that moment.
        return ViewFilterManagerFactory.getInstance().getViewFilterManager(CategoryInfo.Category.VIDEO).getViewFilter();
    }
}
