/*
 * Shows the user's video albums as a vertical list of time sections, each holding grid views
 * supplied by a TimelineSectionAdapter. The first doRefresh builds the adapter and registers
 * mDataObserver, so each data change updates the error bar and runs checkForContent. While the
 * adapter stays empty, checkForContent requests a sync and schedules itself again after 500 ms, up
 * to five retries, before showing the error screen. onResume gives it a fresh timer and onPause
 * cancels the timer. The scroll position is saved under keys suffixed with getViewFilter() and
 * handed to a DownloadListView before the superclass call in onActivityCreated.
 */
package com.elrador.droid.activities.videos;

import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.DownloadState;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.TimelineSectionAdapter;
import com.elrador.droid.utils.ContentErrors;
import com.elrador.droid.views.DownloadListView;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The grid view of zumo photo albums organized by time.
 */
public class VideoTimelineFragment extends VideoFragmentBase {

    private static final String TAG = VideoFolderFragment.class.getSimpleName();

    private ListView mTimelineListView;
    /**
     * Created lazily by doRefresh and set to null on an orientation change, so code that reads it
     * has to allow null.
     */
    private TimelineSectionAdapter mVideoTimesAdapter;

    // Our copy of grid views for our adapter.
    private List<GridView> mGridviewList = null;

    /**
     * Visible while an empty-content retry is pending; hidden once content arrives or the retries
     * run out.
     */
    private LinearLayout mLoadingScreen;
    /**
     * Counts checkForContent calls that found no content. A check that finds content resets it,
     * so each empty spell gets up to five sync retries.
     */
    private AtomicInteger retry = new AtomicInteger(0);
    /**
     * With a 500 ms delay, empty checks made at retry values 0 through 4 each schedule another
     * check, so the sixth empty check in a row, about 2.5 seconds after the first, shows the error
     * screen.
     */
    private final int retryTotal = 5;

    /**
     * Replaced rather than reused on each retry, because a cancelled java.util.Timer cannot accept
     * new tasks.
     */
    private Timer mCheckContentTimer = new ContentTimer();

