/*
 * Shows service playlists in a paged list. Each row gets the playlist name, the server name, a
 * track count and a thumbnail taken from the playlist's first song. getView creates or reuses a
 * row holder and cancels thumbnail work left over from the row's previous playlist.
 * populateItemView then fills the row and starts a FindThumbnailTask, which passes the song it
 * finds to the thumbnail manager; the manager reports back through a delegate that clears the
 * row's loading flag. Downloads and download deletions run as serial background tasks and reload
 * the list when they finish, and a broadcast receiver refreshes the list when a music sync action
 * arrives.
 */
package com.elrador.droid.adapters.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Adapter over ZumoPlaylist items, with section headers grouped by server and multi-select
 * download support.
 */
public class PlayListAdapter extends PagingAdapter<ZumoPlaylist> {

    /**
     * Debugging tag
     */
    private static final String TAG = PlayListAdapter.class.getSimpleName();

    /**
     * Holds the sync broadcast receiver while it is registered; it is null otherwise, and
     * registerDataSetObserver and unregisterDataSetObserver use that null state to avoid
     * registering or unregistering it twice.
     */
    private BroadcastReceiver mOnMusicChange = null;

    /**
     * Tracks the pending first-song lookup for each row image, so that getView can cancel it when
     * the row is reused for a different playlist; put replaces any earlier entry for the same
     * image.
     */
    private Map<ImageView, FindThumbnailTask> mFindThumbTasks =
            new HashMap<ImageView, FindThumbnailTask>();

    /**
     * Built as an inner object of the thumbnail manager instance, so requireNonNull throws at
     * adapter construction if the factory yields no manager. All three callbacks end the same way,
     * by turning off the row's loading indicator.
     */
    private ThumbnailManager.OnImageLoadedDelegate<ZumoSong> mImageLoadedDelegate =
            Objects.requireNonNull(ThumbnailManagerFactory.getInstance().getThumbManager(true)).
                new OnImageLoadedDelegate<ZumoSong>() {
                    @Override
                    public void onImageLoaded(ZumoSong file, FlexImageView<ZumoSong> image, Uri path) {
                        disableLoading(image);
                    }

                    @Override
                    public void onImageNotFound(ZumoSong file, FlexImageView<ZumoSong> image) {
                        disableLoading(image);
                    }

                    @Override
                    public void onViewRecycled(ZumoSong file, FlexImageView<ZumoSong> image) {
                        disableLoading(image);
                    }

                    // Depends on the image's tag being its own row holder, which getView sets when
                    // it creates a holder; an image without that tag would fail here.
                    private void disableLoading(FlexImageView<ZumoSong> image) {
                        @SuppressWarnings("unchecked")
                        ListItemViewHolder<ZumoSong> viewHolder =
                                (ListItemViewHolder<ZumoSong>) image.getTag();
                        viewHolder.getImage().setIsLoading(false);
                    }
                };

    /**
     * Loading of the item list starts at construction, before any observer is attached.
     */
    public PlayListAdapter(ZumoListFragment activity) {
        super(activity);
        updateItemList();
    }

    @Override
    public void deleteDownloadForItems(List<ZumoPlaylist> items) {
        // SERIAL_EXECUTOR runs queued tasks one at a time, in order, so a deletion queued after a
        // download starts only when the download has finished.
        new PlayListAdapter.DeleteDownloadItemsTask()
                .executeOnExecutor(
                        AsyncTask.SERIAL_EXECUTOR, items);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids follow positions rather than playlists when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // more rows are requested than are currently in the loaded range
        if (position >= getItemListSize()) {
            return null;
        }

        // if null then we must inflate view.
        SubtitledListItemViewHolder<ZumoSong> subMediaListItemViewHolder;
        // New holders hide the right-hand frame and subtitle text, which playlist rows do not use.
        if (view == null) {
            subMediaListItemViewHolder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
            subMediaListItemViewHolder.hideRightFrame();
            subMediaListItemViewHolder.hideSubtitleRightText();
            // The delegate's disableLoading reads this tag to get back from the image to its
            // holder.
            subMediaListItemViewHolder.getImage().setTag(subMediaListItemViewHolder);
        } else {
            ZumoPlaylist playlist = getItem(position);
            subMediaListItemViewHolder = (SubtitledListItemViewHolder<ZumoSong>) view.getTag();
            // If we are trying to reuse a view, but the file associated with it is different,
            // then cancel the previous icon load request
            if (playlist == null ||
                    !(playlist.equals(subMediaListItemViewHolder.getImage().getFile()))) {
                // Stops any thumbnail load still queued for the reused image, so the previous
                // playlist's artwork cannot arrive in this row.
                ThumbnailManagerFactory.getInstance().getThumbManager(true).
                        cancelRequest(subMediaListItemViewHolder.getImage());

                // Also cancels the background first-song lookup; its onPostExecute checks
                // isCancelled and then skips the thumbnail request.
                FindThumbnailTask task = mFindThumbTasks.get(subMediaListItemViewHolder.getImage());
                if (task != null) {
                    task.cancel(true);
                }
                mFindThumbTasks.remove(subMediaListItemViewHolder.getImage());
            }
        }

        // here we actually populate the view item
        populateItemView(position, subMediaListItemViewHolder);

        return subMediaListItemViewHolder.getView();
    }

