package com.elrador.droid.activities.music;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.elrador.droid.R;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.ViewPagerTabs;
import com.elrador.droid.widgets.MotoViewPager;

/**
 * Shows the albums of one artist, taken from the launching intent, as tabs over a swipeable pager.
 */
public class AlbumListActivity extends NowPlayingMusicListActivity implements Refreshable {

	private AlbumTabsManager mAlbumTabsManager;
	private String mArtistName;
	private ViewPagerTabs mTabs;
	private MotoViewPager mViewPager;
	// To keep track if the configuration has changed
	private int mOrientation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout holding the tabs and the view pager.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_album_list, null);

		// Get artist name from parent activity
		Intent intent = getIntent();
		if (intent != null) {
			// Stays null when the extra is absent; it is then passed unchanged to the title helper
			// and the tabs manager.
			mArtistName = intent.getStringExtra("com.elrador.droid.activities.SongPlayerActivity.ArtistName");
		}

		// ActionBar setup
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(SongTextHelper.getArtistText(this, mArtistName));

		// Set up ViewPager and tabs.
		mTabs = (ViewPagerTabs) view.findViewById(R.id.tabs_album_view);
		mViewPager = (MotoViewPager) view.findViewById(R.id.viewpager);
		// The pager needs its adapter before the tabs are bound to it, so these three steps keep
		// this order.
		mAlbumTabsManager = new AlbumTabsManager(this, mViewPager, mArtistName, mTabs);
		mViewPager.setAdapter(mAlbumTabsManager);
		mTabs.setViewPager(mViewPager);

		// Set as content only after the tabs and pager are wired.
		setContentView(view);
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

	/** 
	 * Refresh the album lists whenever the orientation changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// mOrientation starts at -1, which matches no orientation value, so the first
		// configuration change always refreshes the albums.
		if (newConfig.orientation != mOrientation) {
			if (mAlbumTabsManager != null) {
				mAlbumTabsManager.refreshAlbums();
			}
		}
		mOrientation = newConfig.orientation;
	}

	@Override
	public void refresh() {
		mAlbumTabsManager.refreshAlbums();
	}

	@Override
	public RefreshType refreshType() {
		return null;
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// While an action mode is shown, the tabs are hidden and swiping is off so the selection
		// stays on one page. Finishing the mode shows the tabs and turns paging back on.
		super.onActionModeStarted(mode);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mTabs.setVisibility(View.GONE);
		mViewPager.setPagingEnabled(false);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mTabs.setVisibility(View.VISIBLE);
		mViewPager.setPagingEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are forwarded to the tabs manager, which onCreate always creates first.
		mAlbumTabsManager.onActivityResumed();
	}

	@Override
	public void onPause() {
		super.onPause();
		mAlbumTabsManager.onActivityPaused();
	}

	@Override
	protected CategoryInfo.Category getCategory() {
		return CategoryInfo.Category.MUSIC;
	}
}
