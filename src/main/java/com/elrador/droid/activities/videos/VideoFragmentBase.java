/*
 * Abstract base for video list fragments that builds the list layout and ties a subclass's paging
 * adapter and data observer, reached through abstract getters, to the fragment lifecycle. On
 * resume it registers the observer, starts server-status listening and registers a receiver for
 * the sync-files action; on pause it undoes all three. Video clicks and context-menu ids are
 * routed here: folder nodes open VideoFolderActivity, other videos play only after an availability
 * check, and photo albums open AlbumDetailActivity. Downloads go to the Zumo service after a size
 * check, and a change of orientation triggers a refresh.
 */
package com.elrador.droid.activities.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.photos.AlbumDetailActivity;
import com.elrador.droid.activities.photos.PhotoFragmentBase;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.Downloadable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.util.List;

public abstract class VideoFragmentBase extends ZumoListFragment implements Downloadable {

    private static final String TAG = VideoFragmentBase.class.getSimpleName();

    /**
     * Set by subclasses (VideoListFragment reads it from its arguments) and passed to
     * VideoFolderActivity under the same extra key when a folder is opened.
     */
    protected String mServerId;
    protected ListView mListView;
    protected ViewGroup mContentView;
    protected Handler mHandler;

    /**
     * Starts at -1, which matches no orientation value, so the first configuration change always
     * counts as an orientation change.
     */
    protected int mOrientation = -1;
    /**
     * Null until setTabHost is called, and onOptionsItemSelected dereferences it for the view-by
     * item, so the owner must set it before that menu can be used.
     */
    private VideoTabsManager mTabHostParent;
    /**
     * Only stored and returned here; nothing in this class changes its behaviour based on it.
     */
    private boolean mShouldRemove = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mHandler = new Handler();
        // Inflated without a parent, so the view is not attached here; the fragment framework
        // attaches the returned view.
        mContentView = (ViewGroup) inflater.inflate(R.layout.list_content,
                null);
        mListView = (ListView) mContentView.findViewById(android.R.id.list);
        initListStateViews(mContentView);
        return mContentView;
    }

    @Override
    protected void onZumoCreate() {
        // no-op
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mOnFileSystemChanged);
            if (getAdapter() != null) {
                // Mirrors onResume: if the observer is not registered, unregistering throws
                // IllegalStateException, which is ignored so that server-status listening is still
                // stopped.
                try {
                    getAdapter().unregisterDataSetObserver(getDataObserver());
                } catch (IllegalStateException e) {
                }
                getAdapter().stopListeningToServerStatus();
            }
        }
        super.onPause();
    }

    public void setTabHost(VideoTabsManager videoTabsManager) {
        this.mTabHostParent = videoTabsManager;
    }

    @Override
    public void onResume() {
        // The receiver is registered only while the fragment is resumed and the activity exists,
        // which is the same condition onPause checks before unregistering.
        IntentFilter filter = new IntentFilter(
                "com.elrador.droid.action.ACTION_SYNC_FILES");
        if (getActivity() != null) {
            getActivity().registerReceiver(mOnFileSystemChanged, filter);
            if (getAdapter() != null) {
                // registerDataSetObserver throws IllegalStateException if the observer is already
                // registered. It is swallowed so that status listening still starts.
                try {
                    getAdapter().registerDataSetObserver(getDataObserver());
                } catch (IllegalStateException e) {
                }
                getAdapter().startListeningToServerStatus();
            }
        }
        super.onResume();
    }
    /**
     * Returns the server ID this fragment shows.
     */
    public String getServerId() {
        return mServerId;
    }

    @Override
    public Refreshable.RefreshType refreshType() {
        // No refresh type at this level; VideoListFragment returns Videos.
        return null;
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return false;
    }

    public void downloadVideo(ZumoVideo zumoVideo) {
        // 52428800 bytes = 50 MB
        if (zumoVideo != null
                && checkFileDownloadable(zumoVideo, zumoVideo.getFileName(),
                        52428800L)) {
            // The service call's failure is logged and not rethrown, so a dead service leaves the
            // UI unchanged; VideoListFragment overrides this method to download through its
            // adapter instead.
            try {
                getZumoService().downloadVideo(null, zumoVideo, null);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to download video " + zumoVideo, e);
            }
        }
    }

    @Override
    public CategoryInfo.Category getCategory() {
        return CategoryInfo.Category.VIDEO;
    }

    protected void openItem(ZumoVideo video) {
        // The id list from getVideoList goes to the player with the chosen video, so playback can
        // move through the rest of the list.
        ActivityHelper.launchVideo(getActivity(), video, getVideoList(video), false);
    }

    abstract public List<Long> getVideoList(ZumoVideo video);

    /**
     * Called on every pause and resume, so it must return the same observer instance each time for
     * unregistering to match the earlier registration.
     */
    abstract DataSetObserver getDataObserver();

    /**
     * May return null before the subclass has created its adapter, which is why the lifecycle
     * methods check it.
     */
    abstract PagingAdapter<?> getAdapter();

    /**
     * Compares the media id of the server's root folder with the video's; a RemoteException or a
     * NullPointerException (for example a null root or a null video) is logged and gives false.
     */
    protected boolean isRootFolder(ZumoVideo video) {
        boolean rc = false;
        try {
            ZumoVideo rootFolder = getZumoService().getVideoServerRoot(video.getServerId());
            rc = (rootFolder.getMediaId() == video.getMediaId());
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to get root video folder for " + video.getServerId(), e);
        } catch (NullPointerException e) {
            Log.e(TAG, "Fatal error trying to get video root folder", e);
        }

        return rc;
    }

    public void onVideoItemClickImpl(final ZumoVideo video) {
        // Nodes are folders and open a new activity for that folder; leaf videos open in place
        // only if checkFileAvailability passes.
        if (video.isNode()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), VideoFolderActivity.class);
            intent.putExtra("com.elrador.file.RemoteFile.serverId", mServerId);
            intent.putExtra(ZumoVideo.class.getSimpleName(), video);
            startActivityForResult(intent, 0);
        } else {
            if (checkFileAvailability(video, video.getFileName())) {
                openItem(video);
            }
        }
    }

    public void onItemClickImpl(PhotoGridViewHolder<ZumoPhotoAlbum> holder, ZumoPhotoAlbum album) {
        if (album != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AlbumDetailActivity.class);
            intent.putExtra(ZumoPhotoAlbum.class.getSimpleName(), album);
            // The category is sent as its ordinal, so the receiving activity has to map the int
            // back to a Category.
            intent.putExtra(CategoryInfo.Category.class.getSimpleName(), CategoryInfo.Category.VIDEO.ordinal());
            if (holder.getSectionTitle() != null)
                intent.putExtra(PhotoFragmentBase.CUSTOM_ALBUM_NAME, holder.getSectionTitle());
            // Some cell layouts may have no subtext view, so the extra is added only when the view
            // exists.
            TextView subText = (TextView) holder.getView().findViewById(R.id.cell_subtext);
            if(subText != null)
                intent.putExtra(PhotoFragmentBase.CUSTOM_ALBUM_SUBTEXT, subText.getText());
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Returns true when the id was consumed, so callers fall back to the superclass otherwise;
     * play and open behave the same as a tap.
     */
    boolean handleAction(ZumoVideo video, int actionId) {
        switch (actionId) {
        case R.id.video_download:
            downloadVideo(video);
            break;
        case R.id.video_play:
        case R.id.video_open:
            onVideoItemClickImpl(video);
            break;
        case R.id.video_delete:
            showDeleteDialog(video);
            break;
        default:
            return false;
        }

        return true;
    }

    boolean handleAction(ZumoPhotoAlbum album, int actionId, AdapterView.AdapterContextMenuInfo info) {
        switch (actionId) {
        case R.id.video_download:
            downloadAlbum(album);
            break;
        case R.id.video_play:
        case R.id.video_open:
            // Expects the long-pressed row's tag to be a PhotoGridViewHolder; the cast is
            // unchecked and fails on any other tag.
            View v = info.targetView;
            PhotoGridViewHolder<ZumoPhotoAlbum> holder = (PhotoGridViewHolder<ZumoPhotoAlbum>) v.getTag();
            onItemClickImpl(holder, album);
            break;
        default:
            return false;
        }
        return true;
    }

    private void downloadAlbum(final ZumoPhotoAlbum photoAlbum) {
        Log.w(TAG, "Downloading photo album ..");
        if (photoAlbum == null) {
            return;
        }
        Log.w(TAG, "Photo album id:" + photoAlbum.getAlbumId());
        Log.w(TAG, "Photo server id:" + photoAlbum.getServerId());
        // Albums marked deleted are skipped; remote failures are only logged.
        if (photoAlbum != null && !photoAlbum.isDeleted()) {
            try {
                Log.w(TAG, "Starting download");
                getZumoService().downloadPhotoAlbum(null, photoAlbum, null);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to download photo " + photoAlbum, e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the comparison happens here; mOrientation is not updated in this class, and
        // VideoListFragment records the new value after calling this method.
        if (mOrientation != newConfig.orientation) {
            doRefresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        if (item.getItemId() == R.id.video_view_by) {
            // Relies on setTabHost having been called, since mTabHostParent is dereferenced
            // directly.
            mTabHostParent.getViewByDialog().show();
            rc = true;
        } else {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    public boolean getShouldRemove() {
        return mShouldRemove;
    }

    public void setShouldRemove(boolean shouldRemove) {
        mShouldRemove = shouldRemove;
    }

    /**
     * Only logs each received intent; it changes no fragment state.
     */
    private BroadcastReceiver mOnFileSystemChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);

            intent.getExtras();

        }
    };
}
