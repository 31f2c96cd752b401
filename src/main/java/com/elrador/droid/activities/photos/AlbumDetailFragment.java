/*
 * Shows one photo album as a grid. onCreateView reads the album, optional title and subtitle
 * overrides, and the category from the fragment arguments. Content loads lazily: onZumoStart calls
 * refresh() while the grid has no adapter, and doRefresh shows the loading screen and builds a new
 * PhotoGridAdapter, which setAdapter wires to the data observer and the tap listener. The observer
 * hides the loading screen once items arrive, syncing finishes, or an error screen takes over.
 * Taps and context-menu actions open photos in PhotoSwipeActivity or launch videos, and the
 * Downloadable methods ask the service for the album's download state or start a whole-album
 * download.
 */
package com.elrador.droid.activities.photos;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateFormat;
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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.DownloadState;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.adapters.photos.PhotoGridAdapter;
import com.elrador.droid.adapters.photos.PhotoGridAdapterBase;
import com.elrador.droid.interfaces.CategoryInfo.Category;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Downloadable;
import com.elrador.droid.interfaces.Refreshable.RefreshType;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.ContentErrors;
import com.elrador.droid.views.MC2GridView;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailFragment extends PhotoFragmentBase  implements DownloadSelectionCapable, Downloadable {

    public static final String TAG = AlbumDetailFragment.class.getSimpleName();

    protected final boolean LOCAL_LOGV = false;
    /**
     * Created in onCreateView and passed to each PhotoGridAdapter that doRefresh builds.
     */
    private ColumnUpdateHandler mHandler;
    private ZumoPhotoAlbum mAlbum;
    /**
     * Defaults to PHOTO; the arguments may replace it, and a null lookup result falls back to
     * PHOTO again.
     */
    private Category mCategory = Category.PHOTO;
    private ViewGroup mContentView;
    private LinearLayout mLoadingScreen;

    /**
     * Runs when the grid's adapter reports a data change. It only ever hides the loading screen
     * and the empty view and never shows them, so doRefresh is what makes the loading screen
     * visible again.
     */
    DataSetObserver mDataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            Logv("onChanged server " + mServerId);
            if (mContentView != null && mGridView != null && mGridView.getAdapter() != null) {
                // Looks up an error code for this album's server and photo content; two specific
                // codes switch the view to the error screen.
                int errorCode = ContentErrors.getContentErrorCode(mServerId,
                                                         FileCategory.Photo,
                                                         null, false);
                // Loading ends in three cases: one of the error codes below, at least one item in
                // the grid, or an adapter that has finished syncing with nothing to show.
                boolean dismissLoading = false;
                // these error codes replace the grid with the error screen
                if (errorCode == -20 ||
                        errorCode == -21) {
                    dismissLoading = true;
                    ContentErrors.displayErrorScreen(mContentView, FileCategory.Photo, mServerId,
                            mOrientation, null, false, errorCode);
                } else if (mGridView.getAdapter().getCount() > 0 ||
                        ((PhotoGridAdapter)mGridView.getAdapter()).isDoneSyncing()) {
                    dismissLoading = true;
                }

                if (dismissLoading) {
                    mLoadingScreen.setVisibility(View.GONE);
                    // INVISIBLE hides the empty view but keeps its layout space.
                    mContentView.findViewById(R.id.empty_view).setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    public AlbumDetailFragment() {
        super();
    }

    /**
     * Starts at -1 so that no real orientation matches it; onConfigurationChanged stores the
     * latest value, and the error screen is laid out with it.
     */
    private int mOrientation = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // With no container the fragment shows no view and skips all setup below, including
        // reading the arguments.
        if (container == null) {
            Logw("fragment has not container - bailing on this fragment");
            return null;
        }

        // The handler must exist before any refresh, because doRefresh hands it to the new
        // adapter.
        mHandler = new ColumnUpdateHandler(this);

        // Inflate the layout for this fragment
        mContentView = (ViewGroup) inflater.inflate(R.layout.media_grid_view, null);
        mGridView = (MC2GridView) mContentView.findViewById(R.id.medialist);
        // The shared layout also holds a plain list, which is hidden so that only the grid shows.
        ListView listView = (ListView) mContentView.findViewById(android.R.id.list);
        listView.setVisibility(View.GONE);
        mLoadingScreen = (LinearLayout) mContentView.findViewById(R.id.up_loading);
        initListStateViews(mContentView);

        ActionBar actionBar = getActivity().getActionBar();
        // Shows a custom header next to the standard title and home icon; its title and subtext
        // are filled from the arguments below.
        actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(R.layout.detail_custom_actionbar_layout);
        View headerView = actionBar.getCustomView();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The album is stored under its class's simple name; without it, mServerId is not set
            // here and the header text is left untouched.
            mAlbum = (ZumoPhotoAlbum) bundle.getParcelable(ZumoPhotoAlbum.class.getSimpleName());
            CharSequence albumName = bundle.getCharSequence(PhotoFragmentBase.CUSTOM_ALBUM_NAME);
            CharSequence albumSubText = bundle.getCharSequence(PhotoFragmentBase.CUSTOM_ALBUM_SUBTEXT);
            if (mAlbum != null) {
                mServerId = mAlbum.getServerId();
                ((TextView)headerView.findViewById(R.id.album_title))
                    .setText(albumName == null? mAlbum.getName() : albumName);
                ((TextView)headerView.findViewById(R.id.album_subtext))
                    .setText(albumSubText != null?  albumSubText : DateFormat.getDateFormat(getActivity()).
                            format(mAlbum.getEarliestTimestamp()));

            }

            if (bundle.containsKey(Category.class.getSimpleName())) {
                // The category arrives as an int keyed by Category's simple name; if the lookup
                // yields null, the next check restores PHOTO.
                mCategory = Category.getCategory(bundle.getInt(Category.class.getSimpleName()));
            }

            if (mCategory == null) {
                mCategory = Category.PHOTO;
            }
        }
        Logv("onCreateView fragment id "+getId() +" server "+ mServerId);
        // Long-presses on grid cells then reach onCreateContextMenu below.
        registerForContextMenu(mGridView);

        return mContentView;
    }


    @Override
    protected void onZumoCreate() {
        Logv("onZumoCreate fragment id "+getId() +" server "+ mServerId);
    }


    @Override
    protected void onZumoStart() {
        Logv("onZumoStart fragment id "+getId() +" server "+ mServerId);
        // Builds content only when the grid has no adapter yet, so a restart keeps the existing
        // one.
        if (mGridView.getAdapter() == null) {
            refresh();
        }
    }

    private void setClickListener(final ListAdapter adapter) {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                Log.v(TAG, "List clicked");
                // While multi-select is active, a tap only updates the selection and opens
                // nothing.
                if (mMultiSelect != null) {
                    mMultiSelect.selectionUpdated();
                } else {
                    if(v == null || mGridView==null || mGridView.getAdapter() == null)
                        return;
                    // Only PHOTO-type adapters open items; the tapped cell's holder supplies the
                    // photo and the album it belongs to.
                    PhotoGridAdapterBase.Type type = ((PhotoGridAdapter) mGridView.getAdapter()).getType();
                    if (type == PhotoGridAdapterBase.Type.PHOTO) {
                        final PhotoGridViewHolder<ZumoPhoto> holder = (PhotoGridViewHolder<ZumoPhoto>) v.getTag();
                        if (holder != null){
                            final ZumoPhoto media = holder.getZumoMedia();
                            final ZumoPhotoAlbum album = holder.getZumoAlbum();
                            onItemClickImpl(position, media, album);
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens a still photo in PhotoSwipeActivity at the given position, or plays a video through
     * ActivityHelper with the ids of all videos in the adapter. The photo viewer starts only when
     * an album is known.
     */
    private void onItemClickImpl(int position, ZumoPhoto media, ZumoPhotoAlbum album) {
        if (media != null) {
            if (!media.isVideo()) {
                Intent photoViewIntent = new Intent();
                photoViewIntent.setClass(getActivity(), PhotoSwipeActivity.class);
                photoViewIntent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", position);
                photoViewIntent.putExtra(ZumoPhoto.class.getSimpleName(), media);
                if (album != null) {
                    photoViewIntent.putExtra(ZumoPhotoAlbum.class.getSimpleName(), album);
                    startActivityForResult(photoViewIntent, 0);
                }

            } else {
                ActivityHelper.launchVideo(getActivity(), media.asZumoFile(),
                        ((PhotoGridAdapter) mGridView.getAdapter()).getAllVideoFileIds(media), true);
            }
        }
    }

    private void setAdapter(PhotoGridAdapter adapter) {
        // Keeps the grid above its sibling views in the content layout.
        mGridView.bringToFront();
        mGridView.setAdapter(adapter);
        // Registers the observer as soon as the new adapter is set, not only on the next onResume.
        safeRegister(mGridView,mDataObserver);
        setClickListener(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the observer that onPause removed.
        safeRegister(mGridView,mDataObserver);
    }

    @Override
    public void onPause() {
        Logv("onPause server " + mServerId);
        safeUnregister(mGridView, mDataObserver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logv("onDestroy server "+ mServerId);
        // Drops the grid adapter and the view's context-menu listener as the fragment is
        // destroyed.
        clearAdapter(mGridView);
        if (getView() != null) {
            getView().setOnCreateContextMenuListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void doRefresh() {
        Logv("doRefresh server "+mServerId);
        // The loading screen stays up until the observer sees items, finished syncing, or an
        // error.
        if (mLoadingScreen != null) {
            mLoadingScreen.setVisibility(View.VISIBLE);
        }
        // Each refresh builds a fresh adapter from mAlbum, so the album must already have been
        // read from the arguments.
        setAdapter(new PhotoGridAdapter(this, mHandler,
                mAlbum.getServerId() , mAlbum, mCategory));
        // The options menu is rebuilt because its items depend on the album's server and on the
        // category.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change rebuilds the adapter, for example portrait to landscape.
        // The first call also refreshes, since mOrientation starts at -1.
        if (mOrientation != newConfig.orientation) {
            doRefresh();
        }
        mOrientation = newConfig.orientation;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears existing items so that this menu is built from scratch each time.
        menu.clear();
        if (mCategory == Category.PHOTO) {
            inflater.inflate(R.menu.photos_album, menu);
        }

        // Refresh (item id Menu.FIRST) is offered only for non-local albums, while search is added
        // in every case.
        if (!LocalContent.isLocal(mAlbum.getServerId())) {
            menu.add(Menu.NONE,
                    Menu.FIRST,
                    Menu.NONE,
                    R.string.actionbar_refresh).setIcon(R.drawable.ic_menu_refresh);
        }
        menu.add(Menu.NONE,
                Menu.NONE,
                Menu.NONE,
                R.string.common_search).setIcon(R.drawable.ic_menu_search);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the slideshow item is handled here; all other items go to the base class.
        if (item.getItemId() == R.id.startSlideShow) {
            startSlideShow();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu info's id, cast to int, serves as the adapter position for looking up the
        // photo.
        ZumoPhoto photo = (ZumoPhoto) mGridView.getAdapter().getItem((int)info.id);
        if (photo == null) {
            Log.w(TAG, "Photo is null");
        } else {
            // Without the service, no context menu items are added.
            if (getZumoService() != null) {
                MenuInflater inflater = getActivity().getMenuInflater();
                if (photo.isVideo()) {
                    inflater.inflate(R.menu.media_video_menu, menu);
                } else {
                    inflater.inflate(R.menu.media_photo_menu, menu);
                }

                // Menus stack: first the video or photo menu, then a local-content menu for local
                // photos, then a download menu while the photo is not a user download.
                if (LocalContent.isLocal(photo.getServerId())) {
                    inflater.inflate(R.menu.media_local_menu, menu);
                }

                if (!photo.isUserDownload())
                    inflater.inflate(R.menu.media_download_menu, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Menu selections are ignored once the fragment is no longer active.
        if (!isActive()) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ZumoPhoto photo = (ZumoPhoto) mGridView.getAdapter().getItem((int)info.id);
        // Returns true when the action was handled or the photo is null; unhandled items go to the
        // base class.
        if(photo != null && !handleAction(photo, item)) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Returns false only for item ids it does not handle, which lets onContextItemSelected pass
     * them on.
     */
    private boolean handleAction(ZumoPhoto photo, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.deletemedia:
            showDeleteDialog(photo);
            break;
        case R.id.downloadmedia:
            downloadPhoto(photo);
            break;
        case R.id.viewmedia:
        case R.id.launchmedia:
            // View and launch share the tap path; the album comes from the pressed cell's holder,
            // as in the click listener.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = (int)info.id;
            View v = info.targetView;
            final PhotoGridViewHolder<ZumoPhoto> holder = (PhotoGridViewHolder<ZumoPhoto>) v.getTag();
            final ZumoPhotoAlbum album = holder.getZumoAlbum();
            onItemClickImpl(position, photo, album);
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    protected void deleteDownload(Object item) {
        // Wraps the single photo in a one-item list because the adapter takes a list of items.
        ZumoPhoto photo = (ZumoPhoto) item;
        PhotoGridAdapter adapter = (PhotoGridAdapter)mGridView.getAdapter();
        List<ZumoPhoto> itemList = new ArrayList<ZumoPhoto>();
        itemList.add(photo);
        Log.w(TAG, "Deleting photo");
        if (adapter != null) {

            adapter.deleteDownloadForItems(itemList);
        }
    }

    private void downloadPhoto(ZumoPhoto photo) {

        Log.w(TAG, "Downloading photo ..");
        Log.w(TAG, "Photo file id:" + photo.getFileId());
        Log.w(TAG, "Photo server id:" + photo.getServerId());

        // Photos marked deleted are not downloaded.
        if(photo != null && !photo.isDeleted()) {

        PhotoGridAdapter adapter = (PhotoGridAdapter)mGridView.getAdapter();
        if (adapter != null) {

            adapter.downloadSelected(photo);
            }
        }
    }

    //multi-select
    @Override
    public boolean isMultiSelectAllowed() {
        // Multi-select is off for local albums and when no album was passed in.
        return mAlbum != null && !LocalContent.isLocal(mAlbum.getServerId());
    }

    @Override
    protected AbsListView getMultiSelectList() {
      return mGridView;
    }

    @Override
    public boolean isDownloadSupported() {
        // Download needs both a non-local view filter and an album.
        return !ViewFilter.isLocalViewFilter(getViewFilter()) && mAlbum != null;
    }

    @Override
    public boolean isDownloadAvailable() {
        if (mAlbum != null && getZumoService() != null) {
            try {
                DownloadState state = DownloadState.NONE;
                if (getZumoService() != null) {
                    // Download stays available unless the service reports the ALL state for the
                    // album; a remote failure makes it unavailable.
                    state = DownloadState.fromInt(getZumoService().getDownloadStateForPhotoAlbum(mAlbum, true));
                }
                return state != DownloadState.ALL;
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to get download state for photo album ", e);
            }
        }
        return false;
    }

    @Override
    public void download() {
        if (mAlbum != null) {
            try {
                // Asks the service to download the whole album; a remote failure is only logged.
                getZumoService().downloadPhotoAlbum(null, mAlbum, null);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to download photo album "+mAlbum, e);
            }
        }
    }

    @Override
    public Category getCategory() {
        return mCategory;
    }

    private void startSlideShow() {
        Intent fissintent = new Intent();
        fissintent.setClass(getActivity(), PhotoSwipeActivity.class);
        fissintent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", 0);
        // The first grid item, when present, is passed as the starting photo, along with the
        // slideshow flag and the album.
        ZumoPhoto media = (ZumoPhoto)mGridView.getAdapter().getItem(0);
        if (media != null) {
            fissintent.putExtra(ZumoPhoto.class.getSimpleName(), media);
        }
        fissintent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.SlideShowOn", true);
        fissintent.putExtra(ZumoPhotoAlbum.class.getSimpleName(), mAlbum);
        startActivityForResult(fissintent, 0);
    }

    @Override
    protected void saveListPosition(Bundle bundle) {
        if (mGridView != null) {
            // Saves only when the grid is scrolled away from the very top. For example, position 0
            // with top 0 saves nothing, while position 3 with top -40 stores both values. Keys are
            // suffixed with the view filter so that each filter keeps its own position, and
            // without a bundle the values go straight to the grid.
            int position = mGridView.getFirstVisiblePosition();
            View viewHolder = mGridView.getChildAt(0);
            if (viewHolder != null) {
                int top = viewHolder.getTop();
                if(position > 0 || top != 0) {
                   if (bundle != null) {
                       bundle.putInt("SAVED_GRID_POSITION_KEY"+getViewFilter(), position);
                       bundle.putInt("SAVED_GRID_POSITION_OFFSET_KEY"+getViewFilter(), top);
                   } else {
                       mGridView.setRestorePosition(position, top);
                   }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && mGridView != null) {
            // Missing keys default to 0, the top of the grid.
            int position = savedInstanceState.getInt("SAVED_GRID_POSITION_KEY"+getViewFilter(), 0);
            int top = savedInstanceState.getInt("SAVED_GRID_POSITION_OFFSET_KEY"+getViewFilter(), 0);
            mGridView.setRestorePosition(position, top);
        }
    }

    @Override
    public RefreshType refreshType() {
        // Only the VIDEO category refreshes as videos; every other category refreshes as photos.
        RefreshType refreshType = RefreshType.Photos;
        if (mCategory == Category.VIDEO)
            refreshType = RefreshType.Videos;
        return refreshType;
    }
}
