/*
 * Shows the list of music genres, backed by a GenreListAdapter, and turns taps and context-menu
 * choices into actions on one genre. The base class's adapter setup calls onInitMusicAdapter,
 * which creates the adapter, sends item clicks to onItemClickImpl and registers the long-press
 * menu; doRefresh builds the adapter if it is missing and otherwise refreshes it. A tap opens
 * SongListActivity for that genre, unless multi-select is on or the adapter consumed the click.
 * Menu choices go through handleAction to download, delete a download, play or shuffle-play the
 * genre. mGenreListAdapter is assigned here and reset through setMusicAdapter, which the base
 * class calls with null on destroy.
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
import com.elrador.droid.adapters.music.GenreListAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.utils.SongTextHelper;

import java.util.ArrayList;
import java.util.List;

public class GenreListFragment extends MusicListBaseFragment<GenreListAdapter> implements DownloadSelectionCapable {

    private static final String TAG = ArtistListFragment.class.getSimpleName();

    private ViewGroup                       mContentView;
    private GenreListAdapter                mGenreListAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated with a null parent, so no layout params come from container; it is
        // kept in mContentView because the base class draws its error screens into it through
        // getContentView.
        mContentView = (ViewGroup) inflater.inflate(R.layout.list_content, null);

        // The list-state views are set up on the new content view before it is returned.
        initListStateViews(mContentView);

        return mContentView;
    }

    /**
     * While mMultiSelect is non-null, a tap only updates the selection. Otherwise the adapter
     * handles the tap first, and the genre is opened only when the adapter returns false.
     */
    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id)
    {
        if (mMultiSelect != null)
        {
            mMultiSelect.selectionUpdated();
        } else
        {
            boolean result = mGenreListAdapter.onItemClick(view, position, id);
            if (!result) {
                // The item is looked up by the row id cast to int, not by position; a null result
                // is ignored by openGenre.
                openGenre(mGenreListAdapter.getItem( (int) id));
            }
        }
    }

    /**
     * Opens song list showing songs for that genre
     * @param genre
     */
    private void openGenre(ZumoSong genre) {
        if (genre != null){

            Intent myIntent = new Intent();
            myIntent.setClass(getActivity(), SongListActivity.class);
            // The genre name is passed as it is, so it may be null here, whereas playGenre
            // replaces a null name with an empty string.
            myIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.Genre", genre.getGenre());
            startActivity(myIntent);
        }
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return true;
    }

    @Override
    protected PagingAdapter<?> getPagingAdapter() {
        return mGenreListAdapter;
    }

    /**
     * Plays genre by launching the player
     * @param genre
     * @param shuffle
     */
    private void playGenre(ZumoSong genre, boolean shuffle) {
        // genre is dereferenced without a check, so callers must pass a non-null item; a null name
        // becomes "" so the extra is always a String.
        String sGenre = genre.getGenre();
        if (sGenre == null)
            sGenre = "";
        Intent intent = new Intent(getActivity(), SongPlayerActivity.class);
        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.Genre", sGenre);
        // REORDER_TO_FRONT brings an existing player activity forward instead of stacking a new
        // one, and SINGLE_TOP delivers the intent to onNewIntent when the player is already on
        // top.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The shuffle extra is added only on request, so its absence means normal order.
        if (shuffle)
            intent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
        startActivity(intent);
    }

    private void downloadGenre(ZumoSong genre)
    {

        // Nothing happens for a null genre or a genre with no name, the same guard the context
        // menu uses before offering any option.
        if (genre == null || genre.getGenre() == null)
            return;

        String desc = SongTextHelper.getGenreText(getActivity(), genre);

        // requires 150 MB of free space
        boolean gotSpace = checkObjectDownloadable(desc, 157286400L);
        if (!gotSpace)
            return;

        // The adapter is null after onDestroy has cleared it through setMusicAdapter.
        if (mGenreListAdapter != null)
        {
            mGenreListAdapter.downloadSelected(genre);
        }
    }

    private void deleteDownload(ZumoSong genre)
    {
        if (genre != null)
        {
            // The single genre is wrapped in a one-element list because the adapter's delete call
            // takes a list of items.
            List<ZumoSong> list = new ArrayList<ZumoSong> ();
            list.add(genre);

            if (mGenreListAdapter != null)
                mGenreListAdapter.deleteDownloadForItems(list);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // determine which item was highlighted
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // As with taps, the genre is found by the row id cast to int.
        ZumoSong genre = mGenreListAdapter.getItem((int) info.id);

        // With no genre or no genre name, no menu items are added at all.
        if (genre == null || genre.getGenre() == null)
        {
            return;
        }

        MenuInflater mi = getActivity().getMenuInflater();

        // add the download option, unless all items are downloaded
        try
        {
            // Download is offered only when the view filter isn't local, the service is bound and
            // the stored download state for this genre (artist and album passed as null) isn't
            // DownloadState.ALL. If the lookup throws, the exception is logged, download is left
            // out, and play and more are still added.
            if (!ViewFilter.isLocalViewFilter(getViewFilter())&&getZumoService()!=null
                    && DownloadState.ALL.ordinal() !=getZumoService().getDownloadStateForMusicArtistAlbum(null, null, genre.getGenre(), false))
            {
                mi.inflate(R.menu.list_item_download_menu, menu);
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Error checking database for downloaded status", e);
        }

        // Play and more items are added for every genre that got past the null check.
        mi.inflate(R.menu.list_item_play_menu, menu);
        mi.inflate(R.menu.list_item_more_menu, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // ignore the selection when this fragment is not active
        if (!isActive())
            return false;

        // determine which item was highlighted
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The same id lookup as in onCreateContextMenu, so the item matches the row the menu was
        // opened for.
        ZumoSong genre = mGenreListAdapter.getItem((int) info.id);

        // Menu ids that handleAction doesn't know, such as those from the more menu, go to the
        // parent class.
        if (!handleAction(genre, item.getItemId()))
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * Returns true for each of the four known ids even when the action itself returns early, so
     * the parent never sees those ids.
     */
    private boolean handleAction(ZumoSong genre, int action)
    {
        switch (action)
        {
            case R.id.listitem_download:
                downloadGenre(genre);
                return true;
            case R.id.listitem_delete_download:
                deleteDownload(genre);
                return true;
            case R.id.listitem_play:
                playGenre(genre, false);
                return true;
            case R.id.listitem_shuffle_play:
                playGenre(genre, true);
                return true;
        }

        return false;
    }

    @Override
    protected void onInitMusicAdapter() {

        // let's create the adapter
        mGenreListAdapter = new GenreListAdapter(this);
        // The base class reads its adapter back through getListAdapter, so this call must happen
        // before doInitAdapter tries to register the data observer.
        setListAdapter(mGenreListAdapter);

        getListView().setFocusable(true);
        getListView().setFastScrollEnabled(true);

        // The listener only forwards to onItemClickImpl, so the multi-select and adapter checks
        // apply to every tap.
        getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        onItemClickImpl(parent, view, position, id);
                    }
                });
        // Without this registration, a long press would never reach onCreateContextMenu.
        registerForContextMenu(getListView());

    }

    @Override
    protected void doRefresh() {
        // A null adapter means it was never built or was cleared on destroy, so a full init is
        // needed rather than a refresh.
        if (mGenreListAdapter == null) {
            initAdapter();
        } else {
            mGenreListAdapter.refresh();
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
    protected void setMusicAdapter(GenreListAdapter adapter) {
        // Called with null from the base class's onDestroy, after which the null checks in
        // download and delete skip the adapter.
        mGenreListAdapter = adapter;
    }
}
