/*
 * Shows the music artists as a paged list and routes taps and context-menu actions for each
 * artist. onInitMusicAdapter creates the ArtistListAdapter, sends item clicks to onItemClickImpl
 * and registers the list for context menus. A tap opens AlbumListActivity for the artist unless
 * the adapter handles it or multi-select is active. Context-menu picks go through handleAction
 * before the base class. Play builds a player intent, while download and delete hand the single
 * artist to the adapter.
 */
package com.elrador.droid.activities.music;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.DownloadState;
import com.elrador.droid.R;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.music.ArtistListAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.utils.SongTextHelper;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends MusicListBaseFragment<ArtistListAdapter> implements
        DownloadSelectionCapable {

    private static final String TAG = ArtistListFragment.class.getSimpleName();

    /**
     * Null until onInitMusicAdapter or setMusicAdapter sets it; doRefresh uses null to decide
     * whether the adapter must still be built.
     */
    private ArtistListAdapter mArtistListAdapter;

    private ViewGroup mContentView;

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

        // inflate the view
        mContentView = (ViewGroup) inflater.inflate(R.layout.generic_list_fragment, null);

        // initialize stuff
        initListStateViews(mContentView);

        // getContentView returns this same inflated view, so the base class works on the layout
        // built here.
        return mContentView;
    }

    // ///////////////////////////////////////////
    // Click
    // ///////////////////////////////////////////

    protected void onItemClickImpl(AdapterView<?> adapterView, View v, int index, long id) {
        // In multi-select mode a tap only changes the row's checked state, and selectionUpdated
        // refreshes the selection display instead of opening the artist.
        if (mMultiSelect != null) {
            mMultiSelect.selectionUpdated();
        } else {
            // The adapter gets the first chance at the tap; the artist is opened only when the
            // adapter reports it unhandled.
            boolean handled = mArtistListAdapter.onItemClick(v, index, id);
            if (!handled) {
                // The row id, not the list position, is cast to int and used as the adapter index.
                openArtist(mArtistListAdapter.getItem((int) id));
                // clicking (for open) on an item, should not select it
                getListView().setItemChecked(index, false);
            }
        }
    }

    private void openArtist(ZumoSong song) {
        if (song != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AlbumListActivity.class);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", song.getArtist());
            startActivityForResult(intent, 0);
        }
    }

    // ///////////////////////////////////////////
    // Multi select
    // ///////////////////////////////////////////

    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }

    @Override
    protected PagingAdapter<?> getPagingAdapter() {
        return mArtistListAdapter;
    }

    /**
     * Needs a non-null song, since its artist is read at once.
     */
    private void playArtist(ZumoSong song, boolean shuffle) {
        String artist = song.getArtist();
        // A null artist is sent as an empty string; for example, a song with no artist starts the
        // player with ArtistName "".
        String artistArg = artist == null ? "" : artist;
        Intent intent = new Intent(getActivity(), SongPlayerActivity.class);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", artistArg);
        // REORDER_TO_FRONT with SINGLE_TOP brings an existing player activity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (shuffle) {
            // Without shuffle the extra is left out entirely rather than set to false.
            intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
        }
        startActivity(intent);
    }

    private void downloadArtist(ZumoSong song) {
        if (song == null) {
            return;
        }
        // Artists with no name are skipped, so nothing is downloaded for them.
        if (song.getArtist() != null) {
            String artistText = SongTextHelper.getArtistText(getActivity(), song);
            // 157286400 is 150 × 1024 × 1024, the size passed for a whole artist; the song list
            // passes 5242880 (5 × 1024 × 1024) for one song.
            boolean canDownload = checkObjectDownloadable(artistText, 157286400L);
            if (canDownload && mArtistListAdapter != null) {
                mArtistListAdapter.downloadSelected(song);
            }
        }
    }

    private void deleteDownload(ZumoSong artist) {
        if (artist != null) {
            // The adapter deletes from a list, so the one artist is wrapped in a list of one
            // element.
            List<ZumoSong> selectedItems = new ArrayList<ZumoSong>();
            selectedItems.add(artist);
            if (mArtistListAdapter != null) {
                mArtistListAdapter.deleteDownloadForItems(selectedItems);
            }
        }
    }

    // ///////////////////////////////////////////
    // MenuType
    // ///////////////////////////////////////////

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // create the context menu for the list
    // menu handled in onContextItemSelected
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The base class adds its entries first, and the artist entries are appended after them.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoSong artist = mArtistListAdapter.getItem((int) info.id);
        // Nothing is added for a missing row or for an artist with no name.
        if (artist != null && artist.getArtist() != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            // is the artist not yet fully downloaded ?
            boolean download = false;
            try {
                // With a local view filter the lookup is skipped and download stays false;
                // otherwise the download entry shows only when the service reports a state other
                // than ALL for this artist, compared by ordinal.
                if (!ViewFilter.isLocalViewFilter(getViewFilter()) && getZumoService() != null) {
                    download = DownloadState.ALL.ordinal() != getZumoService()
                            .getDownloadStateForMusicArtistAlbum(artist.getArtist(), null, null, false);
                }
            } catch (Exception e) {
                // Any failure, remote or otherwise, is logged and leaves download false, so the
                // menu still opens without the download entry.
                Log.w(TAG, "Error checking database for downloaded status", e);
            }

            if (download) {
                inflater.inflate(R.menu.folder_download, menu);
            }
            inflater.inflate(R.menu.item_context_menu, menu);
            inflater.inflate(R.menu.artist_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Only isActive decides whether this fragment takes the event; unlike the album song list,
        // no menu group is checked.
        if (!isActive()) {
            // This event is not for the current list
            handled = false;
        } else {
            AdapterView.AdapterContextMenuInfo info;
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // As in the click path, the row id indexes the adapter; a null result is passed on
            // unchanged.
            ZumoSong selectedArtist = mArtistListAdapter.getItem((int) info.id);

            // Handle our own actions first, then give the super function a chance
            handled = handleAction(selectedArtist, item.getItemId());
            // Ids that handleAction does not know fall through to the base class.
            if (!handled) {
                handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Handle single context menu action of the list. Needs a valid
     * artist to operate on
     *
     * @param artist artist to operate on, should not be null
     * @param action clicked id
     * @return <code>true</code> if the action was handled
     */
    private boolean handleAction(ZumoSong artist, int action) {
        boolean ret = false;
        // Each known id returns true even when its helper does nothing (for example downloadArtist
        // with a null artist), so the base class never receives these ids.
        switch (action) {
        case R.id.context_menu_play_song:
            playArtist(artist, false);
            ret = true;
            break;
        case R.id.context_menu_play_shuffled:
            playArtist(artist, true);
            ret = true;
            break;
        case R.id.context_menu_download_selection:
            downloadArtist(artist);
            ret = true;
            break;
        case R.id.context_menu_delete_download:
            deleteDownload(artist);
            ret = true;
            break;
        }
        return ret;
    }

    // ///////////////////////////////////////////
    // Helpers
    // ///////////////////////////////////////////

    @Override
    protected void onInitMusicAdapter() {
        mArtistListAdapter = new ArtistListAdapter(this);
        setListAdapter(mArtistListAdapter);

        // Take care of the click list action
        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        // Every tap goes through onItemClickImpl, which chooses between multi-select, the
        // adapter's own handling and opening the artist.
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
        // The first refresh builds the adapter, and later refreshes ask the existing adapter to
        // reload.
        if (mArtistListAdapter == null) {
            initAdapter();
        } else {
            mArtistListAdapter.refresh();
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

    @Override
    public boolean isViewFilterAllowed() {
        return true;
    }

    /**
     * Sets the adapter of this list
     *
     * @param adapter the artist list adapter
     */
    @Override
    protected void setMusicAdapter(ArtistListAdapter adapter) {
        // Only the field is set here; the list view is not given this adapter by this method.
        mArtistListAdapter = adapter;
    }

    @Override
    protected ViewGroup getContentView() {
        return mContentView;
    }
}
