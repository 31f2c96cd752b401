/*
 * Shows one album's songs beneath a header holding the artist, the song count, the artwork and a
 * view-artist button. onCreate reads the artist, album and song parcel from the intent and sets
 * the title. The onZumoCreate hook then calls layoutSubviews, which keeps one header view holder
 * per orientation. The first time an orientation is seen, layoutSubviews builds a holder and adds
 * an AlbumSongListFragment carrying mObserver. That observer rewrites the count whenever the
 * fragment's adapter changes. Rotations relayout at once while resumed, and otherwise mNeedLayout
 * defers the relayout to onResume.
 */
package com.elrador.droid.activities.music;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.R;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.MultiSelectCapable;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.AlbumSongListViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Lint's sparse-array hint is suppressed because holders sit in a HashMap keyed by the orientation
 * integer.
 */
@SuppressLint("UseSparseArrays")
public class AlbumSongListActivity extends NowPlayingMusicListActivity implements MultiSelectCapable {

    private static final String TAG = AlbumSongListActivity.class.getSimpleName();

    private String mArtistName;
    private String mAlbumName;
    /**
     * Holds the song parcel the caller put under the song class's canonical name; it serves only
     * as the artwork source for the header image.
     */
    private ZumoSong mAlbumArtwork;
    /* The number of songs */
    private int mSongCount;
    /* View holders for the portrait and landscape views */
    private final Map<Integer, AlbumSongListViewHolder> mViewHolders = new HashMap<Integer, AlbumSongListViewHolder>();
    /* The view holder for the current orientation */
    private AlbumSongListViewHolder mCurrentViewHolder;
    /* Save the resumed state for orientation changes */
    private boolean mResumed = false;
    /* Need to do layout change upon resume */
    private boolean mNeedLayout = false;
    /* Song list fragment */
    private AlbumSongListFragment mFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Get the album and artist from the parent activity
        Intent intent = getIntent();
        if (intent != null) {
            mArtistName = intent.getStringExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName");
            mAlbumName = intent.getStringExtra("com.elrador.droid.activities.SongPlayerActivity.AlbumName");
            mAlbumArtwork = intent.getParcelableExtra(ZumoSong.class.getCanonicalName());
        }

