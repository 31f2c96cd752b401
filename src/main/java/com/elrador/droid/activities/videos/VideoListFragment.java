/*
 * Shows every video of one server in a list backed by AllVideosListAdapter. The server id comes
 * from the fragment arguments in onCreateView; onZumoStart calls refresh, and doRefresh creates
 * the adapter on its first call, then triggers a forced server refresh on every later call. The
 * data observer reacts to each adapter change by switching the loading, error and empty views.
 * Clicks, context menus, downloads and deletions go through the adapter, with menu ids dispatched
 * through the base class's handleAction.
 */
package com.elrador.droid.activities.videos;

import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.photos.PhotoFragmentBase;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.videos.AllVideosListAdapter;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.utils.ContentErrors;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends VideoFragmentBase {

    private static final String TAG = VideoListFragment.class.getSimpleName();

    /**
     * Null until the first doRefresh calls setAdapter; getAdapter returns this field, so the base
     * lifecycle methods skip adapter work until then.
     */
    protected PagingAdapter<ZumoVideo> mVideoAdapter;

    /**
     * Runs on every adapter change. The content error is looked up under the Video category, and
     * either of the two codes shows that error screen; any other code hides the view with that id
     * if it exists.
     */
    protected DataSetObserver mDataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            int errorCode = ContentErrors.getContentErrorCode(
                    mServerId, FileCategory.Video, null, false);
            if ((errorCode == -20)
                    || (errorCode == -21)) {
                // The loading view is hidden before the error screen is drawn, so the spinner and
                // the error are not shown together.
                mContentView.findViewById(R.id.video_loading).setVisibility(View.GONE);
                ContentErrors.displayErrorScreen(mContentView, FileCategory.Video,
                        mServerId, mOrientation, null, false, errorCode);
            } else {
                View noNetwork = mContentView
                        .findViewById(R.id.error_bar);
                if (noNetwork != null) {
                    noNetwork.setVisibility(View.GONE);
                }
            }
            // Once the adapter has finished updating, an empty result shows the generic error
            // screen (for example 0 items after loading), and any items hide the empty view; while
            // it is still updating, nothing is changed.
            if (mContentView != null && getAdapter() != null) {
                Log.i(TAG, "onChanged (list view)");
                if (!((AllVideosListAdapter) getAdapter()).isUpdating()) {
                    mContentView.findViewById(R.id.video_loading).setVisibility(View.GONE);
                    if (getAdapter().getItemListSize() == 0) {
                        ContentErrors.displayErrorScreen(mContentView, com.elrador.constants.FileCategory.Video,
                                mServerId, mOrientation);
                    } else {
                        mContentView.findViewById(R.id.empty_view).setVisibility(View.GONE);
                    }
                }
            }
        }

    };

    /**
     * Creates the adapter only if none exists, so a second call reuses it; the observer and status
     * listening are attached each time.
     */
    protected void setAdapter() {
        if (getAdapter() == null) {
            mVideoAdapter = new AllVideosListAdapter(this);
        }
        setListAdapter(mVideoAdapter);
        PhotoFragmentBase.safeRegister(mListView, mDataObserver);
        mVideoAdapter.startListeningToServerStatus();
        mListView.setFocusable(true);
        mListView.setFastScrollEnabled(true);
        mListView
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Forwards to this class's position-based handler, not to the base class's
                        // album overload.
                        onItemClickImpl(parent, view, position, id);
                    }
                });
    }

    @Override
    protected void onZumoStart() {
        refresh();
    }

    @Override
    public void doRefresh() {
        Log.i(TAG, "Refreshing video list...");
        // First call: build the adapter, bind it to mServerId, and load with
        // refreshServers(false); later calls pass true instead.
        if (getAdapter() == null) {
            setAdapter();
            ((AllVideosListAdapter) getAdapter()).setCurrentServer(mServerId, false, false);
            getAdapter().refreshServers(false);
        } else {
            getAdapter().refreshServers(true);
        }
    }

    public Refreshable.RefreshType refreshType() {
        return Refreshable.RefreshType.Videos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // super already creates the handler and finds the list; this repeats both on the same
        // view, then reads the server id, which stays null when no arguments are set.
        mContentView = (ViewGroup) super.onCreateView(inflater, container,
                savedInstanceState);
        mHandler = new Handler();
        mListView = (ListView) mContentView.findViewById(android.R.id.list);
        Bundle args = getArguments();
        if (args != null) {
            mServerId = args
                    .getString("com.elrador.file.RemoteFile.serverId");
        }
        return mContentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // super has already started a refresh for the new orientation; if the adapter is idle and
        // empty, the error screen is redrawn for the new orientation, and only then is
        // mOrientation recorded, so the check in super still sees the old value.
        if (mOrientation != newConfig.orientation) {
            if (mContentView != null && getAdapter() != null
                    && !((AllVideosListAdapter) getAdapter()).isUpdating()) {
                if (getAdapter().getItemListSize() == 0) {
                    ContentErrors.displayErrorScreen(
                            mContentView, com.elrador.constants.FileCategory.Video, mServerId,
                            newConfig.orientation);
                }
            }
            mOrientation = newConfig.orientation;
        }
    }

    protected void onItemClickImpl(AdapterView<?> parent, View view,
            int position, long id) {
        // While multi-select is active, a tap only updates the selection and never opens the item.
        if (mMultiSelect != null) {
            mMultiSelect.selectionUpdated();
        } else {
            // The adapter gets the first chance to handle the tap; only an unhandled tap opens the
            // video at that position, and only if it is available.
            boolean itemHandled = getAdapter().onItemClick(view, position, id);
            if (!itemHandled) {
                ZumoVideo video = ((AllVideosListAdapter) getAdapter()).getItem(position);
                if (video != null && checkFileAvailability(video, video.getFileName())) {
                    openItem(video);
                }
            }

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoVideo video = (ZumoVideo) getAdapter().getItem(info.position);
        // Unavailable or null items get no menu; local-server videos add the local menu, and the
        // download entry appears only for videos that are not already user downloads.
        if (video != null && checkFileAvailability(video, video.getFileName())) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.list_item_play_menu, menu);
            if (LocalContent.isLocal(video.getServerId())) {
                inflater.inflate(R.menu.video_local_menu, menu);
            }

            if (!video.isUserDownload()) {
                inflater.inflate(R.menu.list_item_download_menu, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc = true;
        // When the fragment is not active, the selection is not handled and false is returned.
        if (!isActive()) {
            rc = false;
        } else {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            ZumoVideo selectedItem = (ZumoVideo) getAdapter().getItem(info.position);

            if (!handleAction(selectedItem, item.getItemId())) {
                rc = super.onContextItemSelected(item);
            }
        }
        return rc;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops entries already in the menu from showing up twice next to this
        // fragment's own.
        menu.clear();
        inflater.inflate(R.menu.video_list_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns the server ID this fragment shows.
     */
    public String getServerId() {
        return mServerId;
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return false;
    }

    /**
     * Bulk download is reported as unsupported; single videos still download through
     * downloadVideo.
     */
    @Override
    public boolean isDownloadSupported() {
        return false;
    }

    @Override
    public boolean isDownloadAvailable() {
        return false;
    }

    @Override
    public void download() {
    }

    @Override
    public void downloadVideo(ZumoVideo zumoVideo) {
        // 52428800 bytes = 50 MB
        if (zumoVideo != null
                && checkFileDownloadable(zumoVideo, zumoVideo.getFileName(),
                        52428800L)) {

            // Skipped when the adapter has not been created yet; otherwise the adapter performs
            // the download rather than the service call used in the base class.
            if (getAdapter() != null)
                ((AllVideosListAdapter)getAdapter()).downloadSelected(zumoVideo);
        }
    }

    @Override
    public void deleteDownload(Object item) {
        // The item must be a ZumoVideo, since the cast is unchecked; it is wrapped in a
        // one-element list because the adapter deletes in batches.
        ZumoVideo video = (ZumoVideo) item;
        if (video != null) {
            List<ZumoVideo> videoList = new ArrayList<ZumoVideo>();
            videoList.add(video);
            if (getAdapter() != null)
                ((AllVideosListAdapter)getAdapter()).deleteDownloadForItems(videoList);
        }
    }

    @Override
    public List<Long> getVideoList(ZumoVideo selectedVideo) {
        // Used by openItem to build the play list sent with the chosen video.
        return ((AllVideosListAdapter) getAdapter()).getAllFileIds(selectedVideo);
    }

    @Override
    DataSetObserver getDataObserver() {
        return mDataObserver;
    }

    @Override
    PagingAdapter<?> getAdapter() {
        return mVideoAdapter;
    }

    @Override
    public ListAdapter getListAdapter() {
        // Returns the paging adapter from the field rather than the one attached to the list view.
        return getAdapter();
    }

    @Override
    public ListView getListView() {
        return super.getListView();
    }
}