    /*
     * Shows the error screen for the error codes -20 and -21, hides the empty view otherwise,
     * then checks for content again.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int errorCode = ContentErrors.getContentErrorCode(mServerId,
                    FileCategory.Video, null, false);
            // Only the codes -20 and -21 get the full error screen here; every other code just
            // hides the error bar.
            if (errorCode != -20 && errorCode != -21) {
                View emptyView = mContentView.findViewById(R.id.error_bar);
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                // The loading screen is hidden first so it does not stay visible over the error
                // screen.
                mContentView.findViewById(R.id.list_empty_loading_screen).setVisibility(View.GONE);
                ContentErrors.displayErrorScreen(mContentView, FileCategory.Video,
                        mServerId, mOrientation, null, false, errorCode);
            }
            // Every adapter change runs a content check, which resets the retry budget once
            // content is present.
            checkForContent();
        }
    };

    /**
     * Checks for and displays the no content layout. Makes a recursive call using
     * {@link #mCheckContentTimer} if there are no items in the adapter, but no error was displayed.
     * We use this because the adapter will update before it has received all of the data, causing
     * a mismatch between the adapter and the display.
     */
    private void checkForContent() {
        Log.i(TAG, "checking for content");
        // Here "error" only means the adapter exists and is empty; a null content view or a null
        // adapter counts as no error.
        boolean error = false;

        /*
         * If the content view is initialized and the adapter is valid, we need to check for any
         * existing content in the app.
         */
        if ((mContentView != null) && (mVideoTimesAdapter != null)
                && (mVideoTimesAdapter.getCount() == 0)) {
            error = true;
        }

        if (error && (retry.get() < retryTotal)) {
            /*
             * If there is no content yet and the retry number is < 5, then we need to request a
             * sync manually and run our check again.
             */
            mLoadingScreen.setVisibility(View.VISIBLE);

            if (null != mVideoTimesAdapter) {
                Log.i(TAG, "Requesting sync");
                // Any album sync still in progress is cancelled before a fresh sync and refresh is
                // requested.
                mVideoTimesAdapter.cancelAlbumSync();
                mVideoTimesAdapter.requestSyncAndRefresh();
            }

            // The old timer is cancelled and purged so that at most one pending recheck remains
            // from this path.
            if (mCheckContentTimer != null) {
                mCheckContentTimer.cancel();
                mCheckContentTimer.purge();
            }

            mCheckContentTimer = new ContentTimer();
            mCheckContentTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The task runs on the Timer's background thread, so the recheck, which
                        // touches views, is posted to the UI thread; if the fragment is detached,
                        // getActivity() returns null and the exception is only logged.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                checkForContent();
                            }
                        });
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.w(TAG, e.getMessage());
                        }
                    }

                }
            }, 500L);


        } else if (error) {
            /*
             * Something went wrong and we were not able to sync the content for the videos.
             */
            mLoadingScreen.setVisibility(View.GONE);
            // Reached once five retries have been used and the adapter is still empty.
            ContentErrors.displayErrorScreen(mContentView, FileCategory.Video,
                    mServerId, mOrientation);

        } else {
            /*
             * No errors, we just need to hide the empty text.
             */
            mLoadingScreen.setVisibility(View.GONE);
            // Content is present, so the empty-list text is hidden along with the loading screen.
            mContentView.findViewById(R.id.list_empty_text).setVisibility(View.GONE);
        }

        // Incremented while the timeline is empty, reset once content is found.
        if (error) {
            retry.incrementAndGet();
        } else {
            retry.set(0);
        }
    }

    /**
     * Logs instead of throwing when scheduling fails, for example the IllegalStateException that a
     * cancelled Timer raises.
     */
    class ContentTimer extends Timer {
        @Override
        public void schedule(TimerTask task, long delay) {
           try {
               super.schedule(task, delay);
           } catch (Exception e) {
               Log.w(TAG, e.getMessage());
           }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mTimelineListView = (ListView) mContentView.findViewById(R.id.list_timeline);
        mTimelineListView.setVisibility(View.VISIBLE);
        // The outer list takes no clicks or long presses; item clicks and context menus go through
        // the nested grids instead.
        mTimelineListView.setClickable(false);
        mTimelineListView.setLongClickable(false);
        mTimelineListView.bringToFront();
        mLoadingScreen = (LinearLayout) mContentView.findViewById(R.id.list_empty_loading_screen);

        initListStateViews(mContentView);

        Bundle args = this.getArguments();
        if (args != null) {
            // Without arguments, mServerId keeps whatever value it already had.
            mServerId = args.getString("com.elrador.file.RemoteFile.serverId");
        }
        return mContentView;
    }

    private void setTimeAdapter() {
        // The data observer is registered before the adapter is attached to the list, and the
        // nested grids are fetched afterwards so each one can be registered for context menus.
        mVideoTimesAdapter = new TimelineSectionAdapter(this, mHandler, mServerId,
                                                        TimelineSectionAdapter.TimelineType.VIDEO);
        mVideoTimesAdapter.registerDataSetObserver(mDataObserver);
        mVideoTimesAdapter.startListeningToServerStatus();
        mTimelineListView.setAdapter(mVideoTimesAdapter);
        mGridviewList = mVideoTimesAdapter.getNestedGridViews();
        registerContextMenuForGridViews(mGridviewList);

        mVideoTimesAdapter.setTimelineGridClicklistener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multi-select mode a tap only refreshes the selection instead of opening the
                // album.
                if (mMultiSelect != null) {
                    mMultiSelect.selectionUpdated();
                } else {
                    PhotoGridViewHolder<ZumoPhotoAlbum> viewHolder =
                        (PhotoGridViewHolder<ZumoPhotoAlbum>) view.getTag();
                    ZumoPhotoAlbum zumoAlbum = viewHolder.getZumoAlbum();

                    onItemClickImpl(viewHolder, zumoAlbum);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items plus whatever the superclass adds.
        menu.clear();
        inflater.inflate(R.menu.video_timeline, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        GridView grid = (GridView) v;
        // The context menu info id is used as the position in the grid's own adapter.
        ZumoPhotoAlbum album = (ZumoPhotoAlbum) grid.getAdapter().getItem((int) info.id);

        // Without a service no items are added, so nothing extra shows in the menu.
        if (getZumoService() != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.video_expand_menu, menu);

            DownloadState state;
            try {
                state = DownloadState.fromInt(getZumoService().getDownloadStateForPhotoAlbum(album,
                        false));
            } catch (RemoteException e) {
                // If the remote call fails, the menu keeps only the expand items.
                return;
            }

            // The download items are added for every state except DownloadState.ALL.
            if (state != DownloadState.ALL) {
                inflater.inflate(R.menu.videos_download, menu);
            }

            // Delete is offered only when LocalContent.isLocal accepts the album's server id.
            if (LocalContent.isLocal(album.getServerId())) {
                inflater.inflate(R.menu.file_delete_for_menu, menu);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!isActive()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Context menus are registered on the grids, so the target cell's parent is the grid that
        // owns the album.
        GridView grid = (GridView) info.targetView.getParent();
        ZumoPhotoAlbum album = (ZumoPhotoAlbum) grid.getAdapter().getItem((int) info.id);

        if (album == null) {
            return true;
        }

        int menuId = item.getItemId();
        // Actions that handleAction does not consume fall through to the superclass.
        if (!handleAction(album, menuId, info)) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void registerContextMenuForGridViews(List<GridView> gridViewList)
    {
        Log.w(TAG, "Registering context menus for timeline grids");
        for (GridView grid : gridViewList) {
            registerForContextMenu(grid);
        }
    }

    @Override
    protected void doRefresh() {
        // The first refresh builds and wires the adapter and calls refreshServers(false); later
        // refreshes reuse it with refreshServers(true).
        if (mVideoTimesAdapter == null) {
            setTimeAdapter();
            mVideoTimesAdapter.updateImageDimensions(this);
            mVideoTimesAdapter.refreshServers(false);
        } else {
            mVideoTimesAdapter.refreshServers(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (mOrientation != newConfig.orientation) {
            // Setting the adapter to null before the superclass call means the next doRefresh
            // builds a new one; the empty check below runs only if an adapter exists again once
            // that call returns.
            mVideoTimesAdapter = null; // Remove instance of Adapter that is not needed anymore
        }
        super.onConfigurationChanged(newConfig);

        if (mOrientation != newConfig.orientation) {
            if ((mContentView != null) && (mVideoTimesAdapter != null)
                    && (mVideoTimesAdapter.getCount() == 0)) {
                ContentErrors.displayErrorScreen(mContentView, FileCategory.Video,
                        mServerId, newConfig.orientation);
            }
            // Updated last so that both orientation checks above compare against the old value.
            mOrientation = newConfig.orientation; // Save current orientation
        }
    }

    @Override
    public List<Long> getVideoList(ZumoVideo selectedVideo) {
        return null;
    }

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
    DataSetObserver getDataObserver() {
        // Lets the base class reach the same observer that the adapter is registered with.
        return mDataObserver;
    }

    @Override
    PagingAdapter<?> getAdapter() {
        return mVideoTimesAdapter;
    }

    @Override
    protected void onZumoStart() {
        // Each service start triggers a refresh, which builds the adapter on the first call.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCheckContentTimer != null) {
            mCheckContentTimer.cancel();
        }
        // onPause cancels the timer and sets it to null, so each resume starts with a fresh timer.
        mCheckContentTimer = new Timer();
    }

    @Override
    public void onPause() {
        // Cancelling stops any pending recheck while the fragment is paused; a later empty check
        // still creates its own ContentTimer.
        mCheckContentTimer.cancel();
        mCheckContentTimer.purge();
        mCheckContentTimer = null;
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hand a saved list position to the download list view before the super class
        // sets the adapter.
        if (savedInstanceState != null) {
            if (mTimelineListView instanceof DownloadListView) {
                // The keys combine a fixed prefix with getViewFilter(), so each filter keeps its
                // own saved position.
                int pos = savedInstanceState.getInt(
                        "SAVED_LIST_POSITION_KEY" + getViewFilter(), 0);
                int offset = savedInstanceState.getInt(
                        "SAVED_LIST_POSITION_OFFSET_KEY" + getViewFilter(), 0);
                ((DownloadListView)mTimelineListView).setRestorePosition(pos, offset);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void saveListPosition(Bundle outState) {
        if (mTimelineListView != null) {
            int position = mTimelineListView.getFirstVisiblePosition();
            View topView = mTimelineListView.getChildAt(0);

            if (topView != null) {
                int offset = topView.getTop();

                // A list resting at the very top (position 0, offset 0) saves nothing, and
                // restoring then falls back to the default of 0 for both values.
                if (position > 0 || offset != 0) {
                    // With no bundle to write to, the position goes straight to the
                    // DownloadListView.
                    if (outState != null) {
                        outState.putInt(
                                "SAVED_LIST_POSITION_KEY" + getViewFilter(), position);
                        outState.putInt(
                                "SAVED_LIST_POSITION_OFFSET_KEY" + getViewFilter(), offset);
                    } else if (mTimelineListView instanceof DownloadListView) {
                        ((DownloadListView)mTimelineListView).setRestorePosition(position, offset);
                    }
                }
            }
        }
    }
}
