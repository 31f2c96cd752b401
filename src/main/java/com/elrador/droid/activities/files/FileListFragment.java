/*
 * Shows the contents of one folder on a remote server or on local content, and opens, downloads,
 * uploads or filters its files. onCreate reads the server and folder ids, onCreateView inflates
 * the layout, and onZumoCreate builds the FileListAdapter and loads the folder from the service on
 * a background thread. The adapter's data-set observer drives the loading, empty and error screens
 * and the download action item. A broadcast receiver, registered in onResume and removed in
 * onPause, reloads the folder after a sync. Opening a remote file downloads it through the service
 * with a progress dialog, then hands its Uri to an external viewer.
 */
package com.elrador.droid.activities.files;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.DownloadState;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.music.SongPlayerActivity;
import com.elrador.droid.activities.photos.PhotoGalleryActivity;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.files.FileListAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.Downloadable;
import com.elrador.droid.interfaces.ListFilterCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.interfaces.UploadCapable;
import com.elrador.droid.managers.ActivityResultManager;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.DialogManager.DialogType;
import com.elrador.droid.services.IZumoServiceDownloadProgressCallback;
import com.elrador.droid.services.IZumoServiceThumbnailCallback;
import com.elrador.droid.services.IZumoServiceUploadProgressCallback;
import com.elrador.droid.utils.ActivityHelper;
import com.elrador.droid.utils.ContentErrors;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.utils.URIHelper;
import com.elrador.file.LocalFile;
import com.elrador.utils.MIMEHelper;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * List fragment for a single folder. The folder shown is held by mFileListAdapter, so
 * getCurrentDirectory is null until the background lookup in onZumoCreate has finished.
 */