    /**
     * Two view types are declared, but every row reports type 1, which stays below the count as
     * the list view requires.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Only the first registration creates the receiver; later observers reuse it because the field
     * is no longer null.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        super.registerDataSetObserver(dataSetObserver);

        // Refresh the list whenever the music sync broadcast arrives
        if (mOnMusicChange == null) {
            mOnMusicChange = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "BroadcastReceiver received intent: " + intent);
                    // refresh is posted through runOnUiThread, so the list reload runs on the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            };
            getActivity().registerReceiver(mOnMusicChange,
                    new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC"));
        }
    }

    /**
     * Any single unregister call drops the receiver, even if other observers are still attached;
     * the next registerDataSetObserver creates a fresh one.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        super.unregisterDataSetObserver(dataSetObserver);

        // Release the registration to receive updates
        if (mOnMusicChange != null) {
            getActivity().unregisterReceiver(mOnMusicChange);
            mOnMusicChange = null;
        }
    }

    /**
     * Servers are reloaded before the items because populateItemView looks up each playlist's
     * server in that map for its subtitle and enabled state.
     */
    @Override
    public void refresh() {
        refreshServers();

        updateItemList();
    }

    /**
     * Fills out the views
     *
     * @param position          current index position
     * @param subViewHolder     associated view data
     */
    private void populateItemView(int position,
                                  SubtitledListItemViewHolder<ZumoSong> subViewHolder) {
        // A null playlist blanks the row text and hides its image, check box, checkmark and
        // downloaded icon, and starts no thumbnail work.
        ZumoPlaylist playlist = getItem(position);
        Resources res = getActivity().getResources();

        // The section header count view is hidden right after the header is set up, so only the
        // header title is shown.
        showOrHideSectionHeader(position, subViewHolder, res,
                R.string.music_song, R.string.music_songs);
        subViewHolder.getHeaderCount().setVisibility(View.GONE);

        if (playlist == null) {
            subViewHolder.getMainText().setText("");

            subViewHolder.hideCheckBox();

            subViewHolder.hideCheckmark();

            subViewHolder.hideDownloadedIcon();

            subViewHolder.hideImage();

            subViewHolder.getSubTitleText().setText("");
        } else {
            // get server from the server map
            LocalServerStatus server = getServers().get(playlist.getServerId());

            subViewHolder.showImage();
            subViewHolder.getImage().setImageResource(R.drawable.music_artwork_generic);
            // The loading flag stays on until a delegate callback clears it.
            subViewHolder.getImage().setIsLoading(true);

            subViewHolder.getMainText().setText(playlist.getName());

            // find image
            FindThumbnailTask task = new FindThumbnailTask(subViewHolder);
            task.execute(playlist);
            mFindThumbTasks.put(subViewHolder.getImage(), task);

            // In download selection mode, the check box shows the stored download state for this
            // position.
            if (getDownloadSelectionMode()) {
                subViewHolder.getCheckBox().setChecked(getDownloadStateForPosition(position));
                subViewHolder.showCheckBox();
            } else {
                subViewHolder.hideCheckBox();
            }

            // update subtitle and enabled/disabled
            if (server != null) {
                // The row is greyed out only when its server is unreachable and the downloaded
                // view filter is not active; under that filter, rows stay enabled even for an
                // unreachable server.
                if (!server.isReachable() &&
                        !ViewFilter.isDownloadedViewFilter(getViewFilter())) {
                    subViewHolder.showDisabled();
                } else {
                    subViewHolder.showEnabled();
                }

                // setup description (server name)
                subViewHolder.getSubTitleText().setText(server.getName());
            } else {
                subViewHolder.showEnabled();
                subViewHolder.getSubTitleText().setText("");
            }
            // getQuantityString picks the plural form for the track count and also formats that
            // count into it. The text is appended to whatever subtitle is already set: a server
            // named "Den" with 3 tracks gives "Den - " followed by the 3-song string, while a
            // missing server gives " - " followed by it.
            String trackString=this.getActivity().getResources().getQuantityString(
                    R.plurals.number_of_songs,playlist.getTrackCount(),playlist.getTrackCount());
            subViewHolder.getSubTitleText().setText(subViewHolder.getSubTitleText().getText()
                    +" - "+trackString);
        }
    }