        // Set up the action bar
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(SongTextHelper.getAlbumText(this, mAlbumName));
    }

    private void layoutSubviews() {
        // Cancel any pending requests in the previous view if the view exists
        if (mCurrentViewHolder != null) {
            // Cancelling the old image's pending thumbnail stops a late result from landing in a
            // holder that is no longer shown.
            ThumbnailManagerFactory.getInstance().getThumbManager(false).cancelRequest(mCurrentViewHolder.getImage());
        }

        // Get the viewholder and save it along with the orientation
        mCurrentViewHolder = mViewHolders.get(getResources().getConfiguration().orientation);
        if (mCurrentViewHolder == null) {
            // Orientation not yet found - create a new artist info section for the current orientation
            mCurrentViewHolder = new AlbumSongListViewHolder(this);

            // View artist button callback when clicked
            mCurrentViewHolder.getViewArtistButton().setOnClickListener(mViewArtistClickListener);

            mCurrentViewHolder.getArtistText().setText(SongTextHelper.getArtistText(this, mArtistName));
            // The count is 0 until mObserver first runs. The count is passed both as the plural
            // quantity and as the format argument, so 1 selects the singular form.
            final String numSongs = getResources().getQuantityString(R.plurals.number_of_songs, mSongCount, mSongCount);
            mCurrentViewHolder.getCountText().setText(numSongs);

            // Pass the intent extras on to the song list fragment.
            final Intent intent = getIntent();
            Bundle bundle = null;
            if (intent != null) {
                // The extras are cloned, so the edits below leave the activity's own intent
                // unchanged.
                bundle = (Bundle) intent.getExtras().clone();
            }
            // Clear the artist name and use the first group.
            bundle.putString("com.elrador.droid.activities.SongPlayerActivity.ArtistName", null);
            bundle.putInt("group_id", 0);
            // The observer goes in through the constructor, so the header count follows the
            // fragment's adapter.
            mFragment = new AlbumSongListFragment(mObserver);
            mFragment.setArguments(bundle);
            // A fragment is added only when a new holder is built, which means once for each
            // orientation first seen.
            getFragmentManager().beginTransaction().add(R.id.fragment_song_wrapper, mFragment).commit();

            // Caching by orientation means that rotating back reuses this holder and adds no
            // second fragment for that orientation.
            mViewHolders.put(getResources().getConfiguration().orientation, mCurrentViewHolder);
        }
        // Artwork is used only when the parcel has a non-empty album name; otherwise null is
        // passed and album_highlight is shown.
        ZumoSong artwork = (mAlbumArtwork != null && mAlbumArtwork.getAlbum() != null && !mAlbumArtwork.getAlbum().isEmpty()) ? mAlbumArtwork : null;
        ThumbnailManagerFactory.getInstance().loadPreview(mCurrentViewHolder.getImage(), artwork, R.drawable.album_highlight, R.drawable.album_highlight, this);
        setContentView(mCurrentViewHolder.getView());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape and portrait trigger a relayout; other orientation values leave the
        // current view as it is.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // While paused, the relayout is postponed by setting mNeedLayout, which onResume
            // checks.
            if (!mResumed) {
                mNeedLayout = true;
            } else {
                layoutSubviews();
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the mNeedLayout check so that layoutSubviews and later rotations see the
        // activity as resumed.
        mResumed = true;
        if (mNeedLayout) {
            layoutSubviews();
            mNeedLayout = false;
        }
    }

    @Override
    public void onDestroy() {
        getFragmentManager().beginTransaction().remove(mFragment);
        mFragment = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onZumoCreate() {
        // The first layout runs from this hook rather than from onCreate, so the header and
        // fragment are built here.
        layoutSubviews();
    }

    @Override
    public boolean isMultiSelectAllowed() {
        return false;
    }

    @Override
    public void enterMultiSelectMode() {
        // The header is hidden on every cached holder, not only the current one, so a rotation
        // during selection still shows it hidden.
        Iterator<Entry<Integer, AlbumSongListViewHolder>> iterator = mViewHolders.entrySet().iterator();
        while (iterator.hasNext()) {
            AlbumSongListViewHolder viewHolder = iterator.next().getValue();
            if (viewHolder != null) {
                viewHolder.hideInfoHeader();
            }
        }
    }

    @Override
    public void exitMultiSelectMode() {
        Iterator<Entry<Integer, AlbumSongListViewHolder>> iterator = mViewHolders.entrySet().iterator();
        while (iterator.hasNext()) {
            AlbumSongListViewHolder viewHolder = iterator.next().getValue();
            if (viewHolder != null) {
                viewHolder.showInfoHeader();
            }
        }
    }

    @Override
    protected CategoryInfo.Category getCategory() {
        return CategoryInfo.Category.MUSIC;
    }

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The count is read from the fragment's list adapter each time the adapter reports a
            // change.
            mSongCount = mFragment.getListAdapter().getCount();
            Log.v(TAG, "Adapter count: " + mSongCount);
            // The holder can still be null if the adapter reports a change before the first
            // layout.
            if (mCurrentViewHolder != null) {
                final String numSongs = getResources().getQuantityString(R.plurals.number_of_songs, mSongCount, mSongCount);
                mCurrentViewHolder.getCountText().setText(numSongs);
            }
        }
    };

    private View.OnClickListener mViewArtistClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(AlbumSongListActivity.this, AlbumListActivity.class);
            // Opens the album list for this activity's artist, the same screen that
            // AlbumListActivity builds from this extra.
            intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName", mArtistName);
            startActivity(intent);
        }
    };
}
