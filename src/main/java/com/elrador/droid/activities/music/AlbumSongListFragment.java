package com.elrador.droid.activities.music;

import android.app.Activity;
import android.content.Intent;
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

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.DownloadState;
import com.elrador.droid.R;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.music.AlbumSongListAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Downloadable;
import com.elrador.droid.interfaces.MultiSelectCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.utils.SongTextHelper;

import java.util.ArrayList;
import java.util.List;

public class AlbumSongListFragment extends MusicListBaseFragment<AlbumSongListAdapter> implements
        DownloadSelectionCapable, Downloadable {

    private static final String TAG = AlbumSongListFragment.class.getSimpleName();

    private AlbumSongListAdapter mSongListAdapter;

    private String mArtistName; // null for no group

    private String mAlbumName; // null for no group

    private ViewGroup mContentView;

    private View mShuffleButton;

    private int mGroupId;

    private DataSetObserver mParentObserver = null;

    /** public stub, required for instantiate */
    public AlbumSongListFragment() {
        super();
    }

    /**
     * Creates the fragment with an observer that is notified when the data set changes
     */
    public AlbumSongListFragment(DataSetObserver observer) {
        super();
        mParentObserver = observer;
    }

    // ///////////////////////////////////////////
    // Lifecycle
    // ///////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // call parent
        super.onCreateView(inflater, container, savedInstanceState);
        // instantiate stuff
        Bundle args = getArguments();
        if (args != null) {
            mArtistName = args.getString("com.elrador.droid.activities.SongPlayerActivity.ArtistName");
            mAlbumName = args.getString("com.elrador.droid.activities.SongPlayerActivity.AlbumName");
            mGroupId = args.getInt("group_id");
        }

        // inflate the view
        mContentView = (ViewGroup) inflater.inflate(R.layout.generic_list_fragment, null);

        // initialize stuff
        initListStateViews(mContentView);

        // the list header used for shuffling the same album/artist
        mShuffleButton = inflater.inflate(R.layout.list_item_play_all, null);

        return mContentView;
    }

    // ///////////////////////////////////////////
    // Elrador callbacks
    // ///////////////////////////////////////////

    @Override
    protected void onZumoCreate() {
        super.onZumoCreate();
    }

    @Override
    protected boolean checkFileAvailability(ZumoFileBase file, String fileTitle) {
        ZumoSong s = null;
        boolean result = false;
        if (file instanceof ZumoSong) {
            s = (ZumoSong) file;
        }
        if (s != null && s.isDrmProtected()) {
            result = false;
            DialogManager.setTitle(getActivity(), R.string.drm_cant_play);
            DialogManager.setMessage(getActivity(), R.string.drm_cant_play_on_android, SongTextHelper.getTitleText(
                    getActivity(), s));
            DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
        } else {
            result = super.checkFileAvailability(file, fileTitle);
        }

        return result;
    }

    // ///////////////////////////////////////////
    // Menu
    // ///////////////////////////////////////////

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear(); // overrides the menu
        super.onCreateOptionsMenu(menu, inflater);
        // Hide the play item
        menu.removeItem(3);
    }

    // create the context menu for the list
    // menu handled in onContextItemSelected
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        ZumoSong song = mSongListAdapter.getItem((int) info.id);

        if (song != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            // No item menu for the shuffle header
            if (info.id != mShuffleButton.getId()) {
                inflater.inflate(R.menu.item_context_menu, menu);
            }
            if (mSongListAdapter.isItemDownloadable(song)) {
                menu.add(mGroupId, R.id.context_menu_download_selection, 0,
                        R.string.context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        if (!isActive() || mGroupId != item.getGroupId()) {
            // This event is not for the current list
            handled = false;
        } else {
            AdapterView.AdapterContextMenuInfo info;
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            ZumoSong selectedSong = mSongListAdapter.getItem((int) info.id);

            // Handle our own actions first, then give the super function a chance
            handled = handleAction(selectedSong, item.getItemId(), info.id);
            if (!handled) {
                handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Handles a single context menu action. Needs a valid song to operate on
     *
     * @param song song to operate on, can be null if find song fails
     * @param action clicked action, a constant from the {@link com.elrador.droid.R.id} type
     * @param position id of the clicked list item
     * @return <code>true</code> if the action was processed
     */
    private boolean handleAction(ZumoSong song, int action, long position) {
        boolean ret = false;
        switch (action) {
        case R.id.context_menu_play_song:
            onItemClickImpl(position, song);
            ret = true;
            break;
        case R.id.context_menu_download_selection:
            downloadSong(song);
            ret = true;
            break;

        case R.id.context_menu_delete_download:
            deleteDownload(song);
            ret = true;
            break;
        }
        return ret;
    }

    // ===========================================
    // Click
    // ===========================================

    /**
     * Handles a click on a song or on the shuffle header
     */
    protected void onItemClickImpl(AdapterView<?> adapterView, View v, int index, long id) {
        if (mMultiSelect != null) {
            // in multi-select mode the user toggles song download checkbox by clicking a
            // song/shuffle

            if (v.getId() == mShuffleButton.getId()) {
                // However we don't want to record shuffle as as a selected item, so we uncheck it
                getListView().setItemChecked(index, false);
            }

            // We need to refresh the checkbox state
            mMultiSelect.selectionUpdated();

        } else if (id < 0) {
            // play all for this artist/album

            if (v.getId() == mShuffleButton.getId()) {
                shuffleAll();
            }
        } else {
            // play/download a single song

            // let the adapter handle the downloadable items (when not in multi-select mode)
            boolean handled = mSongListAdapter.onItemClick(v, index, id);
            if (!handled) {
                ZumoSong song = mSongListAdapter.getItem((int) id);
                onItemClickImpl(id, song);
            }
        }
    }

    private void onItemClickImpl(long id, ZumoSong song) {
        if (checkFileAvailability(song, SongTextHelper.getTitleText(getActivity(), song))) {
            openSong(song, (int) id);
        }
    }

    public void openSong(ZumoSong song, int songPosition) {
        if (song != null) {
            Intent intent = new Intent(getActivity(), SongPlayerActivity.class);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", mAlbumName);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongOffset", songPosition);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", song.getFileId());
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", song.getServerId());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    private void shuffleAll() {
        Intent intent = new Intent(getActivity(), SongPlayerActivity.class);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", mAlbumName);

        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // shuffle is a special extra config for the player, it is handled there
        intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
        startActivity(intent);
    }

    // ///////////////////////////////////////////
    // Multi select
    // ///////////////////////////////////////////

    @Override
    public void enterMultiSelectMode() {
        Activity activity = getActivity();
        if (activity instanceof MultiSelectCapable) {
            ((MultiSelectCapable) activity).enterMultiSelectMode();
        }

        // special for downloadable - don't show the "Play All" header in MU
        getListView().removeHeaderView(mShuffleButton);

        // call to parent implementation
        super.enterMultiSelectMode();
    }

    @Override
    public void exitMultiSelectMode() {
        Activity activity = getActivity();
        if (activity instanceof MultiSelectCapable) {
            ((MultiSelectCapable) activity).exitMultiSelectMode();
        }

        // call to parent implementation
        super.exitMultiSelectMode();

        // special for downloadable - return the "Play All" header
        getListView().addHeaderView(mShuffleButton, null, true);
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }

    @Override
    protected PagingAdapter<?> getPagingAdapter() {
        return mSongListAdapter;
    }

    public void downloadSong(ZumoSong song) {
        if (song != null) {
            String titleText = SongTextHelper.getTitleText(getActivity(), song);
            boolean canDownload = checkFileDownloadable(song, titleText, 5242880L);
            if (canDownload && mSongListAdapter != null) {
                mSongListAdapter.downloadSelected(song);
            }
        }
    }

    public void deleteDownload(ZumoSong song) {
        if (song != null && mSongListAdapter != null) {
            List<ZumoSong> selectedItems = new ArrayList<ZumoSong>();
            selectedItems.add(song);
            if (mSongListAdapter != null) {
                mSongListAdapter.deleteDownloadForItems(selectedItems);
            }
        }
    }

    // ///////////////////////////////////////////
    // Helpers
    // ///////////////////////////////////////////

    @Override
    protected void onInitMusicAdapter() {
        // add shuffle button to header before setting the list adapter
        getListView().addHeaderView(mShuffleButton, null, true); // shuffle button

        mSongListAdapter = new AlbumSongListAdapter(this, mArtistName, mAlbumName);
        setListAdapter(mSongListAdapter);

        // Take care of the click list action
        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemClickImpl(adapterView, view, position, id);
            }
        });

        // context menu
        registerForContextMenu(getListView());
    }

    @Override
    protected void doRefresh() {
        if (mSongListAdapter == null) {
            initAdapter();
        } else {
            mSongListAdapter.refresh();
        }
    }

    @Override
    public Refreshable.RefreshType refreshType() {
        return Refreshable.RefreshType.Music;
    }

    @Override
    public CategoryInfo.Category getCategory() {
        return CategoryInfo.Category.MUSIC;
    }

    // ///////////////////////////////////////////
    // DownloadSelectionCapable
    // ///////////////////////////////////////////

    @Override
    public boolean isDownloadSupported() {
        return mArtistName != null || mAlbumName != null;
    }

    @Override
    public boolean isDownloadAvailable() {
        if (getZumoService() != null) {
            try {
                DownloadState dlState = DownloadState.fromInt(getZumoService()
                        .getDownloadStateForMusicArtistAlbum(mArtistName, mAlbumName, null, true));
                return dlState != DownloadState.ALL;
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to get download state for album ", e);
            }
        }
        return false;
    }

    @Override
    public void download() {
        try {
            getZumoService().downloadSongsGroup(null, mArtistName, mAlbumName, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to download album " + mAlbumName + ", artist=" + mArtistName, e);
        }
    }

    @Override
    public boolean isViewFilterAllowed() {
        return true;
    }

    @Override
    protected ViewGroup getContentView() {
        return mContentView;
    }

    @Override
    protected void onDataSetChanged() {
        if (mContentView != null && mSongListAdapter != null) {
            View headerView = getListView().findViewById(mShuffleButton.getId());
            if (mSongListAdapter.getCount() <= 1) {
                //if we have only one item in the list, header is not needed
                getListView().removeHeaderView(mShuffleButton);
            } else if (headerView == null){
                getListView().addHeaderView(mShuffleButton, null, true);
            }
        }
        if (mParentObserver != null) {
            mParentObserver.onChanged();
        }
    }

    /**
     * Sets the adapter of this list
     *
     * @param adapter the song list adapter
     */
    @Override
    protected void setMusicAdapter(AlbumSongListAdapter adapter) {
        mSongListAdapter = adapter;
    }
}
