/*
 * Shows the songs that match one browse criterion (artist, album, genre or playlist), read from
 * the fragment arguments. When a playlist id is given, the playlist is loaded on a background task
 * before the SongListAdapter is built. A "play all" header row starts shuffle playback and is
 * shown only when there are more than one song. Taps, context-menu choices and the download
 * interface start SongPlayerActivity or download work through the service. Title, menus and
 * download support all depend on which criteria are set and whether mPlaylist loaded.
 */
package com.elrador.droid.activities.music;

import android.content.Intent;
import android.os.AsyncTask;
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
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.constants.DownloadState;
import com.elrador.droid.R;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.music.SongListAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Downloadable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.utils.SongTextHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Song list fragment view class.
 * <p>
 * Hosted by SongListActivity.
 * </p>
 *
 */
public class SongListFragment extends MusicListBaseFragment<SongListAdapter>
    implements DownloadSelectionCapable, Downloadable {

    /**
     * Adapters
     */
    private SongListAdapter mSongListAdapter;

    /**
     * Variables
     */
    private String mArtistName;
    private String mAlbumName;
    /**
     * Stays 0 when the argument is missing, because Bundle.getLong defaults to 0, and then no
     * playlist is loaded.
     */
    private long mPlaylistId;
    private String mGenreName;
    private String mServerId;
    /**
     * Set only by the background load in onInitMusicAdapter; it stays null if the id is 0 or the
     * lookup fails.
     */
    private ZumoPlaylist mPlaylist;

    /**
     * Views
     */
    private ViewGroup mContentView;
    /**
     * Header row for shuffle-play-all; it is added and removed as multi-select mode and the song
     * count change.
     */
    private View mShuffleButton;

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
        /**
         * Read the browse criteria from the arguments
         */
        Bundle args = getArguments();
        // Missing string arguments stay null; createWindowTitle and onCreateOptionsMenu tell
        // browse modes apart by null checks.
        if (args != null) {
            mArtistName = args.getString("com.elrador.droid.activities.SongPlayerActivity" + ".ArtistName");
            mAlbumName = args.getString("com.elrador.droid.activities.SongPlayerActivity" + ".AlbumName");
            mPlaylistId = args.getLong("com.elrador.droid.activities.SongPlayerActivity" + ".PlaylistId");
            mGenreName = args.getString("com.elrador.droid.activities.SongPlayerActivity" + ".Genre");
            mServerId = args.getString("com.elrador.droid.activities.SongPlayerActivity" + ".ServerId");
        }

        /**
         * Create the content view of the fragment which is attached to the encapsulating activity
         */
        mContentView = (ViewGroup) inflater.inflate(R.layout.list_content, null);
        initListStateViews(mContentView);
        // Inflated without a parent; it becomes a list header in onInitMusicAdapterPriv.
        mShuffleButton = inflater.inflate(R.layout.list_item_play_all, null);
        return mContentView;
    }

    @Override
    protected void onInitMusicAdapter() {
        // The service lookup runs in doInBackground, off the main thread. The adapter is then
        // built in onPostExecute on the UI thread.
        if (mPlaylistId > 0) {
            new AsyncTask<Void, Void, ZumoPlaylist>() {
                @Override
                protected ZumoPlaylist doInBackground(Void... params) {
                    ZumoPlaylist playlist;
                    try {
                        playlist = getZumoService().getPlaylistWithTracksById(
                                mServerId,
                                mPlaylistId,
                                getViewFilter());
                    } catch (RemoteException e) {
                        Log.w("SongListActivity",
                                "Failed to find playlist by server " + mServerId + ", id " + mPlaylistId, e);
                        // On a RemoteException the adapter is still built, with a null playlist,
                        // so the title and menus fall back to the other criteria.
                        playlist = null;
                    }
                    return playlist;
                }

                @Override
                protected void onPostExecute(ZumoPlaylist result) {
                    // The fragment is gone, so the result is dropped and no adapter is built.
                    if (getActivity() == null) {
                        return;
                    }
                    mPlaylist = result;
                    // In this path the data observer is registered after the adapter exists.
                    onInitMusicAdapterPriv();
                    safeRegisterDataObserver();
                }
            }.execute();
        } else {
            onInitMusicAdapterPriv();
        }
    }

    protected void onInitMusicAdapterPriv() {
        // The title is computed before the adapter, from the criteria and the playlist if one was
        // loaded.
        setHeaderTitle(createWindowTitle());
        mSongListAdapter = new SongListAdapter(this,
            mArtistName,
            mAlbumName,
            mGenreName, mPlaylist);
        setListAdapter(mSongListAdapter);
        getListView().addHeaderView(mShuffleButton, null, true);
        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mMultiSelect != null) {
                    // In multi-select mode the header row is unchecked again, so it never counts
                    // as a selected song.
                    if (view.getId() == mShuffleButton.getId()) {
                        getListView().setItemChecked(position, false);
                    }
                    mMultiSelect.selectionUpdated();
                } else {
                    // Header rows report id -1 through ListView's header wrapper, so a negative id
                    // marks the shuffle row.
                    if (id < 0) {
                        if (view.getId() == mShuffleButton.getId()) {
                            shuffleAll();
                        }
                    } else {
                        boolean handled = mSongListAdapter.onItemClick(view, position, id);
                        if (!handled) {
                            // id, not position, is used as the adapter index, because position
                            // also counts the header row.
                            ZumoSong zumoSong = mSongListAdapter.getItem((int) id);
                            onItemClickImpl(id, zumoSong);
                        }
                    }
                }
            }
        });
        registerForContextMenu(getListView());
        // Rebuilds the options menu, because onCreateOptionsMenu removes items based on mPlaylist,
        // which may have just loaded.
        getActivity().invalidateOptionsMenu();
    }

    private void onItemClickImpl(long id, ZumoSong zumoSong) {
        String fileName = SongTextHelper.getTitleText(getActivity(), zumoSong);
        // Playback starts only if the availability check passes. The id is passed on as the song
        // offset.
        if (checkFileAvailability(zumoSong, fileName)) {
            openSong(zumoSong, (int) id);
        }
    }

    /**
     * Build the title under title bar
     */
    private String createWindowTitle() {
        String tmpArtistName;
        String tmpAlbumName;

        // A loaded playlist's name always wins. Otherwise, for example, artist "A" with no album
        // gives "A", artist "A" with album "B" gives "A - B", and no artist or album with genre
        // "Rock" gives "Rock".
        if (mPlaylist != null) {
            tmpAlbumName = mPlaylist.getName();
        } else {
            if (StringUtils.isEmpty(mAlbumName)) {
                /**
                 * AlbumName is empty, fall back to a default label
                 */
                tmpAlbumName = getResources().getString(R.string.unknown_album);
            } else {
                tmpAlbumName = mAlbumName;
            }
            if (StringUtils.isEmpty(mArtistName)) {
                tmpArtistName = getResources().getString(R.string.unknown_artist);
            } else {
                tmpArtistName = mArtistName;
            }
            // These checks use null while the fallbacks above use isEmpty. An empty artist with
            // album "B" therefore gives the unknown-artist label plus " - B", and no criteria at
            // all give the music_songs label.
            if (mArtistName == null) {
                if (mAlbumName == null) {
                    if (mGenreName == null) {
                        tmpAlbumName = getResources().getString(R.string.music_songs);
                    } else {
                        tmpAlbumName = mGenreName;
                    }
                }
            } else {
                if (mAlbumName == null) {
                    tmpAlbumName = tmpArtistName;
                } else {
                    tmpAlbumName =  tmpArtistName + " - " + tmpAlbumName;
                }
            }
        }
        return tmpAlbumName;
    }

    /**
     * Check the file is available for playback
     * @param file
     * @param filename
     * @return true if the file can be played
     */
    @Override
    protected boolean checkFileAvailability(ZumoFileBase file, String filename) {
        // Only a DRM-protected ZumoSong is refused here, after the alert is shown. Other files and
        // unprotected songs go through the base check.
        boolean available = false;
        ZumoSong song = null;
        
        if (file instanceof ZumoSong) {
            song = (ZumoSong) file;
        }
        
        /*
         * Check DRM rights
         */
        if ((song != null) && song.isDrmProtected()) {
            /*
             * Show DRM alert dialog and don't allow the user to continue
             */
            DialogManager.setTitle(getActivity(), R.string.drm_song_title);
            DialogManager.setMessage(getActivity(), R.string.drm_song_message,
                SongTextHelper.getTitleText(getActivity(), song));
            DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
        } else {
            available = super.checkFileAvailability(file, filename);
        }
        return available;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Item 3 is removed whenever any browse criterion or a loaded playlist is set.
        if ((mArtistName != null) || (mGenreName != null)
            || (mAlbumName != null) || (mPlaylist != null)) {
            /*
             * Only show the source option when browsing all songs.
             */
            menu.removeItem(3);
        }
        
        // The scan option is removed only when a playlist has loaded.
        if (mPlaylist != null) {
            try {
                menu.removeItem(R.id.menu_option_scan);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoSong song = mSongListAdapter.getItem((int)info.id);
        // Play entries are always offered for a real song, and the download entry only when the
        // adapter reports the song as downloadable.
        if (song != null) {
            MenuInflater menuI = getActivity().getMenuInflater();
            menuI.inflate(R.menu.list_item_play_menu, menu);
            if (mSongListAdapter.isItemDownloadable(song)) {
                menuI.inflate(R.menu.list_item_download_menu, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!isActive()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ZumoSong selectedSong = mSongListAdapter.getItem((int) info.id);
        if (!handleAction(selectedSong, item.getItemId(), info.id)) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * position receives the row's adapter id and becomes the song offset when Play is chosen. The
     * known ids count as handled even if song is null, because each helper ignores a null song.
     */
    private boolean handleAction(ZumoSong song, int menuItemId, long position) {
        switch (menuItemId) {
            case R.id.listitem_download:
                downloadSong(song);
                break;
            case R.id.listitem_play:
                onItemClickImpl(position, song);
                break;
            case R.id.listitem_delete_download:
                deleteDownload(song);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Actually open (play) the song.
     */
    public void openSong(ZumoSong song, int songOffset) {
        // All browse criteria go into the extras with the song offset and file id.
        // PlaylistServerId is added only when a playlist has loaded.
        if (song != null) {
            Intent intent = new Intent(getActivity(), SongPlayerActivity.class);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".ArtistName", mArtistName);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".AlbumName", mAlbumName);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".PlaylistId", mPlaylistId);
            if (mPlaylist != null) {
                intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".PlaylistServerId",
                    mPlaylist.getServerId());
            }
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".Genre", mGenreName);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".SongOffset", songOffset);
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".SongFileId", song.getFileId());
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".ServerId", song.getServerId());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Shuffle play all
     */
    private void shuffleAll() {

        // Unlike openSong, no song offset or file id is sent, and ServerId comes from the fragment
        // arguments instead of a song.
        Intent intent = new Intent(getActivity(), SongPlayerActivity.class);

        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".ArtistName",mArtistName);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".AlbumName", mAlbumName);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".PlaylistId", mPlaylistId);
        if (mPlaylist != null) {
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".PlaylistServerId",
                mPlaylist.getServerId());
        }
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".Genre", mGenreName);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity" + ".ServerId", mServerId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity" + ".Shuffle",
            true);
        startActivity(intent);
    }

    @Override
    public void enterMultiSelectMode() {
        // The header is removed before the base enters multi-select mode, so it cannot take part
        // in the selection.
        getListView().removeHeaderView(mShuffleButton);
        super.enterMultiSelectMode();
    }

    @Override
    public void exitMultiSelectMode() {
        super.exitMultiSelectMode();
        // The header is re-added only after the base has left multi-select mode.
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

    /**
     * Initiate download for song
     */
    public void downloadSong(ZumoSong song) {
        if (song != null) {
            String fileName = SongTextHelper.getTitleText(getActivity(), song);
            // Each song's download check uses a fixed size value of 5242880.
            if (checkFileDownloadable(song, fileName, 5242880L)) {
                if (mSongListAdapter != null) {
                    mSongListAdapter.downloadSelected(song);
                }
            }
        }
    }

    /**
     * delete a download of a song
     */
    public void deleteDownload(ZumoSong song) {
        if (song != null) {
            if (mSongListAdapter != null) {
                // deleteDownloadForItems takes a list, so the single song is wrapped in a
                // one-element list.
                List<ZumoSong> items = new ArrayList<ZumoSong>();
                items.add(song);
                if (mSongListAdapter != null) {
                    mSongListAdapter.deleteDownloadForItems(items);
                }
            }
        }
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

    @Override
    public boolean isDownloadSupported() {
        boolean supported = true;
        // Downloading is supported only for playlist and genre views; artist, album and all-songs
        // views report false.
        if ((mPlaylist != null) || (mGenreName != null)) {
            supported = true;
        } else {
            supported = false;
        }
        return supported;
    }

    @Override
    public boolean isDownloadAvailable() {
        // With no service this returns false. A playlist counts as available unless every track is
        // downloaded, and a RemoteException also leads to false. A genre view is always available.
        if (getZumoService() != null) {
            /*
             * If a playlist is shown, check whether it is already fully downloaded
             */
            if (mPlaylist != null) {
                try {
                    DownloadState downloadState = DownloadState.fromInt(
                        getZumoService().getDownloadStateForMusicPlaylist(mPlaylist, true));
                    if (downloadState != DownloadState.ALL) {
                        return true;
                    }
                    return false;
                } catch (RemoteException e) {
                    Log.e("SongListActivity", "Unable to get download state for playlist ", e);
                }
            } else if (mGenreName != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void download() {
        // Playlist views download by playlist and genre views by genre name; in other views this
        // does nothing.
        if (mPlaylist != null) {
            try {
                getZumoService().downloadSongsByPlaylist(null, mPlaylist, null);
            } catch (RemoteException e) {
                Log.e("SongListActivity", "Unable to download playlist: " + mPlaylist.getPlaylistId(), e);
            }
        } else if (mGenreName != null) {
            try {
                getZumoService().downloadSongsGenre(null, mGenreName, null);
            } catch (RemoteException e) {
                Log.e("SongListActivity", "Unable to download genre: " + mGenreName, e);
            }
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
        // Shows the header only when the adapter has more than one song; a count of 0 or 1 removes
        // it. findViewById looks among the list's current views for the header, so an existing
        // header is not added a second time.
        if ((mContentView != null) && (mSongListAdapter != null)) {
            View shuffleView = getListView().findViewById(mShuffleButton.getId());
            if (mSongListAdapter.getCount() <= 1) {
                getListView().removeHeaderView(mShuffleButton);
            } else {
                if (shuffleView == null) {
                    getListView().addHeaderView(mShuffleButton, null, true);
                }
            }
        }
    }

    @Override
    protected void setMusicAdapter(SongListAdapter adapter) {
        // Lets the base class install the adapter that the click, menu and download handlers here
        // use.
        mSongListAdapter = adapter;
    }
}