    @Override
    protected int getInitialOffset() {
        // Always start at zero
        return 0;
    }

    /**
     * The filter is fetched from the music category manager on every call, so a filter change
     * takes effect on the next query.
     */
    public ViewFilter getViewFilter() {
        return ViewFilterManagerFactory.getInstance().getViewFilterManager(CategoryInfo.Category.MUSIC).
                getViewFilter();
    }

    @Override
    protected List<ZumoPlaylist> getAllItems() throws RemoteException {
        return getZumoService().getPlaylists(getViewFilter());
    }

    /**
     * amount and offset are not used: every page request returns the full filtered playlist list,
     * just as getAllItems does.
     */
    @Override
    protected List<ZumoPlaylist> getItemPage(int amount, int offset) throws RemoteException {
        return getZumoService().getPlaylists(getViewFilter());
    }

    @Override
    protected int getItemCount() throws RemoteException {
        // The service returns a long total, which is narrowed to int here.
        return (int) getZumoService().getTotalPlaylists(getViewFilter());
    }

    @Override
    protected List<IndexCount> getSectionCounts() throws RemoteException {
        return getZumoService().getPlaylistCountsByServer(getViewFilter());
    }

    /**
     * Sections are the server names, sorted in natural String order, which is case-sensitive. A
     * name shared by two servers appears twice.
     */
    @Override
    public Object[] getSections() {
        List<String> sectionNames = new ArrayList<String>(getServers().size());

        Collection<LocalServerStatus> servers = getServers().values();
        for (LocalServerStatus server : servers) {
            sectionNames.add(server.getName());
        }

        Collections.sort(sectionNames);

        // TODO: This is a complete and total hack. The base implementation should
        // TODO: take in a list of section names in and perform the checking of
        // TODO: whether it is an alphabet. This should go away at some point!
        mAlphabet = new String[sectionNames.size()];
        sectionNames.toArray(mAlphabet);

        return mAlphabet;
    }

    /**
     * Selected positions are turned into playlists and handed to the serial delete task; a null or
     * empty selection does nothing.
     */
    @Override
    public void deleteDownloadSelected(List<Integer> selectedPositions) {
        Log.w(TAG, "Multi Select Download delete called:" + selectedPositions);
        List<ZumoPlaylist> list = new ArrayList<ZumoPlaylist>();
        if (selectedPositions != null && !selectedPositions.isEmpty()) {
            for (int i = 0; i < selectedPositions.size(); i++) {
                list.add(getItem(selectedPositions.get(i)));
            }
            if (list.size() > 0) {
                deleteDownloadForItems(list);
            }
        }
    }

    /**
     * Each selected playlist is logged and collected, then the whole list goes to one
     * DownloadItemsTask on the serial executor.
     */
    @Override
    public void downloadSelected(List<Integer> selectedPositions) {
        Log.w(TAG, "Multi Select Download called:" + selectedPositions);
        if (selectedPositions != null && !selectedPositions.isEmpty()) {
            List<ZumoPlaylist> list = new ArrayList<ZumoPlaylist>();
            if (selectedPositions != null && !selectedPositions.isEmpty()) {
                for (int i = 0; i < selectedPositions.size(); i++) {
                    Log.w(TAG, "Zumo Playlist position:" +
                            String.valueOf(getItem(selectedPositions.get(i))));
                    ZumoPlaylist playlistItem = getItem(selectedPositions.get(i));
                    Log.w(TAG, "Zumo Playlist Name:" +
                            playlistItem.getName());
                    list.add(getItem(selectedPositions.get(i)));
                }
                if (list.size() > 0) {
                    new DownloadItemsTask().executeOnExecutor
                            (AsyncTask.SERIAL_EXECUTOR, list);
                }
            }
        }
    }

    /**
     * Queues a download for one playlist through the same serial task used for multi-select.
     */
    public void downloadSelected(ZumoPlaylist item) {
        List<ZumoPlaylist> list = new ArrayList<ZumoPlaylist>();
        list.add(item);
        new DownloadItemsTask().executeOnExecutor
                (AsyncTask.SERIAL_EXECUTOR, list);
    }

