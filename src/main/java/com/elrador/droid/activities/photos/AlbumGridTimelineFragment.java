/*
 * Shows photo albums grouped into timeline sections: a ListView whose TimelineSectionAdapter
 * supplies nested GridViews, while the separate MC2GridView stays hidden. doRefresh builds a new
 * adapter, attaches the shared data observer and registers each nested grid for context menus;
 * onZumoStart refreshes only when the list has no adapter yet. Each data change runs
 * checkForContent, which, while the list is empty, requests a sync and schedules itself again on a
 * 500 ms timer until the retry limit is reached, then shows the error screen. Album taps and the
 * open context item both go through onItemClickImpl; the other context items start a slide show, a
 * download or a delete. onResume and onPause pair the observer registration and the timer's
 * lifetime.
 */
package com.elrador.droid.activities.photos;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.DownloadState;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.adapters.TimelineSectionAdapter;
import com.elrador.droid.adapters.photos.AlbumGridAdapter;
import com.elrador.droid.adapters.photos.PhotoGridAdapterBase;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.utils.ContentErrors;
import com.elrador.droid.views.DownloadListView;
import com.elrador.droid.views.MC2GridView;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class AlbumGridTimelineFragment extends PhotoFragmentBase implements DownloadSelectionCapable{

	private final static String TAG = AlbumGridTimelineFragment.class.getSimpleName();
	
	/**
	 * Starts as a ContentTimer, is given a plain Timer in onResume if none exists, and is
	 * cancelled and nulled in onPause.
	 */
	Timer mCheckContentTimer = new ContentTimer();
	private LinearLayout mLoadingScreen;
	private  ViewGroup mContentView;
	private ListView mListView;
	private List<GridView> mGridviewList;
	private MC2GridView mGridview;
	/**
	 * Runs on every data change: shows the dedicated error screen, or hides the loading screen
	 * and then rechecks whether the list has content.
	 */
	DataSetObserver mDataObserver = new DataSetObserver(){
		public void onChanged() {
			// Error codes are looked up fresh on every change, so a server that recovers falls
			// through to the normal content check on the next change.
			int errorCode = ContentErrors.getContentErrorCode(mServerId, FileCategory.Photo, null, false);
			// These error codes get their own error screen
			if (errorCode == -20 || errorCode == -21){
				mContentView.findViewById(R.id.loading_screen_layout).setVisibility(View.GONE);
				ContentErrors.displayErrorScreen(mContentView, FileCategory.Photo, mServerId, mOrientation, null, false, errorCode);
				return;
			}
			else {
				View loadingScreen = mContentView.findViewById(R.id.loading_screen);
				if (loadingScreen != null){
					loadingScreen.setVisibility(ViewGroup.GONE);
				}
			}
		    checkForContent();
		}
	};
	
	/**
	 * Counts consecutive checkForContent calls that find an empty list; content resets it. Once it reaches retryTotal, an empty list shows the error
	 * screen instead of scheduling another check.
	 */
	private AtomicInteger retry = new AtomicInteger(0);
	final private int retryTotal = 5;
	/**
	 * Starts at -1 so the first onConfigurationChanged always differs from it and rebuilds the
	 * timeline.
	 */
	private int mOrientation = -1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.w(TAG, "Inside photo grid frament");

		// This handler is passed to each TimelineSectionAdapter in doRefresh; a message with what
		// == 2 carries a column count in arg1, e.g. arg1 = 4 on a 3-column grid sets 4 columns and
		// forces a layout, while an equal count does nothing.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Column count update
				if (msg.what == 2) {
					// Resize the m grid view
					if (null != mGridview
							&& mGridview.getNumColumns() != msg.arg1) {
						mGridview.setNumColumns(msg.arg1);
						mGridview.forceLayout();
					}
				}
			}
		};

		mContentView = (ViewGroup) inflater.inflate(
				R.layout.album_grid_timeline, null);
		
		mGridview = (MC2GridView)mContentView.findViewById(R.id.mgl_grid_view);
		// The timeline uses the ListView with nested grids, so the standalone grid starts hidden.
		mGridview.setVisibility(View.GONE);
		
		mListView =(ListView)mContentView.findViewById(android.R.id.list);
		mLoadingScreen = (LinearLayout) mContentView.findViewById(R.id.loading_screen_layout);
		
		
		// The custom action bar view is installed only to hide its title, leaving home-as-up
		// enabled.
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(R.layout.title_actionbar_common);
		TextView title = (TextView) actionBar.getCustomView().findViewById(
				R.id.action_bar_title);
		title.setVisibility(View.GONE);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle args = getArguments();
		// Without arguments mServerId keeps its previous value, which later drives the
		// local-versus-remote menu and multi-select checks.
		if (args != null) {
			mServerId = args.getString("com.elrador.file.RemoteFile.serverId");
		}
		
		// restoreLists runs again in onActivityCreated with the same bundle; both calls set the
		// same saved position.
		restoreLists(savedInstanceState);

		return mContentView;
	}

	/**
	 * The observer is registered before the adapter is attached so its first change already runs
	 * checkForContent; mGridviewList is read here so doRefresh can register the nested grids for
	 * context menus right after. The list itself is unregistered and not long-clickable, so only
	 * the nested grids raise context menus.
	 */
	private void setTimelineAdapter(TimelineSectionAdapter timelineAdapter) {
		Log.i(TAG, "Setting timeline adapter");
		
		mGridview.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mListView.setClickable(false);
		/** Dont want to allow long clicks for now **/
		mListView.setLongClickable(false);
		mListView.bringToFront();
		unregisterForContextMenu(mListView);
		mGridviewList = timelineAdapter.getNestedGridViews();
		timelineAdapter.registerDataSetObserver(mDataObserver);
		mListView.setAdapter(timelineAdapter);
		timelineAdapter.setTimelineGridClicklistener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Every nested grid cell must carry a PhotoGridViewHolder of an album as its tag,
				// or this cast throws.
				PhotoGridViewHolder<ZumoPhotoAlbum> viewHolder = (PhotoGridViewHolder<ZumoPhotoAlbum>) view.getTag();
				ZumoPhotoAlbum album = viewHolder.getZumoAlbum();
				onItemClickImpl(viewHolder, album);
			}});

	}

	/**
	 * Does nothing for a null album; otherwise the section title and the text of an
	 * album_name_special view are forwarded only when present.
	 */
	private void onItemClickImpl(PhotoGridViewHolder<ZumoPhotoAlbum> holder, ZumoPhotoAlbum album){

		if (album != null) {
			Intent i = new Intent();
			i.setClass(getActivity(), AlbumDetailActivity.class);
			i.putExtra(ZumoPhotoAlbum.class.getSimpleName(), album);
			if (holder.getSectionTitle() != null){
				i.putExtra(CUSTOM_ALBUM_NAME, holder.getSectionTitle());
			}

			TextView tv = (TextView)holder.getView().findViewById(R.id.album_name_special);
			if (tv != null){
				i.putExtra(CUSTOM_ALBUM_SUBTEXT, tv.getText());
			}
			startActivityForResult(i, 0);
		}
	}
	@Override
	protected void onZumoCreate() {

	}

	@Override
	protected void onZumoStart() {		
		// Refreshes only on the first start; a restart that finds an adapter keeps the existing
		// timeline.
		if (mListView.getAdapter() == null) {
			refresh();
		}
	}

	@Override
	public void onResume() {
		// The filter is read before super.onResume and compared after it, so a filter change made
		// while paused rebuilds the timeline.
		PhotoTabsManager.ViewByFilter viewBy = this.getAlbumFilter();
		super.onResume();
		if (viewBy != this.getAlbumFilter()) {
			doRefresh();
		}
		
		// onPause nulls the timer, so each resume creates a fresh one.
		if (mCheckContentTimer == null) mCheckContentTimer = new Timer();
		// Does nothing when the list has no adapter yet; setTimelineAdapter registers the observer
		// itself in that case.
		safeRegister(mListView, mDataObserver);
	}

	@Override
	public void onPause() {
		
		
		// Cancels any pending content check so none fires on a paused fragment; a cancelled Timer
		// cannot schedule again, hence the null.
		mCheckContentTimer.cancel();
		mCheckContentTimer.purge();
		mCheckContentTimer = null;
		
		safeUnregister(mListView, mDataObserver);
		super.onPause();
	}

	
	@Override
	public void onDestroy(){
		if (getView() != null) getView().setOnCreateContextMenuListener(null);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The view-by menu is added only for non-local servers, and for local servers the item
		// with id Menu.FIRST is removed after the superclass has added its items.
		if (!LocalContent.isLocal(mServerId)) {
			inflater.inflate(R.menu.photo_grid_timeline_option_menu, menu);
		}

		// Adds option items from fragments
		super.onCreateOptionsMenu(menu, inflater);

		if (LocalContent.isLocal(mServerId)) {
			menu.removeItem(Menu.FIRST);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.view_by_menu_item) {
			getTabHost().getViewByDialog().show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void doRefresh() {
			
		// Every refresh builds a new adapter and re-registers context menus for the grids it
		// supplies.
		setTimelineAdapter(new TimelineSectionAdapter(this, mHandler, mServerId, TimelineSectionAdapter.TimelineType.PHOTO));
		registerContextMenuForGridViews(mGridviewList);
		
	}

	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Only a real orientation change rebuilds; if the rebuilt list reports zero items right
	    // away, the error screen is shown for the new orientation.
	    if (mOrientation != newConfig.orientation){
	    	doRefresh();
	    	if (mContentView != null && mListView != null && mListView.getAdapter() != null){
	    		Adapter adapter = mListView.getAdapter();
	    		if (adapter.getCount() == 0){
	    			ContentErrors.displayErrorScreen(mContentView, FileCategory.Photo, mServerId, newConfig.orientation);
	    		}
	    	}
	    }
	    mOrientation = newConfig.orientation;

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// v is one of the nested grids and info.id is used as the position in that grid's adapter.
		// Nothing is inflated without the service; a RemoteException leaves the already inflated
		// items but omits the download entry, which is added only when not everything is
		// downloaded.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		GridView grid = (GridView) v;
		Adapter adapter = grid.getAdapter();
		final ZumoPhotoAlbum photoAlbum = (ZumoPhotoAlbum) adapter.getItem((int) info.id);

		if (photoAlbum == null) {
			Log.w(TAG, "Album is null");
			return;
		}
		
		if (getZumoService() != null) {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.photo_big_menu, menu);
			inflater.inflate(R.menu.photo_common_option_menu, menu);			
			
			if (LocalContent.isLocal(photoAlbum.getServerId())) {
				inflater.inflate(R.menu.local_photos_big_menu, menu);
			}
			
			DownloadState currentDownloadState;
			try {
				 currentDownloadState = DownloadState.fromInt(getZumoService()
						.getDownloadStateForPhotoAlbum(photoAlbum, false));
			} catch (RemoteException e) {
				return;
			}
					
			
			if (currentDownloadState != DownloadState.ALL){
				inflater.inflate(R.menu.photo_big_menu_download, menu);
			}
			
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (!isActive()) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The long-pressed cell's parent is the nested grid that owns the album.
		GridView grid = (GridView)info.targetView.getParent();
		Adapter adapter = grid.getAdapter();
		final ZumoPhotoAlbum photoAlbum = (ZumoPhotoAlbum)adapter.getItem((int) info.id);

		if (photoAlbum == null) {
			// A missing album still consumes the selection so the superclass does not see it.
			return true;
		}

		if (!handleAction(photoAlbum, item)) {
			return super.onContextItemSelected(item);
		}
		return true;

	}

	
	/**
	 * Returns false for any id it does not handle so onContextItemSelected passes it to the
	 * superclass.
	 */
	private boolean handleAction(final ZumoPhotoAlbum photoAlbum,MenuItem item) {
		int itemId = item.getItemId();

		switch (itemId) {

		case R.id.slide_show_menu_item:
			
			startSlideShow(photoAlbum);
			return true;
		case R.id.download_menu_item:
			downloadPhoto(photoAlbum);
			return true;

		case R.id.open_menu_item:
			AdapterView.AdapterContextMenuInfo  info = (AdapterView.AdapterContextMenuInfo) item
			.getMenuInfo();
			// The open item reuses the tap path, taking the holder from the long-pressed cell's
			// tag.
			View view = info.targetView;
			PhotoGridViewHolder<ZumoPhotoAlbum> holder = (PhotoGridViewHolder<ZumoPhotoAlbum>)view.getTag();
			onItemClickImpl(holder, photoAlbum);
			return true;
		case R.id.delete_menu_item:
			showDeleteDialog(photoAlbum);
			return true;
		}

		return false;
	}

	private void startSlideShow(final ZumoPhotoAlbum photoAlbum){
		Intent i = new Intent();
		i.setClass(getActivity(), PhotoSwipeActivity.class);
		// Starts at file index 0 with the slide show already running.
		i.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", 0);
		i.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.SlideShowOn", true);
		i.putExtra(ZumoPhotoAlbum.class.getSimpleName(), photoAlbum);
		startActivityForResult(i, 0);
	}
	
	@Override
	protected void deleteDownload(Object item) {
		ZumoPhotoAlbum photoAlbum = (ZumoPhotoAlbum)item;
		PhotoGridAdapterBase<ZumoPhotoAlbum> timeLineAdapter = null;
		Log.w(TAG, "Deleting Downloads in album");

		// Non-timeline filters use the standalone grid's AlbumGridAdapter; the timeline uses the
		// list's adapter, unwrapped from any HeaderViewListAdapter. Failures while deleting are
		// only logged.
		if (getAlbumFilter() != PhotoTabsManager.ViewByFilter.TIME){
			timeLineAdapter = (AlbumGridAdapter)mGridview.getAdapter();
		}
		else {

			Adapter adapter =  mListView.getAdapter();
			if (adapter instanceof HeaderViewListAdapter){
				adapter =  ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}
			timeLineAdapter = (TimelineSectionAdapter)adapter;

		}
		if (timeLineAdapter != null){
			ArrayList<ZumoPhotoAlbum> photoList = new ArrayList<ZumoPhotoAlbum>();
			photoList.add(photoAlbum);
			try{
				if (photoList != null && !photoList.isEmpty()){
					timeLineAdapter.deleteDownloadForItems(photoList);
				}
				else {
					Log.w(TAG, "Delete downlods failed-photo list is empty");
				}
			}
			catch(Exception ex){
				ex.printStackTrace();

				Log.e(TAG, "Deleting download failed:" + ex.getMessage());
			}
	
		}
	}
	
	private void downloadPhoto(ZumoPhotoAlbum photoAlbum) {
		Log.w(TAG, "Downloading photo album ..");
		Log.w(TAG, "Photo album id:" + photoAlbum.getAlbumId());
		Log.w(TAG, "Photo server id:" + photoAlbum.getServerId());
		if (photoAlbum != null && !photoAlbum.isDeleted()){
			
			// The list adapter may be wrapped by a HeaderViewListAdapter when headers or footers
			// exist, so it is unwrapped before the cast.
			ListAdapter adapter = mListView.getAdapter();
			if (adapter instanceof HeaderViewListAdapter){
				adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}
			
			TimelineSectionAdapter timeLineAdapter = (TimelineSectionAdapter)adapter;
			
			if (timeLineAdapter != null){
				timeLineAdapter.downloadSelected(photoAlbum);
			}
		}
	}

	@Override
	public boolean isMultiSelectAllowed() {
		// Multi-select needs a non-local server and a filter other than TIME.
		boolean isMultiSelectAllowed = (!LocalContent.isLocal(mServerId));
		isMultiSelectAllowed = isMultiSelectAllowed && getAlbumFilter() != PhotoTabsManager.ViewByFilter.TIME;
		return isMultiSelectAllowed;
	}

	@Override
	protected AbsListView getMultiSelectList() {
		// The base class's getPagingAdapter reads this grid's adapter.
		return mGridview;
	}

	@Override
	public CategoryInfo.Category getCategory() {
		return CategoryInfo.Category.PHOTO;
	}
	
	/**
	 * The list must be non-null; it comes from the adapter set in setTimelineAdapter.
	 */
	private void registerContextMenuForGridViews(List<GridView> gridViewList){
		
		Log.w(TAG, "Registering context menus for timeline grids");
		for (GridView grid: gridViewList){
			registerForContextMenu(grid);
		}
	}
	
	private void restoreLists(Bundle icicle) {
		// Keys include the view filter so each filter restores its own position; only a
		// DownloadListView can take it, and missing keys restore to position 0, offset 0.
		if (icicle != null && mListView != null && mListView instanceof DownloadListView) {

			int position = icicle.getInt("SAVED_LIST_POSITION_KEY" + getViewFilter(), 0);
			int offset = icicle.getInt("SAVED_LIST_POSITION_OFFSET_KEY" + getViewFilter(), 0);
			((DownloadListView)mListView).setRestorePosition(position, offset);
			
		
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	
		restoreLists(savedInstanceState);
	
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	protected void saveListPosition(Bundle icicle) {
		
		// Saves only when scrolled: position 0 with offset 0 stores nothing. With a null bundle
		// the position is kept on the DownloadListView instead.
		if (mListView != null){
			int position = mListView.getFirstVisiblePosition();
			View topView = mListView.getChildAt(0);
			if (topView != null){
				int offset=topView.getTop();

				if (position > 0 || offset != 0){

					if (icicle != null){
						icicle.putInt("SAVED_LIST_POSITION_KEY" + getViewFilter(), position);
						icicle.putInt("SAVED_LIST_POSITION_OFFSET_KEY" + getViewFilter(), offset);
					}
					else {
						if(mListView instanceof DownloadListView){
							((DownloadListView)mListView).setRestorePosition(position, offset);
						}
					}
					
				}
			}

		}
	}	
	
	/**
	 * With retryTotal 5, empty checks with retry at 0 to 4 each schedule another check 500 ms
	 * later; the sixth consecutive empty check, retry 5, shows the error screen, roughly 2.5 s
	 * after the first. With no adapter emptyGrid stays false and the content branch runs.
	 */
	private void checkForContent(){
		Log.i(TAG, "checking for content");
		boolean emptyGrid = false;

		// Check whether the timeline list has any content
		if (mContentView != null && mListView != null && mListView.getAdapter() != null){

			Adapter adapter = mListView.getAdapter();
			if (adapter instanceof HeaderViewListAdapter){
				adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}

			if (adapter.getCount() == 0){
				emptyGrid = true;
			}

			mGridview.setVisibility(View.GONE);
		}

		// Empty list with retries left: show loading screen and check again later
		if (emptyGrid && retry.get() < retryTotal){
			mLoadingScreen.setVisibility(View.VISIBLE);

			// Request single item sync to see if available
			if (mListView != null && mListView.getAdapter() != null){
				Log.i(TAG, "Requesting sync");

				Adapter adapter = mListView.getAdapter();
				if (adapter instanceof HeaderViewListAdapter){
					adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
				}
				// Get rid of anything in progress and restart after timer
				((PhotoGridAdapterBase<?>)adapter).cancelAlbumSync();
				((PhotoGridAdapterBase<?>)adapter).requestSyncAndRefresh();
			}

			// Only one check may be pending, so any earlier timer is cancelled before a new one is
			// made.
			if (mCheckContentTimer != null){
				mCheckContentTimer.cancel();
				mCheckContentTimer.purge();

			}

			mCheckContentTimer = new ContentTimer();
			mCheckContentTimer.schedule(new TimerTask(){

				@Override
				public void run() {
					try{
						// When the fragment is detached getActivity() returns null and the
						// resulting exception is caught here, ending the retry loop.
						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								checkForContent();
							}
						});
					}
					catch(Exception ex){
						if (ex.getMessage() != null) Log.w(TAG, ex.getMessage());
					}
				}

			}, 500);
		}

		// Still empty after all retries so show the error screen
		else if (emptyGrid) {
			mLoadingScreen.setVisibility(View.GONE);
            ContentErrors.displayErrorScreen(mContentView, FileCategory.Photo, mServerId, mOrientation);
		}

		// There is content loaded in the list
		else {
			//Turn off current loading screen if applicable
			mLoadingScreen.setVisibility(View.GONE);
			mContentView.findViewById(R.id.error_screen_layout).setVisibility(View.GONE);
		}

		// Increments on calls that find an empty list; content resets the count.
		if (emptyGrid) retry.incrementAndGet(); else retry.set(0);
	}
	/**
	 * Timer.schedule throws once a timer is cancelled; this subclass logs the exception instead of
	 * letting it reach the caller.
	 */
	class ContentTimer extends Timer{

		@Override
		public void schedule(TimerTask task, long delay) {
			try{
				super.schedule(task, delay);
			}
			catch(Exception ex){
				Log.w(TAG, ex.getMessage());
			}
		}

	}
}
