/*
 * Shows the photo albums of one server in a grid and switches the loading and error screens as the
 * album data changes. onCreateView reads the server id from the arguments and restores the saved
 * scroll position; doRefresh builds a fresh AlbumGridAdapter, and mDataObserver reacts to its data
 * changes. onResume registers the data observer and a media broadcast receiver that rebuilds the
 * grid, and onPause unregisters both. A tap opens the album unless multi-select is active, and the
 * long-press menu offers view, slideshow, details and download depending on where the album lives
 * and how much of it is downloaded.
 */
package com.elrador.droid.activities.photos;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.DownloadState;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.adapters.photos.AlbumGridAdapter;
import com.elrador.droid.adapters.photos.PhotoGridAdapterBase;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.utils.ContentErrors;
import com.elrador.droid.views.MC2GridView;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.util.ArrayList;

public class AlbumGridFragment extends PhotoFragmentBase implements DownloadSelectionCapable {

    private static final String TAG = AlbumGridFragment.class.getSimpleName();
    private ViewGroup mContentView;
    private LinearLayout mLoadingScreen;
    /**
     * Gates the debug logging inside the media broadcast receiver.
     */
    protected final boolean LOCAL_LOGV = true;
    /**
     * Created lazily in onResume and set back to null only after a successful unregister, so a
     * fresh receiver is built on the next resume.
     */
    private BroadcastReceiver mScanListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "Inside photo grid frament");
        // This handler is passed to every AlbumGridAdapter that doRefresh creates.
        mHandler = new ColumnUpdateHandler(this);

        // The inflated root is kept because the data observer and the delayed orientation check
        // look up the loading and error views inside it.
        mContentView = (ViewGroup) inflater.inflate(R.layout.content_photos, null);
        mGridView = (MC2GridView) mContentView.findViewById(R.id.photos_grid_view);
        ListView listView = (ListView) mContentView.findViewById(android.R.id.list);
        // The layout also holds a list view, but albums are shown only in the grid, so the list is
        // hidden.
        listView.setVisibility(View.GONE);
        mLoadingScreen = (LinearLayout) mContentView.findViewById(R.id.loading_screen);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE |
                ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.view_action_photos);
        TextView photoTitle = (TextView) actionBar.getCustomView()
                .findViewById(R.id.action_bar_photo_title);
        photoTitle.setVisibility(View.GONE);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle args = getArguments();

        if (args != null) {
            // If there are no arguments, mServerId keeps whatever value it already held. It
            // decides the adapter's source, the menus and the error screens.
            mServerId = args.getString("com.elrador.file.RemoteFile.serverId");
        }

        // onActivityCreated calls restoreLists again with the same bundle, so whichever call runs
        // last sets the restore position.
        restoreLists(savedInstanceState); 
        return mContentView;
    }

    private void setAdapter(AlbumGridAdapter albumViewAdapter) {
        Log.i(TAG, "Setting gridview adapter");
        // The grid is made visible and moved to the front so that it covers any error or loading
        // views stacked in the same container.
        mGridView.setVisibility(View.VISIBLE);
        mGridView.bringToFront();
        mGridView.setAdapter(albumViewAdapter);
        // Registering the observer here means the first data load from the new adapter already
        // updates the loading and error screens.
        safeRegister(mGridView,mDataObserver);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // While a multi-select session exists, a tap only updates the selection and never
                // opens the album.
                if(mMultiSelect!=null){
                    mMultiSelect.selectionUpdated();
                } else {
                    PhotoGridAdapterBase.Type adapterType = ((PhotoGridAdapterBase) mGridView
                            .getAdapter()).getType();
                    // Only album-type adapters are handled; for them the view holder stored in the
                    // tapped view's tag supplies the album.
                    if (adapterType == PhotoGridAdapterBase.Type.ALBUM) {
                        PhotoGridViewHolder<ZumoPhotoAlbum> viewHolder = (PhotoGridViewHolder<ZumoPhotoAlbum>) v
                                .getTag();
                        ZumoPhotoAlbum album = viewHolder.getZumoAlbum();
                        onItemClickImpl(album);
                    }
                }
            }
        });
    }

    private void onItemClickImpl(ZumoPhotoAlbum album) {
        // A null album is ignored. Otherwise the album is sent as a parcelable extra keyed by
        // ZumoPhotoAlbum's simple class name.
        if (album != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AlbumDetailActivity.class);
            intent.putExtra(ZumoPhotoAlbum.class.getSimpleName(), album);

            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onZumoCreate() {
    }

    @Override
    protected void onZumoStart() {
        // The adapter is built only on the first start; later starts keep the existing grid and
        // its data.
        if (mGridView.getAdapter() == null) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        // The filter is read before super.onResume runs, and the grid is rebuilt only if the
        // filter it returns afterwards is different.
        PhotoTabsManager.ViewByFilter viewBy = getAlbumFilter();
        super.onResume();
        if (viewBy != getAlbumFilter()) {
            doRefresh();
        }
        safeRegister(mGridView,mDataObserver);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and scan broadcasts carry a file: URI, and an IntentFilter without a data
        // scheme would not match them.
        f.addDataScheme("file");

        // Check that our scan listener is initialized
        if (mScanListener == null) {
            mScanListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (LOCAL_LOGV) Log.d(TAG, "Recieved MEDIA broadcast: " + intent.getAction());
                    if (LOCAL_LOGV) Log.d(TAG, "media state = " + Environment.getExternalStorageState());
                    // Every mount, unmount or scan-finished broadcast rebuilds the grid, so local
                    // albums reflect the current storage.
                    doRefresh();
                }
            };
        }

        // The receiver is registered on the application context, which is the same context
        // safeUnregister uses.
        safeRegister(f);
    }

    @Override
    public void onPause() {
        // Both the observer and the receiver are detached before the base pause runs, so no
        // refresh fires while the fragment is paused.
        safeUnregister(mGridView,mDataObserver);
        safeUnregister();
        super.onPause();
    }

    private void safeUnregister() {
        try {
            // If unregistering throws, for example because the receiver was never registered, the
            // exception is swallowed and mScanListener keeps its value.
            getActivity().getApplicationContext().unregisterReceiver(mScanListener);
            mScanListener = null;
        } catch (Exception e) {
            // Ignore
        }
    }

    private void safeRegister(IntentFilter f) {
        try {
            getActivity().getApplicationContext().registerReceiver(mScanListener, f);
        } catch (Exception e) {
            // try to ignore any silly mistakes where this gets registered twice
        }
    }

    @Override
    public void onDestroy() {
        Logi("onDestroy");

        // The adapter is cleared and the context-menu listener dropped before the base class tears
        // down.
        clearAdapter(mGridView);

        // Unregister the context menu
        if(getView()!=null)
            getView().setOnCreateContextMenuListener(null);

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Only show in collection
        if (!LocalContent.isLocal(mServerId)) {
            // The grid menu, which holds the view-by action, is added only for remote servers.
            inflater.inflate(R.menu.grid_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
        // After the base class has added its items, local servers also lose the item with id 1.
        if(LocalContent.isLocal(mServerId)) {
            menu.removeItem(1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.action_menu_view_by:
            // The view-by dialog comes from the tab host; every other item goes to the base class.
            getTabHost().getViewByDialog().show();
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void doRefresh() {
        // Each refresh replaces the adapter with a new one, so any earlier adapter's data is
        // dropped. The grid is registered for the context menu again afterwards.
        setAdapter(new AlbumGridAdapter(this, mHandler, mServerId));
        registerForContextMenu(mGridView);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The server id is captured now, so the delayed check uses the id that was current when
        // the rotation happened.
        final String serverId = mServerId;
        // Only a real orientation change rebuilds the grid. Other configuration changes leave it
        // untouched.
        if (mOrientation != newConfig.orientation) {
            doRefresh();
            // show the error screen after a delay if the grid is still empty
            mGridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mContentView != null && mGridView != null
                            && mGridView.getAdapter() != null
                            && mGridView.getAdapter().getCount() == 0) {
                        ContentErrors.displayErrorScreen(mContentView, FileCategory.Photo,
                                serverId, newConfig.orientation);
                    }
                }
            }, 1000);
            // mOrientation is updated only after the delayed check has been posted; that check
            // reads newConfig directly.
            mOrientation = newConfig.orientation;
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The album is fetched from the grid's adapter using the context-menu row id cast to int.
        ZumoPhotoAlbum photoAlbum = (ZumoPhotoAlbum) ((GridView) v).getAdapter().getItem(
                (int) info.id);
        if (photoAlbum == null) {
            Log.w(TAG, "Album is null");
            return;
        }
        // Check if we're still hooked up to the service
        if (getZumoService() != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.view, menu);
            inflater.inflate(R.menu.photo_action_slideshow, menu);
            // The details item, which handleAction maps to the delete dialog, appears only for
            // albums on a local server.
            if (LocalContent.isLocal(photoAlbum.getServerId())) {
                inflater.inflate(R.menu.details, menu);
            }

            // If the entire album isn't downloaded, then give that option to
            // the user
            DownloadState state;
            try {
                state = DownloadState
                        .fromInt(getZumoService().getDownloadStateForPhotoAlbum(photoAlbum, false));
            } catch (RemoteException e) {
                // If the service call fails, the view and slideshow items that were already
                // inflated stay, but no download item is added.
                return;
            }

            // Download is offered unless the service reports the whole album as downloaded, so
            // albums with no or partial downloads get it.
            if (state != DownloadState.ALL) {
                inflater.inflate(R.menu.download, menu);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // Returning false while the fragment is inactive lets the event pass on to other handlers.
        if (!isActive()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The grid is found as the parent of the long-pressed cell, and the album is looked up by
        // row id as in onCreateContextMenu.
        GridView gv = (GridView) info.targetView.getParent();
        ZumoPhotoAlbum album = (ZumoPhotoAlbum) gv.getAdapter().getItem(
                (int) info.id);

        // Invalid album (e.g. deleted album can we know this earlier)
        if (album == null) {
            // A missing album still counts as handled, so no other handler receives the event.
            return result;
        }

        // Check for app specific options
        if (!handleAction(album, item.getItemId())) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Returns false for ids it does not know, which makes onContextItemSelected fall back to the
     * base class.
     */
    private boolean handleAction(ZumoPhotoAlbum photoAlbum, int id) {
        boolean handled = true;
        switch (id) {
            case R.id.action_details:
                this.showDeleteDialog(photoAlbum);
                break;
            case R.id.action_menu_slideshow:
                startSlideShow(photoAlbum);
                break;
            case R.id.action_download:
                downloadPhoto(photoAlbum);
                break;
            case R.id.action_view:
                onItemClickImpl(photoAlbum);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private void startSlideShow(ZumoPhotoAlbum album) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotoSwipeActivity.class);
        // The slideshow starts at file id 0 with slideshow mode switched on, and the album travels
        // under the same key used by the detail screen.
        intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", 0);
        intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.SlideShowOn", true);
        intent.putExtra(ZumoPhotoAlbum.class.getSimpleName(), album);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void deleteDownload(Object item) {
        // The single album is wrapped in a one-element list because the adapter deletes downloads
        // in batches. Any failure is logged and not rethrown.
        ZumoPhotoAlbum photoAlbum = (ZumoPhotoAlbum) item;
        Log.w(TAG, "Deleting Downloads in album");
        @SuppressWarnings("unchecked")
        PhotoGridAdapterBase<ZumoPhotoAlbum> adapter = (AlbumGridAdapter) mGridView.getAdapter();
        // Nothing happens when the grid has no adapter.
        if (adapter != null) {
            ArrayList<ZumoPhotoAlbum> albumList = new ArrayList<ZumoPhotoAlbum>();
            albumList.add(photoAlbum);
            try {
                    if (albumList != null && !albumList.isEmpty()) {
                        adapter.deleteDownloadForItems(albumList);
                    } else {
                        Log.w(TAG, "Delete downlods failed-photo list is empty");
                    }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Deleting download failed:" + e.getMessage());
            }
        }
    }
    
    private void downloadPhoto(ZumoPhotoAlbum photoAlbum) {
        Log.w(TAG, "Downloading photo album ..");
        Log.w(TAG, "Photo album id:" + photoAlbum.getAlbumId());
        Log.w(TAG, "Photo server id:" + photoAlbum.getServerId());
        // Albums marked as deleted are skipped. Otherwise the adapter starts the download for the
        // selected album.
        if (photoAlbum != null && !photoAlbum.isDeleted()) {
            @SuppressWarnings("unchecked")
            PhotoGridAdapterBase<ZumoPhotoAlbum> adapter = 
                    (AlbumGridAdapter) mGridView.getAdapter();
            if (adapter != null) {
                adapter.downloadSelected(photoAlbum);
            }
        }
    }

    @Override
    public boolean isMultiSelectAllowed() {
        // Multi-select is allowed only for remote servers, and not when albums are grouped by
        // time.
        return  !LocalContent.isLocal(mServerId) && (getAlbumFilter() != PhotoTabsManager.ViewByFilter.TIME);
    }

    @Override
    protected AbsListView getMultiSelectList() {
        return mGridView;
    }
  
    @Override
    public CategoryInfo.Category getCategory() {
        return CategoryInfo.Category.PHOTO;
    }

    private void restoreLists(Bundle savedInstanceState) {
        if (savedInstanceState != null && mGridView != null) {
            // get the grid scroll positions
            int index = savedInstanceState.getInt("SAVED_GRID_POSITION_KEY"+getViewFilter(), 0);
            int offset = savedInstanceState.getInt("SAVED_GRID_POSITION_OFFSET_KEY"+getViewFilter(), 0);
            mGridView.setRestorePosition(index, offset);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        restoreLists(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    protected void saveListPosition(Bundle outState) {
        if (mGridView != null) {
            // The position is the first visible item plus the pixel offset of its top edge, taken
            // from the first child view.
            int index = mGridView.getFirstVisiblePosition();
            View v = mGridView.getChildAt(0);

            if (v != null) {
                int offset = v.getTop();
                // The top of the grid is not stored: index 0 with offset 0 is skipped, while index
                // 3 with offset -40 is saved.
                if (index > 0 || offset != 0) {
                    // store if not at beginning
                    if (outState != null) {
                        outState.putInt("SAVED_GRID_POSITION_KEY"+getViewFilter(), index);
                        outState.putInt("SAVED_GRID_POSITION_OFFSET_KEY"+getViewFilter(), offset);
                    } else {
                        // Without a bundle, the position is handed straight to the grid's restore
                        // position instead.
                        mGridView.setRestorePosition(index, offset);
                    }
                }
            }
        }
    }

    DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The error code is computed once per change and passed to whichever error screen is
            // shown below.
            int errorCode = ContentErrors.getContentErrorCode(mServerId, FileCategory.Photo,
                    null, false);
            // Any data change ends the initial loading state; the storage-checking branch below
            // may show the loading screen again.
            mLoadingScreen.setVisibility(View.GONE);

            if (LocalContent.isLocal(mServerId)) {
                // Check USB storage state
                String state = Environment.getExternalStorageState();
                  // For local content, mounted or read-only storage leads to the normal empty
                  // check: an error screen when there are no albums, otherwise the error screen is
                  // hidden.
                  if ((state.equals(Environment.MEDIA_MOUNTED) ||
                          state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
                          if (mGridView.getAdapter() != null
                                  && mGridView.getAdapter().getCount() <= 0) {
                              ContentErrors.displayErrorScreen(mContentView, FileCategory.Photo,
                                      mServerId, mOrientation, null, false, errorCode);
                          } else {
                              ContentErrors.hideErrorScreen(mContentView, mOrientation);
                          }
                  } else if (state.equals(Environment.MEDIA_CHECKING)
                          && mGridView.getCount() <= 0) {
                      mLoadingScreen.setVisibility(View.VISIBLE);
                      ContentErrors.hideErrorScreen(mContentView, mOrientation);
                  } else {
                      // Any other storage state, such as unmounted or removed, shows the USB
                      // storage error screen.
                      ContentErrors.displayUsbErrorScreen(mContentView, FileCategory.Photo,
                              mServerId, mOrientation);
                  }
            } else if ((errorCode == -20) ||
                    (errorCode == -21)) {
                // hide the loading screen and show the error screen
                mContentView.findViewById(R.id.loading_screen).setVisibility(View.GONE);
                ContentErrors.displayErrorScreen(mContentView, FileCategory.Photo,
                        mServerId, mOrientation, null, false, errorCode);
            } else {
                // Otherwise the loading message is hidden if the layout has one, and the error
                // screen is shown or hidden depending on whether the adapter is empty.
                View v = mContentView.findViewById(R.id.fragment_msg_loading);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (mGridView.getAdapter() != null
                        && mGridView.getAdapter().getCount() <= 0) {
                    ContentErrors.displayErrorScreen(mContentView, FileCategory.Photo,
                            mServerId, mOrientation, null, false, errorCode);
                } else {
                    ContentErrors.hideErrorScreen(mContentView, mOrientation);
                }
            }
        }
    };
}