    /**
     * Downloads the songs of the given playlists.
     */
    class DownloadItemsTask extends AsyncTask<List<ZumoPlaylist>, Void, Boolean> {

        /**
         * Only the first argument list is used. The result is true when every playlist's download
         * call returns without an exception; the first exception stops the remaining playlists and
         * makes the result false.
         */
        @Override
        protected Boolean doInBackground(List<ZumoPlaylist>... params) {
            boolean result = false;

            if ((params == null) || (params.length == 0)) {
                return result;
            }

            try {
                for (ZumoPlaylist playlist : params[0]) {
                    // The playlist is passed with null for the other two service arguments.
                    getZumoService().downloadSongsByPlaylist(null, playlist, null);
                }

                result = true;
            } catch (Exception e) {
                Log.w(TAG, "Exception Downloading..");
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        /**
         * Called on main thread
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // update the item list
            updateItemList();
        }
    }

    /**
     * Deletes the downloaded songs of the given playlists.
     */
    private class DeleteDownloadItemsTask extends AsyncTask<List<ZumoPlaylist>, Void, Boolean> {

        /**
         * Songs are fetched with the unfiltered view filter, so all of a playlist's songs are
         * included whatever view is current. A failure on one song is logged and skipped, but a
         * failure fetching a playlist's songs ends the whole batch with false.
         */
        @Override
        protected Boolean doInBackground(List<ZumoPlaylist>... params) {
            boolean result = false;

            if ((params == null) || (params.length == 0)) {
                return result;
            }

            try {
                List<ZumoSong> fileItems;
                for (ZumoPlaylist playlist : params[0]) {
                    fileItems = getZumoService().getPlaylistSongs(playlist,
                            ViewFilter.getUnfilteredViewFilter());
                    // The single-song branch deletes the same file the loop would, with only the
                    // log text differing.
                    if (fileItems.size() == 1) {
                        try {
                            getZumoService().deleteDownloadedFile
                                    (fileItems.get(0).getServerId(),
                                            fileItems.get(0).getFileId()
                                            );
                        } catch (Exception e) {
                            Log.w(TAG, "Exception deleting item:"
                                    + fileItems.get(0).getFileId() +
                                    " Will continue with others in queue");

                        }

                    } else {
                        for (ZumoSong zumoItem : fileItems) {
                            try {

                                getZumoService().deleteDownloadedFile(zumoItem.
                                                getServerId(),
                                        zumoItem.getFileId());
                            } catch (Exception e) {
                                Log.w(TAG, "Exception deleting item:"
                                        + zumoItem.getFileId() +
                                        "Will continue with others in queue");
                            }
                        }

                    }
                }
                result = true;
            } catch (Exception e) {

                Log.w(TAG, "Exception deleting");
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        /**
         * The list is reloaded whatever the result, so rows reflect whatever deletions did
         * succeed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // update the item list
            updateItemList();
        }
    }

    /**
     * Find and display the thumbnail
     */
    private class FindThumbnailTask extends AsyncTask<ZumoPlaylist, Void, ZumoSong> {

        /**
         * The row holder whose image receives the thumbnail once the song is found.
         */
        private SubtitledListItemViewHolder<ZumoSong> mView;

        public FindThumbnailTask(SubtitledListItemViewHolder<ZumoSong> view) {
            mView = view;
        }

        /**
         * Returns the song for the playlist's first track id as the thumbnail source; it returns
         * null for a playlist with no tracks or when the service call throws.
         */
        @Override
        protected ZumoSong doInBackground(ZumoPlaylist... params) {

            try {
                if (params == null || params.length == 0) {
                    return null;
                }

                // grab the first playlist
                ZumoPlaylist playlist = params[0];

                // grab the first song in the playlist
                List<Long> fileIds = playlist.getTracks();
                if (fileIds.size() > 0) {
                    return getZumoService().getSongById(playlist.getServerId(), fileIds.get(0));
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to find playlist thumbnail image");
            }

            return null;
        }

        @Override
        protected void onPostExecute(ZumoSong song) {
            // The isCancelled check stops a lookup cancelled by getView from loading artwork into
            // a row that has been reused. The activity must implement ZumoServiceHandler, or the
            // cast throws.
            if (song != null && !isCancelled()) {
                // Request the thumbnail of the playlist's first song
                ThumbnailManagerFactory.getInstance().getThumbManager(true).requestThumbnail(song,
                    mView.getImage(), (ZumoServiceHandler) getActivity(), mImageLoadedDelegate);
            }
        }
    }
}