public class FileListFragment
       extends ZumoListFragment
       implements DownloadSelectionCapable,
                  Downloadable,
                  ListFilterCapable,
                  UploadCapable
{
    private static final String TAG = FileListFragment.class.getSimpleName();
    

    /**
     * Root view inflated in onCreateView. The observer and onConfigurationChanged use it to find
     * the loading, empty and error views.
     */
    private ViewGroup mContentView;
    
    /**
     * Created in onZumoCreate, so it is null before then and every method that may run earlier
     * checks it first.
     */
    private FileListAdapter mFileListAdapter;

    /**
     * Both come from the fragment arguments. A null server id means no folder is looked up, and a
     * folder id of -1 selects the server root.
     */
    private String  mServerId   = null;
    private long    mDirectoryId = -1;

    /**
     * Progress dialog of the current external open. The download callbacks read this field, not a
     * local copy, so a second open replaces the dialog they dismiss.
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * Found in onCreateView and handed to the adapter in onZumoCreate.
     */
    private LinearLayout mLoadingScreen = null;

    /**
     * Set in onPrepareOptionsMenu only for a non-root, non-local folder; the observer edits the
     * download item only while this is non-null.
     */
    private Menu mCurrentActionMenu = null;
    /**
     * Starts at -1, so the first orientation seen in onConfigurationChanged always counts as a
     * change.
     */
    private int mOrientation = -1;
   
    /**
     * Reloads the current folder when a file-sync broadcast concerns it. It is registered in
     * onResume and unregistered in onPause, so it is active only while the fragment is resumed.
     */
    private BroadcastReceiver mOnFileSystemChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);
            // A broadcast without extras is ignored. Missing keys fall back to -1 for the file id
            // and false for the push flag.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                long updateFileId =
                                    extras.getLong("com.elrador.file.RemoteFile.fileId", -1L);
                String serverId =
                                    extras.getString("com.elrador.file.RemoteFile.serverId");
                boolean requestFromServerPush =
                                    extras.getBoolean("com.elrador.droid.sync.PushHandler.serverPush", false);

                if (mFileListAdapter != null) {
                    ZumoFile currentDir = mFileListAdapter.getCurrentDirectory();

                    if (refreshRequired(currentDir, updateFileId, serverId)) {
                        // Forces a reload of the same folder. The push flag is passed negated, so
                        // a server-pushed change reaches the adapter with false as the last
                        // argument.
                        mFileListAdapter.setCurrentDirectory(currentDir, true, !requestFromServerPush);
                    }
                }
            }
        }

        // True only when a folder is shown and one of three holds: the folder's parent id is -1,
        // the broadcast named no file (id -1), or the file id and server id both match the folder.
        // Example: showing folder 42 on server "a", an update for file 42 on "b" is skipped, but
        // one for 42 on "a" reloads.
        private boolean refreshRequired(ZumoFile currentDir, long updateFileId, String serverId) {
            return currentDir != null
                   && (currentDir.getParentFileId() == -1L
                       || updateFileId == -1L
                       || (currentDir.getFileId() == updateFileId
                           && StringUtils.equals(currentDir.getServerId(), serverId)));
        }
    };

    /**
     * Runs on every adapter change and keeps the screen in line with the data: first the error
     * state, then loading versus empty, then the download action item.
     */
    DataSetObserver mDataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // Error codes -20 and -21 replace the list with the error screen at once, even while
            // the adapter is still updating. Any other code only hides the error bar.
            int errorCode = ContentErrors.getContentErrorCode(mServerId, FileCategory.Other, null,
                                                              false);
            
            if (errorCode == -20 || errorCode == -21)
            {
                mContentView.findViewById(R.id.loading_screen).setVisibility(View.GONE);
                ContentErrors.displayErrorScreen(mContentView, FileCategory.Other, mServerId,
                                                 mOrientation, null, false, errorCode);                
            }
            else
            {
                View empty = mContentView.findViewById(R.id.error_bar); 
                
                if (empty != null)
                {
                    empty.setVisibility(View.GONE);
                }
            }
            
            // While the adapter is updating, the loading screen stays up. Once it stops, an empty
            // list shows the error or empty screen, and a non-empty list hides the empty views.
            if (mContentView != null && mFileListAdapter != null && !mFileListAdapter.isUpdating())
            {
                mContentView.findViewById(R.id.loading_screen).setVisibility(View.GONE);
                
                if (mFileListAdapter.getCount() == 0)
                {
                    ContentErrors.displayErrorScreen(mContentView, FileCategory.Other, mServerId,
                                                     mOrientation, mFileListAdapter, false,
                                                     errorCode);
                }
                else
                {
                    mContentView.findViewById(R.id.empty_list).setVisibility(View.INVISIBLE);
                    mContentView.findViewById(R.id.empty_list_text).setVisibility(View.INVISIBLE);
                }
            }
            
            //make sure that a menu is loaded before we try and update it
            if (mCurrentActionMenu != null)
            {
                // Item 11 is the download action this observer adds. Removing it first and
                // re-adding only when a download is available avoids duplicates and drops the item
                // once the folder is fully downloaded.
                mCurrentActionMenu.removeItem(11);

                // isDownloadAvailable asks the service for the folder's download state, so this
                // runs a remote call on each data change.
                if (isDownloadAvailable())
                {
                    MenuItem downloadItem =
                                mCurrentActionMenu.add(Menu.NONE,
                                                       11,
                                                       Menu.NONE, R.string.menu_download);
                    downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    downloadItem.setIcon(R.drawable.ic_menu_download);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Without arguments, mServerId stays null and the background lookup in onZumoCreate logs
        // an error and returns no folder. A missing file id keeps -1.
        Bundle args = getArguments();
        if (args != null) {
            mServerId = args.getString("com.elrador.file.RemoteFile.serverId");
            mDirectoryId = args.getLong("com.elrador.file.RemoteFile.fileId", mDirectoryId);
        }
    }
    
    @Override
    protected void onZumoCreate()
    {
        // Puts in a custom title view and clears its text; setTitle later writes into that same
        // view.
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
                                    ActionBar.DISPLAY_SHOW_TITLE |
                                    ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(R.layout.actionbar_general_title);
        ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title)).setText("");
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The observer is registered before the first load so the screens react to it. onDestroy
        // unregisters it.
        mFileListAdapter = new FileListAdapter(this);
        
        mFileListAdapter.registerDataSetObserver(mDataObserver);

        mFileListAdapter.setLoadingScreen(mLoadingScreen);

        // Looks up the folder off the UI thread: by id when mDirectoryId is set, otherwise the
        // server root. A RemoteException or a null server id returns null, and that null is still
        // given to the adapter.
        new AsyncTask<Void, Void, ZumoFile>() {
            @Override
            protected ZumoFile doInBackground(Void... params) {
                ZumoFile dir = null;
                if (mServerId != null) {
                    try {
                        if (mDirectoryId != -1L) {
                            dir = getZumoService().getFileById(mServerId, mDirectoryId);
                        } else {
                            dir = getZumoService().getServerRoot(mServerId);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "No server or file id provided for FileListFragment");
                }
                return dir;
            }
            @Override
            protected void onPostExecute(ZumoFile dir) {
                // Runs on the UI thread. It forces a load, then rebuilds the options menu so
                // onPrepareOptionsMenu sees the new folder.
                mFileListAdapter.setCurrentDirectory(dir, true, false);

                // The activity may be gone by the time the lookup finishes.
                if (getActivity() != null)
                {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }.execute();

        // Also started again in onZumoStart; onStop stops it.
        setListAdapter(mFileListAdapter);
        mFileListAdapter.startListeningToServerStatus();
        
        getListView().setFocusable(true);
        getListView()
                .setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Delegates so that subclasses can override onItemClickImpl.
                        onItemClickImpl(parent, view, position, id);
                    }
                });
    }
    
    @Override
    protected void onZumoStart()
    {
        if (mFileListAdapter != null)
        {
            mFileListAdapter.startListeningToServerStatus();
        }

        // Goes through the base refresh, which reaches doRefresh here.
        refresh();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Only an actual orientation change redraws the empty screen, and only when the list is
        // empty and not updating, so the layout matches the new orientation.
        if (mOrientation != newConfig.orientation)
        {
            if (mContentView != null && mFileListAdapter != null && !mFileListAdapter.isUpdating()
                && mFileListAdapter.getCount() == 0)
            {
                ContentErrors.displayErrorScreen(mContentView, FileCategory.Other, mServerId,
                                                 newConfig.orientation, mFileListAdapter);
            }
            mOrientation = newConfig.orientation;
        }
    }

    @Override
    public void onPause()
    {   
        // Pairs with registration in onResume.
        getActivity().unregisterReceiver(mOnFileSystemChanged);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        if (mFileListAdapter != null)
        {
            // Pairs with startListeningToServerStatus in onZumoCreate and onZumoStart.
            mFileListAdapter.stopListeningToServerStatus();
        }
        
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
                             ViewGroup container, 
                             Bundle savedInstanceState) {
        // Inflated without a parent. The root is kept so that other methods can look up views in
        // it.
        mContentView = (ViewGroup)inflater.inflate(R.layout.file_fragment, null);
        
        mLoadingScreen = (LinearLayout) mContentView.findViewById(R.id.loading_screen);
        
        
        initListStateViews( mContentView);
        
        // Marks the next doRefresh as the first after view creation, so it does not reload the
        // folder or refresh servers.
        mFirstRefresh = true;
        
        return mContentView;
    }
    
    /**
     * True from onCreateView until the first doRefresh runs.
     */
    private boolean mFirstRefresh;

    @Override
    public void onResume()
    {
        super.onResume();    
        
        // Only this sync action reaches mOnFileSystemChanged.
        IntentFilter intentFilter = new IntentFilter("com.elrador.droid.action.ACTION_SYNC_FILES");
        getActivity().registerReceiver(mOnFileSystemChanged, intentFilter);
    }
    
    @Override
    public void onDestroy()
    {
        if (mFileListAdapter != null)
        {
            // Detaches the observer so the adapter no longer calls into this fragment's views
            // after destruction.
            mFileListAdapter.unregisterDataSetObserver(mDataObserver);
        }
        
        super.onDestroy();
    }

    protected void onItemClickImpl(AdapterView<?> parent, View view, int position, long id) {

        // In multi-select mode, clicks change the selection and never open anything. Folders are
        // unchecked right away, so only files can be selected.
        if (mMultiSelect != null) {
            ZumoFile file = mFileListAdapter.getItem(position);

            if (file.isDirectory()) {
                getListView().setItemChecked(position, false);
            }

            mMultiSelect.selectionUpdated();
        } else {
        	// The adapter handles the click first and reports whether it was in download selection
        	// mode; only a plain click opens the item.
        	boolean inDownloadSelectionMode = mFileListAdapter.onItemClick(view, position, id);

	        if (!inDownloadSelectionMode)
	        {
	            ZumoFile zumoFile = mFileListAdapter.getItem(position);
	            
	            onClickImpl(zumoFile);
	        }
        }
    }

    private void onClickImpl(ZumoFile file) {
        // checkFileAvailability gates every open path, from a click or from the context menu.
        if (checkFileAvailability(file, file.getFileName())) {
            if (file.isDirectory()) {
                // A folder opens in a new FolderListActivity with the current folder's server id
                // and the child's file id, not in this fragment.
                Intent intent = new Intent(getActivity(), FolderListActivity.class);
                intent.putExtra("com.elrador.file.RemoteFile.serverId", getCurrentDirectory().getServerId());
                intent.putExtra("com.elrador.file.RemoteFile.fileId", file.getFileId());

                startActivity(intent);
             } else if (file.getCategory().equals(FileCategory.Photo)) {
                Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
                intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId",
                                getCurrentDirectory().getFileId());
                intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.StartFileId", file.getFileId());
                intent.putExtra("com.elrador.droid.activities.PhotoGalleryActivity.ServerId",
                                getCurrentDirectory().getServerId());
                startActivity(intent);
             } else {  
                // Every other category goes through openFile's per-category handling.
                openFile(file);
             }
        }
   }

    public void setTitle(CharSequence title)
    {
        // Relies on the custom action bar view set in onZumoCreate; without it, getCustomView
        // returns null.
        TextView titleView = (TextView) getActivity().getActionBar().getCustomView()
                        .findViewById(R.id.action_bar_title);

        titleView.setText(title);
    }
       
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Local content loses menu item 1.
        if (LocalContent.isLocal(mServerId))
        {
            menu.removeItem(1);
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        
        ZumoFile folder = getCurrentDirectory();
        // The menu is kept only for a real, non-root, remote folder. Otherwise it is cleared, so
        // the observer leaves the menu alone.
        if (folder == null || ZumoFile.isRoot(folder) || LocalContent.isLocal(mServerId))
        {
            mCurrentActionMenu = null;
        }
        else
        {
            mCurrentActionMenu = menu;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        ZumoFile zumoFile;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Position comes from the long-pressed row. An unavailable file gets no context menu at
        // all.
        zumoFile = mFileListAdapter.getItem(info.position);

        if (!checkFileAvailability(zumoFile, zumoFile.getFileName()))
        {
            return;
        }
        
        MenuInflater inflater = getActivity().getMenuInflater();
        // The base menu is always added; the download and local-content menus are added on top of
        // it.
        inflater.inflate(R.menu.file_ctx_menu_base, menu);

        DownloadState state;
        
        // For a file, the user-download flag alone decides the state: ALL if downloaded, otherwise
        // NONE.
        if (zumoFile.isUserDownload())
        {
            state = DownloadState.ALL;
        }
        else
        {
            state = DownloadState.NONE;
        }
                
        if (zumoFile.isDirectory())
        {
            // A local folder gets only the base menu.
            if (LocalContent.isLocal(zumoFile.getServerId()))
            {
                return;
            }
            
            try
            {
                // For a remote folder, the service computes the download state of its contents. If
                // the call fails, the state stays as set from the folder's own flag.
                state = DownloadState.fromInt(getZumoService()
                                                .getDownloadStateForFolder(zumoFile, false));
            }
            catch (RemoteException e)
            {
                // eat it
            }
        }
        
        // Local files get the local-content actions. Remote items get download actions only when
        // not fully downloaded and either a folder or downloadable by the adapter. Example: a
        // partly downloaded remote folder has a state other than ALL, so its download menu
        // appears.
        if (LocalContent.isLocal(zumoFile.getServerId()))
        {
            if (!zumoFile.isDirectory())
            {
                inflater.inflate(R.menu.file_ctx_menu_local_content, menu);
            }
        }
        else if (DownloadState.ALL != state
                 && (zumoFile.isDirectory() || mFileListAdapter.isItemDownloadable(zumoFile)))
        {
            inflater.inflate(R.menu.file_ctx_menu_download, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        // Ignores menu selections once the fragment is no longer active.
        if (!isActive())
        {
            return false;
        }

        ZumoFile selectedFile;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        selectedFile = mFileListAdapter.getItem(info.position);

        // Ids this fragment does not handle are passed on to the superclass.
        if (handleAction(selectedFile, item.getItemId()))
        {
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * Maps context-menu ids to actions and returns false for any other id so the caller can fall
     * back.
     */
    private boolean handleAction(ZumoFile file, int actionId)
    {
        switch (actionId)
        {
            case R.id.menu_open_item:
                onClickImpl(file);
                return true;

            case R.id.menu_open_item_external:
                openFileExternally(file);
                return true;

            case R.id.menu_download_item:
                downloadFile(file);
                return true;
                
            case R.id.menu_download_item_delete:
                deleteDownload(file);
                return true;

            default:
                return false;
        }
    }
    
    
    @Override
    public void showFilterDialog()
    {
        Resources res = getResources();
        // The adapter's filters are indexed by FileCategory ordinal. This copy reorders them into
        // the dialog's fixed order: Document, Music, Video, Photo, Other.
        boolean[] filters = mFileListAdapter.getFileCategoryFilters();
        final boolean [] realFilters = new boolean[] {
                filters[FileCategory.Document.ordinal()],
                filters[FileCategory.Music.ordinal()],
                filters[FileCategory.Video.ordinal()],
                filters[FileCategory.Photo.ordinal()],
                filters[FileCategory.Other.ordinal()]};
    
        // Labels in the same order as realFilters; the two arrays must stay aligned by index.
        final String filterStrings[] = new String [] {
                res.getString(R.string.filter_documents),
                res.getString(R.string.filter_music),
                res.getString(R.string.filter_videos),
                res.getString(R.string.filter_photos),
                res.getString(R.string.filter_other)};
    
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
    
        alertBuilder.setTitle(R.string.filter);
        
        // The listener does nothing. The dialog writes each tick into realFilters itself, and the
        // Set button reads that array.
        alertBuilder.setMultiChoiceItems(filterStrings, realFilters, new DialogInterface.OnMultiChoiceClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which, boolean isChecked) {
           }
        });
    
        alertBuilder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
              int fileCategory;
              // Translates each dialog index back to a category ordinal; index 4 falls to the
              // default branch and maps to Other. Example: unticking Music at index 1 calls
              // onFilterChanged(Music.ordinal(), false).
              for (int i = 0; i < realFilters.length; ++i) {
                  switch (i) {
                      case 0:
                          fileCategory = FileCategory.Document.ordinal();
                          break;
                      case 1:
                          fileCategory = FileCategory.Music.ordinal();
                          break;
                      case 2:
                          fileCategory = FileCategory.Video.ordinal();
                          break;
                      case 3:
                          fileCategory = FileCategory.Photo.ordinal();
                          break;
                      default:
                          fileCategory = FileCategory.Other.ordinal();
                          break;
                  }
    
                  onFilterChanged(fileCategory, realFilters[i]);
              }
              dialog.dismiss();
           }
        });
    
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    
        AlertDialog filterDialog = alertBuilder.create();
    
        // Any dismissal refreshes the list, whether by Set, Cancel or back. On Cancel nothing has
        // changed, so the list simply reloads.
        filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               refresh();                    
            }
        });
    
        filterDialog.show();
    }
   
    /**
     * Writes one filter into the adapter. The list does not change until the next refresh.
     */
    public void onFilterChanged(int filterFileCategory, boolean value) {
        mFileListAdapter.setFileCategoryFilter(filterFileCategory, value);
    }

    /**
     * Opens a file by category. Documents and other files go to an external viewer, videos to the
     * video player with every video id in the list, photos to a preview, and music to the song
     * player after a DRM check. A null file is ignored.
     */
    public void openFile(final ZumoFile file)
    {
        if (file != null)
        {
            FileCategory category = file.getCategory(); 

            switch (category)
            {
                case Document:
                case Other:
                    openFileExternally(file);
                    break;

                case Video:
                    ActivityHelper.launchVideo(getActivity(), file, mFileListAdapter.getAllVideoFileIds(file),
                                               false);
                    
                    break;

                case Photo:
                    openPreviewExternally(file);

                    break;

                case Music:
                    try {
                        // Uses the song's DRM flag when the service knows the song. Otherwise it
                        // asks for the file's media info. Either protected case shows an alert and
                        // does not launch the player.
                        ZumoSong song = getZumoService().getSongByFile(file);
                        
                        if (song != null && song.isDrmProtected()) {
                            DialogManager.setTitle(getActivity(), R.string.cant_play_drm_protected_title);
                            DialogManager.setMessage(getActivity(), R.string.cant_play_drm_protected_message, 
                                    SongTextHelper.getTitleText(getActivity(), song));
                            DialogManager.showDialog(getActivity(), DialogType.ALERT);
                            
                            break;
                        } else if (song == null && getZumoService().getMediaInfo(file, false).isDrm()) {
                            DialogManager.setTitle(getActivity(), R.string.cant_play_drm_protected_title);
                            DialogManager.setMessage(getActivity(), R.string.cant_play_drm_protected_message, 
                                    file.getFileName());
                            DialogManager.showDialog(getActivity(), DialogType.ALERT);

                            break;
                        }
                    } catch (Exception e) {
                        // eat it
                    }
                    
                    Intent intent = new Intent(getActivity(), SongPlayerActivity.class);
    
                    intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongFileId", file.getFileId());
                    intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongNameFile", file.getFileName());
                    intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.ServerId", file.getServerId());
                    intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", file.getParentFileId());
                    
                    // Inside the downloaded-files root, the parent id is replaced with 1 and the
                    // downloaded view filter is added.
                    if (ZumoFile.isUserDownloadedRoot(getCurrentDirectory())){
                        intent.putExtra("com.elrador.droid.activities.SongPlayerActivity.SongParentId", 1L);
                        intent.putExtra(ViewFilter.class.getSimpleName(), ViewFilter.getDownloadedViewFilter());
                    }
    
                    // Brings an existing player to the front instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    
                    startActivity(intent);
                    break;
                    
                default:
                    break;
            }

        }
    }

    @Override
    public boolean isMultiSelectAllowed()
    {
        // Local content does not allow multi-select.
        return !LocalContent.isLocal(mServerId);
    }
    
    @Override
    protected PagingAdapter<?> getPagingAdapter()
    {
        return mFileListAdapter;
    }

    @Override
    public boolean isUploadAllowed()
    {
        // Uploads are refused at a server root.
        return !ZumoFile.isRoot(getCurrentDirectory());
    }

    @Override
    public boolean isFilterAllowed()
    {
        // Filtering is offered only in a folder whose server platform is set to "Downloaded";
        // everything else, including a missing adapter or folder, returns false.
        boolean result = false;
        
        if (mFileListAdapter != null)
        {
            ZumoFile file = getCurrentDirectory();
            
            if (file != null && file.hasSetServerPlatform()
                && "Downloaded".equals(file.getServerPlatform()))
            {
                result = true;
            }
        }
        
        return result;
    }
    
    public void downloadFile(ZumoFile zumoFile)
    {
        // The download goes ahead only when checkFileDownloadable accepts the file with the given
        // limit.
        if (zumoFile != null
           && checkFileDownloadable(zumoFile, zumoFile.getFileName(), 5242880L))
        {
            if (mFileListAdapter != null) {
                mFileListAdapter.downloadSelected(zumoFile);
            }
        }
    }
    
    public void deleteDownload(ZumoFile zumoFile)
    {
        if (zumoFile != null)
        {
            // Wraps the single file in a list because the adapter deletes downloads in batches.
            List<ZumoFile> files = new ArrayList<ZumoFile>();
            files.add(zumoFile);
            if (mFileListAdapter != null) {
                mFileListAdapter.deleteDownloadForItems(files);
            }
        }
    }
    
    @Override
    public void uploadFile(final File srcFile, boolean foreground)
    {
        // Uploads into the folder shown right now. The folder is captured once so that cancelling
        // targets the same folder.
        final ZumoFile directory = getCurrentDirectory();

        // DialogManager keeps message state between calls, so it is reset before the message for
        // this dialog is set.
        DialogManager.reset();
        DialogManager.setMessage(getActivity(), R.string.uploading_file_progress, srcFile.getName());

        final ProgressDialog uploadDialog = (ProgressDialog) DialogManager.createDialog(getActivity(), DialogType.PROGRESS.ordinal());
        // Cancelling the dialog asks the service to cancel the upload by absolute path and target
        // folder.
        uploadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
               try {
                  getZumoService().cancelUploadForUserInteraction(srcFile.getAbsolutePath(), 
                                                                  directory);
              } catch (RemoteException e) {
                  Log.e(TAG, "Failed to cancel upload of file " + srcFile, e);
              }
                
            }
        });
      
        uploadDialog.show();

        try
        {
            // The callback stub is called by the service, apart from the UI thread. That is why
            // finishing goes through runOnUiThread.
            getZumoService().uploadFileForUserInteraction(srcFile.getAbsolutePath(), directory, 
                                                          true,
                                               new IZumoServiceUploadProgressCallback.Stub()
            {
                @Override
                public void onUploadWillBegin(String path) {}

                @Override
                public void onUploadDidFinish(String path, ZumoFile file)
                {
                    Log.i(TAG, "Upload finished, path=" + path + ", file=" + file);
                    
                    // If the fragment has been detached, there is no activity to post to and the
                    // dialog is left as it is.
                    final Activity activity = getActivity();
                    if (activity == null)
                    {
                        return;
                    }
                    activity.runOnUiThread(new SafeRunnable()
                    {
                        @Override
                        public void safeRun()
                        {
                            uploadDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onUploadProgress(String path, long bytesTransferred, long totalBytes)
                        throws RemoteException
                {
                    // A total of zero is skipped. Otherwise the dialog's max is the total and its
                    // progress the bytes sent, e.g. 500 of 2000.
                    if (totalBytes != 0)
                    {
                        uploadDialog.setMax((int) totalBytes);
                        uploadDialog.setProgress((int) bytesTransferred);
                    }
                }

                @Override
                public void onUploadWasCancelled(String path)
                {
                    Log.i(TAG, "Upload was cancelled for path=" + path);
                    // A cancelled upload goes down the finish path with no file, so the dialog is
                    // dismissed the same way.
                    onUploadDidFinish(path, null);
                }
            });
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Failed to upload file " + srcFile, e);
        }
    }
    
    /**
     * Local files open straight from their content Uri. Remote files are first downloaded by the
     * service behind a cancellable progress dialog and opened when the download callback returns a
     * Uri. Remote files no app can view are not opened at all.
     */
    protected void openFileExternally(ZumoFile zumoFile)
    {
        if (LocalContent.isLocal(zumoFile.getServerId()))
        {
            Uri uri = LocalFile
                      .getUriFromFile(ZumoDroid.getInstance().getApplicationContext(),
                                      zumoFile);

            if (uri != null)
            {
                final ZumoFile file = zumoFile;
                
                getActivity().runOnUiThread(new SafeRunnable() {
                    
                    @Override
                    public void safeRun() {
                        sendToExternalViewer(file, uri);
                        
                    }
                });
            }
        }
        else
        {
            // Checks before downloading that some installed app handles the file's MIME type, so
            // nothing is fetched that could not be shown.
            if (isFileViewable(zumoFile))
            {
                DialogManager.reset();
                DialogManager.setMessage(getActivity(), R.string.preparing_file_external);
                
                final ZumoFile zFile = zumoFile;

                // Stored in the field so the callbacks below can update and dismiss it.
                progressDialog = (ProgressDialog) DialogManager.createDialog(getActivity(), DialogType.PROGRESS.ordinal());
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try
                        {
                            // Cancelling the dialog cancels the service download, which leads to
                            // onDownloadWasCancelled.
                            getZumoService().cancelFileDownloadForUserInteraction(zFile);
                        }
                        catch (RemoteException e)
                        {
                            Log.e(TAG, "Failed to cancel download of file " + zFile, e);
                        }                        
                    }
                });
                progressDialog.show();

                try
                {
                    getZumoService().downloadFileForUserInteraction(zumoFile,
                                                        new IZumoServiceDownloadProgressCallback.Stub() {

                        @Override
                        public void onDownloadWillBegin(String serverId, long fileId) { }

                        @Override
                        public void onDownloadDidFinish(String serverId, long fileId, final Uri uri)
                        {
                            final Activity activity = getActivity();
                            if (activity == null)
                            {
                                return;
                            }
                            activity.runOnUiThread(new SafeRunnable() {

                                @Override
                                public void safeRun() {
                                    progressDialog.dismiss();
                                    
                                    // A null Uri means the download failed or was cancelled. The
                                    // no-storage toast appears only for a user download while
                                    // external storage is unavailable.
                                    if (uri == null)
                                    {
                                        if (zFile.isUserDownload() 
                                            && !Storage.isExternalStorageAvailable())
                                        {
                                            DialogManager.displayToast(activity, Toast.LENGTH_LONG,
                                                                       R.string.manage_downloads_no_sd);
                                        }
                                    }
                                    else
                                    {
                                        sendToExternalViewer(zFile, uri);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onDownloadWasCancelled(String serverId, long fileId)
                        {
                            // Cancel goes through the finish path with a null Uri: the dialog is
                            // dismissed and no viewer opens.
                            onDownloadDidFinish(serverId, fileId, null);
                        }

                        @Override
                        public void onDownloadProgress(String serverId, long fileId, 
                            long bytesTransferred, long totalBytes) throws RemoteException
                        {
                            // Same scaling as the upload progress: the dialog's max is the total,
                            // and a total of zero is skipped.
                            if (progressDialog != null && totalBytes != 0)
                            {
                                progressDialog.setMax((int) totalBytes);
                                progressDialog.setProgress((int) bytesTransferred);
                            }
                        }

                    });
                }
                catch (RemoteException e)
                {
                    Log.e(TAG, "Failed to download file " + zumoFile, e);
                }
            }
        }
    }

    /**
     * Photos open from a thumbnail-sized image fetched by the service behind an indeterminate
     * progress dialog, not from the full file.
     */
    protected void openPreviewExternally(ZumoFile zumoFile)
    {
        DialogManager.reset();
        DialogManager.setMessage(getActivity(), R.string.preparing_file_external);
        
        final ZumoFile file = zumoFile;

        // Registered on DialogManager before showDialog so the shown dialog cancels the thumbnail
        // request.
        DialogManager.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
               try {
                  getZumoService().cancelThumbnailForFile(file, ThumbnailSize.thumbnail());
              } catch (RemoteException e) {
                  Log.e(TAG, "Failed to cancel download of file " + file, e);
              }
                
            }
        });              
        
        DialogManager.showDialog(getActivity(), DialogType.INDETERMINATE_PROGRESS);

        try 
        {
           getZumoService().getThumbnailForFile(zumoFile, ThumbnailSize.thumbnail(),
                                                new IZumoServiceThumbnailCallback.Stub() {
               
              @Override
              public void onThumbnailDidFinish(String serverId,
                  long fileId, int height, int width, Uri path) {
                 
                 // Dismisses the dialog first, then opens the viewer. With a null path,
                 // sendToExternalViewer returns without doing anything.
                 DialogManager.dismissDialog(getActivity(), DialogType.INDETERMINATE_PROGRESS);
                 sendToExternalViewer(file, path);
              }

                @Override
                public void onThumbnailCancelled(String serverId,
                                long fileId, int height, int width) {
                    // Cancellation goes through the finish path with a null path, which only
                    // dismisses the dialog.
                    onThumbnailDidFinish(serverId, fileId, height, width, null);
                }
           });
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to download file " + zumoFile, e);
        }
    }

    /**
     * Returns early on a missing file or Uri. Otherwise the launch is posted to the UI thread,
     * because callers include service callbacks.
     */
    private void sendToExternalViewer(ZumoFile file, Uri path) {
        if (file == null || path == null) {
           return;
        }

        final Uri URI = path;
        final ZumoFile FILE = file;
        getActivity().runOnUiThread(new Runnable() {
                
           @Override
           public void run() {
               startExternalViewer(FILE, URI);
           }
        });
    }
    
    private void startExternalViewer(ZumoFile file, Uri uri) {
        if (file == null || uri == null) {
           return;
        }
        
        // Builds an ACTION_VIEW intent that lets the receiving app write to the file.
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);

        // Let the receiving app write to the file
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        
        // A file with no known MIME type is sent as application/octet-stream so that generic
        // viewers can still match it.
        String mimeType = MIMEHelper.getMimeType(file);
        
        i.setDataAndType(uri, mimeType != null ?
                                  mimeType :
                                  "application/octet-stream");
        
        File filePath = new File(uri.getPath());
        
        // Only an existing file Uri gets its permissions changed, the fileId, serverId and
        // lastModified extras, and an entry in ActivityResultManager. Content Uris are sent
        // without them.
        if (URIHelper.isFile(uri) && filePath.exists())
        {
            try
            {
                Runtime.getRuntime().exec(new String[] {"chmod", "777",
                                                        filePath.getAbsolutePath()});
            }
            catch (IOException e)
            {
                // eat it
            }
            
            i.putExtra("com.elrador.file.RemoteFile.fileId", file.getFileId());
            i.putExtra("com.elrador.file.RemoteFile.serverId", file.getServerId());
            i.putExtra("com.elrador.file.RemoteFile.lastModified", filePath.lastModified());
            
            // Stores the file, its ZumoFile and its modification time before launching, so these
            // values are available when the viewer returns.
            ActivityResultManager.setLastOpenedFile(filePath);
            ActivityResultManager.setLastOpenedZumoFile(file);
            ActivityResultManager.setLastOpenedModificationTime(filePath.lastModified());
        }
        
        try {
            // Started for a result so the viewer's return comes back to this fragment. If no app
            // matches, an alert is shown.
            startActivityForResult(i, 2);
        } catch (ActivityNotFoundException anfe) {
            Log.w(TAG, "Could not find application to open file.");
            DialogManager.setTitle(getActivity(), R.string.no_app_found_title);
            DialogManager.setMessage(getActivity(), R.string.no_app_found_message);
            DialogManager.showDialog(getActivity(), DialogType.ALERT);
        } catch (SecurityException s) {
            Log.e(TAG, "Unable to delete temporary file.", s);
        }
    }
    
    @Override
    protected void doRefresh()
    {
        // Nothing to refresh before onZumoCreate has built the adapter or while the service is
        // unavailable.
        if (mFileListAdapter == null || getZumoService() == null)
        {
            return;
        }
        
        Log.i(TAG, "Refreshing file list...");

        if (mFileListAdapter != null)
        {
            ZumoFile currentDirectory = mFileListAdapter.getCurrentDirectory();
            // After the first refresh, the folder is read again from the service so changed
            // details show up. On failure, the old folder object is kept.
            if (currentDirectory != null && !mFirstRefresh)
            {
                try
                {
                    currentDirectory = getZumoService().getFileById(currentDirectory.getServerId(),
                                                                   currentDirectory.getFileId());
                }
                catch (RemoteException e)
                {
                    Log.e(TAG, "Error reloading currentDir " + currentDirectory + " from db", e);
                }
            }
            // Always forces a reload; a null folder is passed through as is.
            mFileListAdapter.setCurrentDirectory(currentDirectory, true, false);
            
            // Server refresh is skipped on the first pass, which follows view creation.
            if (!mFirstRefresh)
            {
                mFileListAdapter.refreshServers();
            }
            mFirstRefresh = false;
        }
    }
    
    @Override
    public Refreshable.RefreshType refreshType()
    {
        return Refreshable.RefreshType.Files;
    }
    
    /**
     * Null until the adapter exists and the background lookup has set a folder.
     */
    public ZumoFile getCurrentDirectory() {
        ZumoFile currentDir = null;
        
        if (mFileListAdapter != null)
        {
            currentDir = mFileListAdapter.getCurrentDirectory();
        }
        
        return currentDir;
    }

    @Override
    public CategoryInfo.Category getCategory()
    {
        return CategoryInfo.Category.FILE;
    }

        
    @Override
    public boolean isDownloadSupported()
    {
        // Downloading a whole folder needs a real folder that is not a server root.
        ZumoFile folder = getCurrentDirectory();
        return folder != null && !ZumoFile.isRoot(folder);
    }

    @Override
    public boolean isDownloadAvailable()
    {
        boolean result = false;

        if (isDownloadSupported())
        {
            try
            {
                // Asks the service for the folder's download state (true as the second argument);
                // any state other than ALL counts as available. A RemoteException logs and returns
                // false.
                DownloadState state = DownloadState.fromInt(
                                          getZumoService().getDownloadStateForFolder(
                                          getCurrentDirectory(), true));

                result = state != DownloadState.ALL;
            }
            catch (RemoteException e)
            {
                Log.e(TAG, "Unable to get download state for folder: " 
                           + getCurrentDirectory().getFileName(), e);
            }
        }
        
        return result;
    }

    @Override
    public void download()
    {
        if (isDownloadSupported())
        {
            try
            {
                // Hands the whole current folder to the service for download.
                getZumoService().downloadFile(null, getCurrentDirectory(), true, null);
            }
            catch (RemoteException e)
            {
                Log.e(TAG, "Failed to download folder: " 
                           + getCurrentDirectory().getFileName(), e);
            }
        }
    }

    private boolean isFileViewable(ZumoFile file)
    {
        PackageManager packageManager =
                                        ZumoDroid.getInstance().getApplicationContext()
                                                 .getPackageManager();

        String mimeType = MIMEHelper.getMimeType(file);
        Uri uri = Uri.parse("file://" + file.getFileName());

        if (mimeType == null)
        {
            mimeType = "application/octet-stream";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.setDataAndType(uri, mimeType);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        // An empty match list means no installed app can show the file.
        if (list.isEmpty())
        {
            return false;
        }

        return true;
    }

}
