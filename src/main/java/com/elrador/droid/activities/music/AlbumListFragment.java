/*
 * Lists one artist's albums, or all albums when no artist name is supplied, and turns clicks and
 * context-menu choices into album screens, playback, downloads or download removal. onCreateView
 * reads the artist name from the arguments, and onInitMusicAdapter builds the AlbumListAdapter
 * with whatever that field holds at that moment, so the arguments must be read first. Plain clicks
 * go through onItemClickImpl, and long presses go through onCreateContextMenu. Both context-menu
 * actions and clicks look up the album by the row id through the adapter. The adapter field is
 * shared with the base class through getPagingAdapter and setMusicAdapter, so both sides see the
 * same instance.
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
import com.elrador.droid.adapters.music.AlbumListAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.utils.SongTextHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AlbumListFragment extends MusicListBaseFragment<AlbumListAdapter> implements DownloadSelectionCapable {

	private static final String TAG = AlbumListFragment.class.getSimpleName();

	private AlbumListAdapter mAlbumListAdapter;
	private String mArtistName;
	private ViewGroup mContentView;

	// **************************
	// ** Lifecycle **
	// **************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Inflate the view, initialize the base and parse the fragment arguments */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mContentView = (ViewGroup) inflater.inflate(R.layout.fragment_model_list, null);
		initListStateViews(mContentView);

		// Get artist name from the fragment arguments
		Bundle extras = getArguments();
		if (extras != null) {
			mArtistName = extras.getString("com.elrador.droid.activities.SongPlayerActivity.ArtistName");
		}

		return mContentView;
	}

	// **************************
	// ** Click handler **
	// **************************

	protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
		// A non-null mMultiSelect means selection mode is active, so a tap only toggles the row
		// and opens nothing.
		if (mMultiSelect != null) {
			// In multi-selection mode, check or uncheck the selected item
			mMultiSelect.selectionUpdated();
		} else {
			// Proxy the call to the adapter since it might handle clicks for
			// multiple view types
			boolean handled = mAlbumListAdapter.onItemClick(view, position, id);
			// The adapter returns false for rows it does not treat specially; only then is the
			// album opened.
			if (!handled) {
				// Open album song list activity on a normal click
				openAlbum(mAlbumListAdapter.getItem((int) id));
			}
		}
	}

	private void openAlbum(ZumoSong item) {
		if (item != null) {
			// Start a new activity to view the current album's songs
			Intent albumSongListIntent = new Intent();
			albumSongListIntent.setClass(getActivity(), AlbumSongListActivity.class);
			// The album artist is preferred. StringUtils.isEmpty is true for both null and "", so
			// an album artist of "" with an artist of "X" sends "X".
			albumSongListIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", (!StringUtils.isEmpty(item.getAlbumArtist()) ? item.getAlbumArtist() : item.getArtist()));
			albumSongListIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", item.getAlbum());
			albumSongListIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", item.getFileId());
			albumSongListIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", item.getServerId());
			// The whole song is parcelled under the class's canonical name; AlbumSongListActivity
			// reads it back with the same key and uses it as the album artwork source.
			albumSongListIntent.putExtra(ZumoSong.class.getCanonicalName(), item);
			startActivityForResult(albumSongListIntent, 0);
		}
	}

	// **************************
	// ** Multi-select support **
	// **************************

	@Override
	public boolean isMultiSelectAllowed() {
		return true;
	}

	@Override
	protected PagingAdapter<?> getPagingAdapter() {
		return mAlbumListAdapter;
	}

	// **************************
	// ** List Action handlers **
	// **************************

	/** Start playing selected album */
	private void playAlbum(ZumoSong item, boolean shuffle) {
		// Null album or artist names are replaced by "", so the player never receives a null extra
		// for either.
		String albumName = item.getAlbum();
		String artistName = item.getArtist();
		if (albumName == null) {
			albumName = "";
		}
		if (artistName == null) {
			artistName = "";
		}

		Intent playbackIntent = new Intent(getActivity(), SongPlayerActivity.class);
		playbackIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", artistName);
		playbackIntent.putExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName", albumName);
		playbackIntent.putExtra(ViewFilter.class.getSimpleName(), getViewFilter());
		// SINGLE_TOP reuses the player if it is already on top, and REORDER_TO_FRONT brings an
		// existing player forward instead of stacking a second one.
		playbackIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (shuffle) {
			playbackIntent.putExtra("com.elrador.droid.activities.music.SongPlayerActivity.Shuffle", true);
		}
		startActivity(playbackIntent);
	}

	private void downloadAlbum(ZumoSong item) {
		if (item != null && item.getAlbum() != null) {
			// The download goes ahead only if checkObjectDownloadable, given the album label and
			// this fixed size value, returns true.
			if (checkObjectDownloadable(SongTextHelper.getAlbumText(getActivity(), item), 68157440L)) {
				if (mAlbumListAdapter != null) {
					mAlbumListAdapter.downloadSelected(item);
				}
			}
		}
	}

	private void deleteDownload(ZumoSong item) {
		if (item != null && mAlbumListAdapter != null) {
			// The adapter deletes downloads by list, so the single album is wrapped in a
			// one-element list.
			List<ZumoSong> items = new ArrayList<ZumoSong>();
			items.add(item);
			if (mAlbumListAdapter != null) {
				mAlbumListAdapter.deleteDownloadForItems(items);
			}
		}
	}

	// **************************
	// ** Menu/List Action handlers **
	// **************************

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu info carries the long-pressed row's id, which is resolved through the adapter
		// just as a click is.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ZumoSong item = mAlbumListAdapter.getItem((int) info.id);
		if (item != null) {
			MenuInflater inflate = getActivity().getMenuInflater();
			// inflate download menu if album not fully downloaded
			try {
				// Local view filters skip the download entry entirely. Otherwise the download menu
				// appears only when the service reports a state other than ALL for this artist and
				// album.
				if (!ViewFilter.isLocalViewFilter(getViewFilter())) {
					if (getZumoService() != null && DownloadState.ALL.ordinal() != getZumoService().getDownloadStateForMusicArtistAlbum(item.getArtist(), item.getAlbum(), null, false)) {
						inflate.inflate(R.menu.download_playback, menu);
					}
				}
			} catch (Exception e) {
				// A failed lookup only drops the download menu; the play and common menus below
				// are still added.
				Log.w(TAG, "Error checking database for downloaded status", e);
			}
			inflate.inflate(R.menu.songlist_menu, menu);
			inflate.inflate(R.menu.common_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context-item selections are offered to each fragment in turn, so an inactive fragment
		// returns false and leaves the choice to the one that built the menu.
		if (!isActive()) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ZumoSong playItem = mAlbumListAdapter.getItem((int) info.id);
		// Ids that handleAction does not know fall through to the base class.
		return handleAction(playItem, item.getItemId()) ? true : super.onContextItemSelected(item);
	}

	/**
	 * Returns true for exactly the download, play, shuffle and delete-download ids. Play and
	 * shuffle differ only in the shuffle flag.
	 */
	private boolean handleAction(ZumoSong playItem, int action) {
		switch (action) {
		case R.id.download:
			downloadAlbum(playItem);
			return true;
		case R.id.listMenuPlay:
			playAlbum(playItem, false);
			return true;
		case R.id.listMenuShuffle:
			playAlbum(playItem, true);
			return true;
		case R.id.deleteDownload:
			deleteDownload(playItem);
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onInitMusicAdapter() {
		mAlbumListAdapter = new AlbumListAdapter(this, mArtistName);
		setListAdapter(mAlbumListAdapter);
		getListView().setFocusable(true);
		getListView().setFastScrollEnabled(true);
		// Clicks are routed into onItemClickImpl so the multi-select check runs before any adapter
		// handling.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClickImpl(parent, view, position, id);
			}
		});
		// Registering the list is what makes a long press reach onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	protected void doRefresh() {
		// Without an adapter, the first refresh builds it through the base initAdapter; later
		// refreshes reload the existing one.
		if (mAlbumListAdapter == null) {
			initAdapter();
		} else {
			mAlbumListAdapter.refresh();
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

	/**
	 * Lets the base class replace the adapter, keeping the click, menu and paging code pointed at
	 * the same instance.
	 */
	@Override
	protected void setMusicAdapter(AlbumListAdapter adapter) {
		mAlbumListAdapter = adapter;
	}

}
