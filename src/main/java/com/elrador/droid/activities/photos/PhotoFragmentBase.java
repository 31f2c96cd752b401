/*
 * Shared base for the photo fragments: holds the server id, handler, tab host and grid, and ties
 * resume and pause to view-filter change registration. Its static helpers clear a list's photo
 * adapter and attach or detach data observers while ignoring failures. getAlbumFilter takes the
 * tab host's filter for remote servers and ALBUM_CHRONO for local ones, and ColumnUpdateHandler
 * resizes mGridView through a weak reference.
 */
package com.elrador.droid.activities.photos;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.elrador.constants.LocalContent;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.photos.PhotoGridAdapterBase;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.views.MC2GridView;

import java.lang.ref.WeakReference;

public abstract class PhotoFragmentBase extends ZumoListFragment {

	private static final String TAG = PhotoFragmentBase.class
			.getSimpleName();

	/**
	 * Intent extra keys prefixed with this class name, read with the album by the album detail
	 * screen.
	 */
	public static final String CUSTOM_ALBUM_NAME = PhotoFragmentBase.class.getSimpleName() + ".CustomAlbumName";
	
	public static final String CUSTOM_ALBUM_SUBTEXT = PhotoFragmentBase.class.getSimpleName() + ".CustomAlbumSubText";
	
	protected Handler mHandler;

	protected MC2GridView mGridView;
	protected String mServerId;
	private PhotoTabsManager mTabHostParent;
	/// Marks if the fragment should be removed
	private boolean mShouldRemove;
	/**
	 * Constant false, so Logv, Logi and Logw print nothing.
	 */
	protected final boolean LOCAL_LOGV = false;
	protected int mOrientation = -1;

	protected void Logv(String logMessage){
		if (LOCAL_LOGV){Log.v(TAG, logMessage);}
	}

	protected void Logi(String logMessage){
		if (LOCAL_LOGV){Log.i(TAG, logMessage);}
	}

	protected void Logw(String logMessage){
		if (LOCAL_LOGV){Log.w(TAG, logMessage);}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

	@Override
	protected PagingAdapter<?> getPagingAdapter() {
		// Subclasses must return a list whose adapter is a PagingAdapter, or this cast throws.
		return (PagingAdapter<?>)getMultiSelectList().getAdapter();
	}

	@Override
	public Refreshable.RefreshType refreshType() {
		return Refreshable.RefreshType.Photos;
	}
	
	/**
	 * The wrapped adapter is destroyed and its sync cancelled before being detached; child views
	 * are removed even when no adapter was set.
	 */
	public static void clearAdapter(AbsListView listView){
		PhotoGridAdapterBase<?> photoAdapter = null;
		Adapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		photoAdapter = (PhotoGridAdapterBase<?>)adapter;
		
		if (adapter != null) {
			photoAdapter.onDestroy();
			photoAdapter.cancelAlbumSync();
			
			listView.setAdapter(null);
		}
		listView.removeAllViewsInLayout();
	}
	
	/**
	 * No-op when the view or its adapter is null; exceptions such as unregistering an observer
	 * that was never registered are swallowed.
	 */
	public static void safeUnregister(AdapterView<?> listView, DataSetObserver dataset){
		if (listView != null && listView.getAdapter() != null){
			try{
				listView.getAdapter().unregisterDataSetObserver(dataset);
			}
			catch(Exception ex){
				// swallow errors
			}
		}
	}

	public static void safeRegister(AdapterView<?> listView, DataSetObserver dataset){
		if (listView != null && listView.getAdapter() != null){
			try{
				listView.getAdapter().registerDataSetObserver(dataset);
			}
			catch(Exception ex){
				// swallow errors
			}
		}
	}	
	
	public void onResume() {
		// Filter-change registration happens before super.onResume, and onPause undoes it before
		// super.onPause.
		registerForViewFilterChange();
		
		
		super.onResume();
	}

	public void onPause() {
		unregisterForViewFilterChange();
		
		super.onPause();
	}

	public void setTabHost(PhotoTabsManager photoTabsManager) {
		this.mTabHostParent = photoTabsManager;
	}

	public PhotoTabsManager getTabHost() {
		return mTabHostParent;
	}

	public void setShouldRemove(boolean shouldRemove) {
		mShouldRemove = shouldRemove;
	}

	public boolean getShouldRemove() {
		return mShouldRemove;
	}
	
	public PhotoTabsManager.ViewByFilter getAlbumFilter() {
		// For a non-local server setTabHost must have been called first, otherwise this
		// dereferences null.
		return !LocalContent.isLocal(mServerId) ? mTabHostParent
				.getAlbumFilter() : PhotoTabsManager.ViewByFilter.ALBUM_CHRONO;
	}
	
	/**
	 * Holds the fragment weakly so a queued message does not keep it alive; what == 2 with arg1 as
	 * the column count resizes only when the count differs.
	 */
	protected static class ColumnUpdateHandler extends Handler {
		
		WeakReference<PhotoFragmentBase> mFrag;
		
		ColumnUpdateHandler(PhotoFragmentBase frag){
			mFrag = new WeakReference<PhotoFragmentBase>(frag);
		}

		@Override
		public void handleMessage(Message msg) {			
			// Column count update
			if (msg.what == 2) {
				// Resize the m grid view
				PhotoFragmentBase frag = mFrag.get();
				if (null != frag && null != frag.mGridView
						&& frag.mGridView.getNumColumns() != msg.arg1) {
					frag.mGridView.setNumColumns(msg.arg1);
					frag.mGridView.forceLayout();
				}
			}
		}		
	};

	
}
