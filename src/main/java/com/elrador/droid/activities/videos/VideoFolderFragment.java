/*
 * Shows one video folder, or the server's video root, as a grid and keeps it in step with the
 * service. onZumoStart calls refresh, and doRefresh runs setFolderAdapter only while no adapter
 * exists. Its AsyncTask works out the directory off the UI thread: the folder from the arguments,
 * otherwise the server root. Back on the UI thread it builds a VideoFolderListAdapter, attaches it
 * to the grid, registers mDataObserver, wires up item clicks and fills the action bar title.
 * mDataObserver shows error or empty screens on each data change and rebuilds the options menu,
 * and the grid scroll position is saved and restored under keys suffixed with the view filter.
 */
package com.elrador.droid.activities.videos;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.DownloadState;
import com.elrador.constants.FileCategory;
import com.elrador.droid.R;
import com.elrador.droid.activities.photos.PhotoFragmentBase;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.videos.VideoFolderListAdapter;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.utils.ContentErrors;
import com.elrador.droid.views.MC2GridView;

import java.util.List;

public class VideoFolderFragment extends VideoFragmentBase {

    private static final String TAG = VideoFolderFragment.class.getSimpleName();

    /**
     * Folder being shown. It is null until it is read from the arguments or resolved by the
     * background task, and null also makes the options menu treat the screen as the root.
     */
    private ZumoVideo mVideoDirectory;
    private MC2GridView mGridView;
    private VideoFolderListAdapter mVideoFolderListAdapter;
    /**
     * Adapter-building task still in progress. It is set back to null when the task finishes or is
     * cancelled, so setFolderAdapter and onDestroy only ever cancel a task that is still running.
     */
    private AsyncTask<Void, Void, ZumoVideo> mSetAdapterTask = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

