/*
 * Shows the music playlists as a list and turns taps and context-menu choices into actions on one
 * playlist. onInitMusicAdapter builds the PlayListAdapter, routes item clicks to onItemClickImpl
 * and registers the list for context menus. Menu choices go through handleAction to open, play,
 * shuffle-play, download or delete the download of a playlist. Opening starts SongListActivity
 * with the playlist and server ids, while playing starts SongPlayerActivity. Every handler shares
 * the adapter field, and several dereference it without a null check, so onInitMusicAdapter or
 * setMusicAdapter must run first.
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

import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.constants.DownloadState;
import com.elrador.droid.R;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.music.PlayListAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.widgets.ListAccelerator;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * List of playlists fragment
 *
 */
public class PlayListFragment extends MusicListBaseFragment<PlayListAdapter>
    implements DownloadSelectionCapable {
    /**
     * Constants
     */
    
    private static final String TAG = PlayListFragment.class.getSimpleName();

    /**
     * Adapters
     */
    private PlayListAdapter mPlayListAdapter;

    /**
     * Variables
     */
    private ViewGroup mContentView;

    /**
     * Base override methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onCreateView - Override base class method which handles inflating content view and allocating sub view/controls
     * The root content view from the layout is rerturned at the end so that the encapsulating activity
     * can place this content view into its structure.
     * @param inflater (I) - LayoutInflater
     * @param container (I) - ViewGroup
     * @param savedInstanceState (I) - Bundle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the root is not attached here; the caller places the
        // returned view into its own layout.
        mContentView = (ViewGroup)inflater.inflate(R.layout.list_content, null);
        ((ListAccelerator) mContentView.findViewById(R.id.accelerator)).setAcceleratorVisible(false);
        // Lets the base class find its list-state views inside this content view before it is
        // returned.
        initListStateViews(mContentView);
        return mContentView;
    }

    /**
     * In multi-select mode a tap only updates the selection. Otherwise the adapter gets the first
     * chance to handle it, and only an unhandled tap opens the playlist at that position.
     */
    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
        if (mMultiSelect != null) {
            mMultiSelect.selectionUpdated();
        } else {
            boolean handled = mPlayListAdapter.onItemClick(view, position, id);
            if (!handled) {
                openPlaylist(mPlayListAdapter.getItem(position));
            }
        }
    }

    /**
     * Jump into playlist (song list)
     */
    private void openPlaylist(ZumoPlaylist playlist) {
        // A null item, such as a position with no playlist, does nothing.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SongListActivity.class);
            // The extra keys match those that SongListFragment reads from its arguments, so its
            // song list can load this playlist.
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".PlaylistId",
                playlist.getPlaylistId());
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".ServerId",
                    playlist.getServerId());
            // Request code 0; this fragment does not override onActivityResult.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }

    @Override
    protected PagingAdapter<?> getPagingAdapter() {
        // No paging adapter is exposed; the playlist adapter is reached through getGenericAdapter
        // instead.
        return null;
    }

    @Override
    protected Object getGenericAdapter() {
        return mPlayListAdapter;
    }

    /**
     * Actually play the playlist.
     */
    private void playPlaylist(ZumoPlaylist playlist, boolean shuffle) {
        // Both ServerId and PlaylistServerId carry the playlist's server id. SINGLE_TOP with
        // REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new
        // one.
        if (playlist != null) {
            Intent intent = new Intent(getActivity(), SongPlayerActivity.class);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".ServerId",
                    playlist.getServerId());
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".PlaylistId",
                playlist.getPlaylistId());
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".PlaylistServerId",
                playlist.getServerId());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (shuffle) {
                // The shuffle key uses the music package prefix, unlike the other extras, so the
                // reader must match this exact string.
                intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity" + ".Shuffle", true);
            }
            startActivity(intent);
        }
    }

    /**
     * Initiate download of playlist
     */
    private void downloadPlaylist(ZumoPlaylist playlist) {
        // The size passed to checkObjectDownloadable is the track count times 5242880; for
        // example, 10 tracks give 52428800. The download starts only if that check passes.
        if ((playlist != null)
            && checkObjectDownloadable(playlist.getName(), playlist.getTrackCount() * 5242880L)) {
            if (mPlayListAdapter != null) {
                mPlayListAdapter.downloadSelected(playlist);
            }
        }
    }

    /**
     * Delete a download of a playlist
     */
    private void deleteDownload(ZumoPlaylist playlist) {
        if (playlist != null) {
            if (mPlayListAdapter != null) {
                // deleteDownloadForItems takes a list, so the single playlist is wrapped in a
                // one-element list.
                List<ZumoPlaylist> items = new ArrayList<ZumoPlaylist>();
                items.add(playlist);
                if (mPlayListAdapter != null) {
                    mPlayListAdapter.deleteDownloadForItems(items);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.id is used as the adapter index for the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoPlaylist playlist = mPlayListAdapter.getItem((int)info.id);
        if (playlist != null) {
            MenuInflater menuI = getActivity().getMenuInflater();
            try {
                DownloadState downloadState = DownloadState.fromInt(
                    getZumoService().getDownloadStateForMusicPlaylist(playlist, false));
                // The download entry is offered unless every track is already downloaded. If the
                // service call throws, the warning is logged and only the download entry is left
                // out, while play and more are still added.
                if (downloadState != DownloadState.ALL) {
                    menuI.inflate(R.menu.list_item_download_menu, menu);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error checking database for downloaded status", e);
            }
            menuI.inflate(R.menu.list_item_play_menu, menu);
            menuI.inflate(R.menu.list_item_more_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // When the fragment is not active, false leaves the selection to other handlers.
        if (!isActive()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ZumoPlaylist playlist = mPlayListAdapter.getItem((int) info.id);
        // Ids that handleAction does not know fall through to the base class.
        if (!handleAction(playlist, item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean handleAction(ZumoPlaylist playlist, int menuItemId) {
        // The four known ids count as handled even when the playlist is null, because each helper
        // ignores a null playlist.
        switch (menuItemId) {
            case R.id.listitem_download:
                downloadPlaylist(playlist);
                break;
            case R.id.listitem_play:
                playPlaylist(playlist, false);
                break;
            case R.id.listitem_shuffle_play:
                playPlaylist(playlist, true);
                break;
            case R.id.listitem_delete_download:
                deleteDownload(playlist);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onInitMusicAdapter() {
        mPlayListAdapter = new PlayListAdapter(this);
        setListAdapter(mPlayListAdapter);
        // Clicks are routed to onItemClickImpl, so the multi-select check applies to every tap.
        // Registering the list view makes long presses call onCreateContextMenu.
        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClickImpl(parent, view, position, id);
            }
        });
        registerForContextMenu(getListView());
    }

    @Override
    protected void doRefresh() {
        // The first refresh builds the adapter, and later refreshes reload the existing one.
        if (mPlayListAdapter == null) {
            initAdapter();
        } else {
            mPlayListAdapter.refresh();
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

    @Override
    protected ViewGroup getContentView() {
        return mContentView;
    }

    @Override
    protected void setMusicAdapter(PlayListAdapter adapter) {
        // Lets the base class install or replace the adapter that every handler here uses.
        mPlayListAdapter = adapter;
    }
}