		// This handler is passed to the adapter's constructor. A message with what 0 carries a
		// column count in arg1. For example, arg1 of 3 on a 2-column grid sets 3 columns and
		// forces a layout, while a count equal to the current one changes nothing.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (mGridView != null) {
						// Apply a changed column count to the grid
						if (mGridView.getNumColumns() != msg.arg1) {
							mGridView.setNumColumns(msg.arg1);
							mGridView.forceLayout();
						}
					}
				}
			}
		};

		mGridView = (MC2GridView) mContentView.findViewById(R.id.imagegrid);

		// Both folder views and the list view are hidden, so the image grid is the only content
		// shown; bringToFront keeps it above its siblings.
		mContentView.findViewById(R.id.folder_list).setVisibility(View.GONE);
		mContentView.findViewById(R.id.folder_grid).setVisibility(View.GONE);

		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
		mGridView.bringToFront();

		// The instance is retained, so the field is reset here; otherwise a folder from an earlier
		// view creation would survive when the arguments carry none.
		mVideoDirectory = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			mServerId = bundle.getString("com.elrador.file.RemoteFile.serverId");
			mVideoDirectory = (ZumoVideo) bundle.get(ZumoVideo.class.getSimpleName());
		}
		// Saved positions default to 0 and 0, which means the top of the grid. The keys include
		// the view filter, so each filter keeps its own scroll position.
		if (savedInstanceState != null) {
			int albumPosition = savedInstanceState.getInt("SAVED_GRID_POSITION_KEY"
					+ getViewFilter(), 0);
			int albumOffset = savedInstanceState.getInt("SAVED_GRID_POSITION_OFFSET_KEY"
					+ getViewFilter(), 0);
			mGridView.setRestorePosition(albumPosition, albumOffset);
		}
		return mContentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Be sure to call this in the onCreate method of fragments that want
		// to
		// persist across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		// Cancelling means the pending onPostExecute never runs, so no adapter is built for a
		// fragment that is being destroyed.
		if (mSetAdapterTask != null) {
			mSetAdapterTask.cancel(true);
		}
		super.onDestroy();
	}

    @Override
    public void onPause() {
        // A null bundle makes saveListPosition store the position on the grid itself, ready for
        // when the view is shown again.
        saveListPosition(null);
        super.onPause();
    }
    
	/**
	 * This needs the adapter that setFolderAdapter builds, because it dereferences
	 * mVideoFolderListAdapter directly.
	 */
	@Override
	public List<Long> getVideoList(final ZumoVideo selectedVideo) {
		// If we got here by clicking a folder, we use the folder as our nav items.
		return mVideoFolderListAdapter.getAllFileIds(selectedVideo);
	}

	@Override
	public boolean isDownloadSupported() {
		// Download is offered only for a known folder that isRootFolder does not report as the
		// root.
		return (mVideoDirectory != null) && !isRootFolder(mVideoDirectory);
	}

	@Override
	public boolean isDownloadAvailable() {
		// The result is true only when a folder and a service exist and the service reports a
		// state other than ALL. A missing folder, a missing service or a RemoteException all give
		// false.
		boolean shouldShowDownload = true;
		
		if (mVideoDirectory != null && getZumoService() != null) {
			try {
				DownloadState ds = DownloadState.fromInt(
						getZumoService().getDownloadStateForVideoFolder(mVideoDirectory,
								true));
				if (ds == DownloadState.ALL)
					shouldShowDownload = false;
			} catch (RemoteException e) {
				Log.e(TAG, "Unable to get download state for video folder: "
						+ mVideoDirectory.getFileName(), e);
				shouldShowDownload = false;
			}
		} else
			shouldShowDownload = false;
		return shouldShowDownload;
	}

	@Override
	public void download() {
        Log.w(TAG, "Downloaing Video folder");

        // Does nothing until both the folder and the adapter exist, which means until the
        // background task has finished.
        if (mVideoDirectory != null && mVideoFolderListAdapter != null) {
        	mVideoFolderListAdapter.downloadSelected(mVideoDirectory);
        }	
	}

	@Override
	public ListAdapter getListAdapter() {
		return mVideoFolderListAdapter;
	}

	/**
	 * Update the GridView with a new folder list adapter.
	 */
	private void setFolderAdapter() {
		// Cancel the existing task if it's not null
		if (mSetAdapterTask != null) {
			mSetAdapterTask.cancel(true);
		}
		// Kick off a new task to create the folder list adapter.
		mSetAdapterTask = new AsyncTask<Void, Void, ZumoVideo>() {
			// Runs off the UI thread. A folder from the arguments wins over asking the service for
			// the server root. Without a server id the result is null even if a folder was given,
			// and a RemoteException also gives null.
			@Override
			protected ZumoVideo doInBackground(Void... arg0) {
				ZumoVideo root = null;
				if (!isCancelled()) {
					// If we've got the bundle data we need, contact the server
					if (mServerId != null) {
						try {
							if (mVideoDirectory != null) {
								root = mVideoDirectory;
							} else {
								root = getZumoService().getVideoServerRoot(mServerId);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						Log
								.e(TAG, "No server or file id provided for FileListFragment");
					}
				}
				return root;
			}

			@Override
			protected void onPostExecute(ZumoVideo directory) {
				// A detached fragment has no activity, so all UI work is skipped and only the task
				// reference is cleared.
				if (getActivity() == null) {
					mSetAdapterTask = null;
				} else {
					mVideoDirectory = directory;

					// A new adapter is built on every run. The directory is set, mDataObserver is
					// registered so it sees the loads, image sizes are fitted to the current
					// orientation, and then the directory is set again, this time from the field
					// assigned just above.
					mVideoFolderListAdapter = new VideoFolderListAdapter(
							VideoFolderFragment.this, mHandler);

					mVideoFolderListAdapter.setCurrentDirectory(directory,
					                                            /*reuseValues:*/ true,
					                                            /*showRefreshDialog:*/ false);
					mVideoFolderListAdapter
							.registerDataSetObserver(mDataObserver);
					mVideoFolderListAdapter.updateImageDimensions(VideoFolderFragment.this);
					mVideoFolderListAdapter.setCurrentDirectory(
							mVideoDirectory, /*reuseValues:*/ true,
							/*showRefreshDialog:*/ false);
					mVideoFolderListAdapter.refreshServers(false);

					// Old child views are removed before the new adapter is attached, so cells
					// from a previous adapter are not reused.
					mGridView.removeAllViewsInLayout();
					mGridView.setAdapter(mVideoFolderListAdapter);
					mVideoFolderListAdapter.startListeningToServerStatus();

					// registerForContextMenu is what brings onCreateContextMenu into play for long
					// presses on the grid.
					if (mGridView != null)
						registerForContextMenu(mGridView);

					// Handle clicks on the grid items.
					mGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Clicks go through onFolderItemClickImpl, so the multi-select
									// check applies to every grid click.
									onFolderItemClickImpl(parent, view, position, id);
								}
							});

					mSetAdapterTask = null;

					// Update the action bar
					ActionBar ab = getActivity().getActionBar();
					View cv = ab.getCustomView();
					Bundle bundle = VideoFolderFragment.this.getArguments();

					// Titles passed in the arguments take priority. For example, with no
					// CUSTOM_ALBUM_NAME the title becomes the folder's file name, and with no
					// subtext it becomes the date taken, in the device's date format. Nothing is
					// written if the custom view lacks either text field.
					if (bundle != null && cv != null) {
						CharSequence albumName = bundle.getCharSequence(PhotoFragmentBase.CUSTOM_ALBUM_NAME);
						CharSequence subText = bundle.getCharSequence(PhotoFragmentBase.CUSTOM_ALBUM_SUBTEXT);

						TextView tv = (TextView) cv.findViewById(R.id.custom_action_bar_title);
						TextView stv = (TextView) cv.findViewById(R.id.custom_action_bar_subtext);

						if (mVideoDirectory != null && tv != null && stv != null) {
							if (albumName == null) {
								albumName = mVideoDirectory.getFileName();
							}
							tv.setText(albumName);

							if (subText == null) {
								subText = DateFormat.getDateFormat(getActivity()).format(
										mVideoDirectory.getDateTaken());
							}

							stv.setText(subText);
						}
					}
				}
			}

			@Override
			protected void onCancelled() {
				// The reference is cleared only if this task is still the current one.
				// setFolderAdapter may already have replaced it with a newer task, and that task's
				// reference must stay.
				if (mSetAdapterTask == this) {
					mSetAdapterTask = null;
				}
			}

		};
		mSetAdapterTask.execute();
	}

	@Override
	protected void doRefresh() {
		// Once an adapter exists, later refreshes leave it in place. Because the instance is
		// retained, this can hold across configuration changes.
		if (mVideoFolderListAdapter == null) {
			setFolderAdapter();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Update the default/minimum layout dimensions for the device's current
		// orientation
		if (mVideoFolderListAdapter != null) {
			mVideoFolderListAdapter.updateImageDimensions(this);
		}
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change is handled. An adapter that is idle but empty shows the
		// error screen laid out for the new orientation. mOrientation is then updated, so the same
		// orientation is not handled twice.
		if (mOrientation != newConfig.orientation) {
			if (mContentView != null && mVideoFolderListAdapter != null && !mVideoFolderListAdapter.isUpdating()) {
				if (mVideoFolderListAdapter.getItemListSize() == 0) {
					ContentErrors.displayErrorScreen(mContentView, FileCategory.Video, mServerId, newConfig.orientation);
				} 
			}
			mOrientation = newConfig.orientation;
		}
	}

	protected void onFolderItemClickImpl(AdapterView<?> parent, View view, int position, long id) {
		// In multi-select mode a tap only updates the selection. Otherwise the adapter gets the
		// first chance to handle it, and if it declines, the item is opened as a video.
		if (mMultiSelect != null) {
			mMultiSelect.selectionUpdated();
		} else {
	    	boolean processed = mVideoFolderListAdapter.onItemClick(view, position, id);
	    	if (processed == false) {
	    		ZumoVideo info = mVideoFolderListAdapter.getItem(position);
	    		onVideoItemClickImpl(info);
	    	}
		}
	}

	/** {@inheritDoc} */ 
	@Override
	DataSetObserver getDataObserver() {
		return mDataObserver;
	}

    /**
     * Runs on every adapter change. Content error codes -20 and -21 show the error screen straight
     * away, and any other code hides the error bar. With an adapter present, an empty list shows
     * the error screen with the same code and a non-empty list hides the empty view. The options
     * menu is then rebuilt so onPrepareOptionsMenu sees the current item count.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {

        /** {@inheritDoc} */
        @Override
        public void onChanged() {
        	
        	// Check the error conditions first.
    		String fileId = mServerId;
    		boolean hideExpired = false;
    		int contentError = ContentErrors.getContentErrorCode(fileId, FileCategory.Video, null, hideExpired);
    		if (contentError == -20
    				|| contentError == -21) {
    			// Content error: hide the refresh view and show the error screen
				mContentView.findViewById(R.id.errorRefreshLayout).setVisibility(View.GONE);
    			ContentErrors.displayErrorScreen(mContentView, FileCategory.Video, fileId, mOrientation, null, hideExpired, contentError);    			
    		}
    		else {
    			View errorView = mContentView.findViewById(R.id.error_bar);
    			if (errorView != null) {
    				errorView.setVisibility(View.GONE);
    			}
    		}

            if (mContentView != null && mVideoFolderListAdapter != null) {
            	mContentView.findViewById(R.id.errorRefreshLayout).setVisibility(View.GONE);
                if (mVideoFolderListAdapter.getItemListSize() == 0) {
                	ContentErrors.displayErrorScreen(mContentView, FileCategory.Video, fileId, mOrientation, null, hideExpired, contentError);
                } else {
                	mContentView.findViewById(R.id.empty_view).setVisibility(View.GONE);                        
                }

                // We need to invalidate the option's menu when the adapter is
				// ready.
                getActivity().invalidateOptionsMenu();
            }
            // The list view is hidden again after every change, leaving the grid as the only
            // visible content.
            mListView.setVisibility(View.GONE);
        }
    };
    
    /** {@inheritDoc} */ 
    @Override
    PagingAdapter<?> getAdapter() {
    	return mVideoFolderListAdapter;
    }

	/** {@inheritDoc} */ 
	@Override
	protected void onZumoCreate() { }

	/** {@inheritDoc} */ 
	@Override
	protected void onZumoStart() {
		refresh();
	}
    
	/** {@inheritDoc} */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu items are added if the folder at that position is gone, is not available, or the
        // service is missing. Videos get the player menu, plus download unless they are already a
        // user download. Folders get the folder menu, plus download unless their state is ALL. A
        // RemoteException keeps whatever was inflated before it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoVideo videoFolder = mVideoFolderListAdapter.getItem(info.position);
        //Anything could happen between this call and just after the service goes down.  The folder could disappear.  
        //See if we have it available now. 
        if (videoFolder == null 
        		|| !checkFileAvailability(videoFolder, videoFolder.getFileName())) 
        	return;
     	if (getZumoService() == null)
    		return;

        MenuInflater mi = getActivity().getMenuInflater();
        try {
            if (videoFolder.isVideo()) {
                 mi.inflate(R.menu.vpcontextmenu, menu);
                 if (videoFolder.isUserDownload() == false) {
                     mi.inflate(R.menu.downloadviewcontextmenu, menu);
                 }
            } else {        	
                 mi.inflate(R.menu.folderedcontextmenu, menu);
            	 DownloadState ds = DownloadState.fromInt(getZumoService().getDownloadStateForVideoFolder(videoFolder, false));
            	 if (ds != DownloadState.ALL) {
                     mi.inflate(R.menu.downloadviewcontextmenu, menu);
            	 }
            }
        } catch (RemoteException e) {
			// Leave the menu as it is.
		}
    }

    /** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		// handleAction gets the selection first and the base class is only the fallback. The
		// result is false when the fragment is inactive or has no adapter.
		if (isActive()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (mVideoFolderListAdapter != null) {
				ZumoVideo selected = mVideoFolderListAdapter.getItem(info.position);

				if (!handleAction(selected, item.getItemId())){
					processed = super.onContextItemSelected(item);
				}
				else {
					processed = true;
				}
			}
		}
    	return processed;
    }
    
	/** {@inheritDoc} */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first, so items are never added twice. With no folder or file id -5,
		// the full folder menu and the base class items are added. Any other folder gets just two
		// items: id 1 for sort and id 0 for download.
		menu.clear();		
		// The video root (file id -5) uses the full menu
		if (mVideoDirectory == null || mVideoDirectory.getFileId() == -5L) {
			inflater.inflate(R.menu.videofoldermenu, menu);	
			super.onCreateOptionsMenu(menu, inflater);
		}
		else {
			menu.add(0, 1, 0, R.string.sort_by).setIcon(R.drawable.new_action_sort); 
			menu.add(0, 0, 0, R.string.download_short).setIcon(R.drawable.new_action_save); 
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuManager.prepareOptionsMenu(this, menu);

		// remove download menu item if adapter size is 0
		if (mVideoFolderListAdapter != null && mVideoFolderListAdapter.getItemListSize() <= 0) {
			// This runs after MenuManager has prepared the menu, so an empty or not-yet-counted
			// list loses item 11 even if that step added it.
			menu.removeItem(11);
		}
	}
	
    @Override
    protected void saveListPosition(Bundle bundle) {
		if (mGridView != null) {
	        // Position is the first visible item plus the top offset of the first child. For
	        // example, item 0 at offset 0 stores nothing and leaves the earlier value in place,
	        // while item 12 at offset -40 is stored.
	        int currentPosition = mGridView.getFirstVisiblePosition();
	        View v = mGridView.getChildAt(0);
	        if (v != null) {
	            int offset = v.getTop();
	            // Only save if non-zero
	            if (currentPosition > 0 || offset != 0) {
	                if (bundle != null) {
	                    bundle.putInt("SAVED_GRID_POSITION_KEY" + getViewFilter(), currentPosition);
	                    bundle.putInt("SAVED_GRID_POSITION_OFFSET_KEY" + getViewFilter(), offset);
	                }
	                else {
	                    mGridView.setRestorePosition(currentPosition, offset);
	                }
	            }
	        }
		}
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Update the scroll position if needed.
		if (savedInstanceState != null && mGridView != null) {
			// These are the same keys and defaults read in onCreateView, so the position is
			// restored again once the activity exists.
			int folderPosition = savedInstanceState.getInt("SAVED_GRID_POSITION_KEY" + getViewFilter(), 0);
			int offset = savedInstanceState.getInt("SAVED_GRID_POSITION_OFFSET_KEY" + getViewFilter(), 0);
			mGridView.setRestorePosition(folderPosition, offset);
		}
	}
	
    /** {@inheritDoc} */ 
	@Override
	public void downloadVideo(ZumoVideo selected) {
		// Download the selected file to the device
		if (selected != null && checkFileDownloadable(selected, selected.getFileName(), 52428800L)) {
            if (mVideoFolderListAdapter != null) {
                mVideoFolderListAdapter.downloadSelected(selected);
            }
		}		
	}
}
