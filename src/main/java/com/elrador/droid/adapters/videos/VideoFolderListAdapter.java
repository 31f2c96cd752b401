/*
 * Backs a grid of one video folder's contents, where each cell is a square thumbnail sized from
 * the screen; folders show a name and item count, and videos show their duration.
 * setCurrentDirectory switches the folder and reloads the items at once from what the service
 * already holds. It then asks the Zumo service to refresh the folder, passing a
 * RemoteFileRequestHandler bound to that folder. When the service reports back, the handler
 * reloads the list again and hides the progress bar and dialog, but only if that folder is still
 * current. The synchronized adapter methods and the handler's reload share the adapter instance as
 * their monitor, so a reload waits for any cell being built or folder change in progress.
 */
package com.elrador.droid.adapters.videos;

import android.content.DialogInterface;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.videos.PlayerUtils;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.views.holders.PhotoGridViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;
import com.elrador.file.VideoNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class VideoFolderListAdapter extends VideoPagingAdapter<ZumoVideo> {
	/* Variable definitions */
	@SuppressWarnings("unused")
	private static final String TAG = VideoFolderListAdapter.class.getSimpleName();

	/**
	 * Receives the grid's column count (3 or 5) as arg1 of a what-0 message whenever image
	 * dimensions are recomputed; when null, no message is sent.
	 */
	private Handler mMainHandler;

	/**
	 * One flag per FileCategory, all set to true in the constructor.
	 */
	private boolean[] mFilters;
	private ZumoVideo mCurrentDir;
	private ZumoListFragment mFileFragment;
	private ThumbnailManager.OnImageLoadedDelegate<ZumoVideo> mOnImageLoadedDelegate;
	private SimpleDateFormat mSimpleDateFormat;
	private Calendar mCalendar;
	/**
	 * True while the service is refreshing the current folder. It is set in setCurrentDirectory,
	 * cleared by a handler completion only when that handler belongs to the current folder, and
	 * makes isEmpty report false in the meantime.
	 */
	private boolean isUpdating = false;

	/**
	 * Side length in pixels of each square cell, set by updateImageDimensions.
	 */
	private int mImageWidth;

	/**
	 * Service callback for one folder refresh. It remembers the folder that was current when the
	 * request was made, so a late answer for a folder the user has since left can be dropped.
	 * mDialogShown records whether setCurrentDirectory opened the progress dialog, so the dialog
	 * is dismissed only in that case.
	 */
	protected class RemoteFileRequestHandler extends IZumoServiceCallback.Stub implements Runnable {
		private boolean mDialogShown;
		private boolean mWasCancelled;
		private ZumoVideo oldFile;

		public RemoteFileRequestHandler(ZumoVideo oldFile) {
			this.oldFile = oldFile;
		}

		public boolean getDialogShown() {
			return mDialogShown;
		}

		public void setDialogShown(boolean dialogShown) {
			this.mDialogShown = dialogShown;
		}

		@Override
		public void onTaskDidFinish(boolean success) {
			// Only the current folder's request may clear the updating flag; a stale answer for an
			// earlier folder leaves the new folder's flag alone.
			if (oldFile == mCurrentDir) {
				isUpdating = false;
			}

			// Failure and cancellation only tidy up the UI on the main thread, while success
			// reloads the list directly on the calling thread through run.
			if (!success) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Make the progress bar invisible
						getActivity().setProgressBarIndeterminateVisibility(false);

						// Close the progress dialog
						if (getDialogShown()) {
							try {
								DialogManager.dismissDialog(getActivity(),
										DialogManager.DialogType.INDETERMINATE_PROGRESS);
							} catch (IllegalArgumentException e) {
								//Swallow Exception
							}
							setDialogShown(false);
						}

						if (!mWasCancelled) {
							if (oldFile == mCurrentDir) {
								if (getItemListSize() == 0) {
								}
							}
						}
					}
				});
			} else {
				run();
			}
		}

		@Override
		public void onTaskWasCancelled() {
			// Set before reporting failure so the failure path can tell a cancellation apart from
			// an error.
			mWasCancelled = true;
			onTaskDidFinish(false);
		}

		@Override
		public void run() {
			synchronized (VideoFolderListAdapter.this) { // Critical Section
				// A request made for a folder other than the current one is ignored, except that a
				// request whose file id is 0 is still applied after the folder has changed.
				if (oldFile == null
						|| (oldFile.getFileId() != 0 && !oldFile.equals(mCurrentDir))) {
					// We have nullified the original file request
					return;
				}

				try {
					updateItemList();
					// Thumbnail requests queued for the previous contents are dropped once the
					// list has been reloaded.
					ThumbnailManagerFactory.getInstance().getThumbManager(true)
					.clearAllThumbnailRequests();

					// View changes are posted to the UI thread, and the inner block takes the same
					// monitor so it cannot overlap a folder change.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							synchronized (VideoFolderListAdapter.this) {
								// Make the progress bar invisible

								getActivity().setProgressBarIndeterminateVisibility(false);

								// Close the progress dialog
								if (getDialogShown()) {
									try {
										DialogManager.dismissDialog(getActivity(),
												DialogManager.DialogType.INDETERMINATE_PROGRESS);
									} catch (Exception e) {
										Log.w(TAG,
												"Trying to dismiss an indeterminate progress dialog that wasn't shown.");
									}
									setDialogShown(false);
								}

							}
						}
					});
				} catch (Exception e) {
					Log.w(TAG, "Could not refresh children of " + mCurrentDir, e);
					// A failed reload falls back to the failure path, which still hides the
					// progress indicators.
					onTaskDidFinish(false);
				}

			}
		}
	}

	/**
	 * Every file category starts enabled, and the cell size is computed once here. mainHandler is
	 * stored before updateImageDimensions runs so that the initial column count gets posted. The
	 * image delegate switches a loaded thumbnail to center-crop and asks for a new layout.
	 */
	public VideoFolderListAdapter(ZumoListFragment fragment, Handler mainHandler) {
		super(fragment);
		mFileFragment = fragment;
		mSimpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");
		mCalendar = Calendar.getInstance();
		mOnImageLoadedDelegate = Objects.requireNonNull(ThumbnailManagerFactory.getInstance()
				.getThumbManager(true)).new OnImageLoadedDelegate<ZumoVideo>() {

					@Override
					public void onImageLoaded(ZumoVideo file, FlexImageView<ZumoVideo> view, Uri uri) {
						Log.i(TAG, "Image loaded");
						view.setScaleType(ImageView.ScaleType.CENTER_CROP);
						view.requestLayout();
					}
		};

		mFilters = new boolean[FileCategory.values().length];
		for (int i = 0; i < mFilters.length; i++) {
			mFilters[i] = true;
		}

		mMainHandler = mainHandler;
		updateImageDimensions(fragment);
	}

	/**
	 * Null or non-folder nodes are ignored. The list is reloaded from data already held before any
	 * refresh is requested, so cached children appear immediately. Any exception is logged and
	 * swallowed, and by then the current folder may already have changed.
	 */
	public synchronized void setCurrentDirectory(ZumoVideo node, boolean showDialog, boolean skipUpdate) {
		if (node == null || !node.isNode()) return;
		try {
			// Only update the current directory when the target directory is
			// not the same
			if (mCurrentDir != node) {
				mCurrentDir = node;
			}

			isUpdating = true;
			updateItemList();
			ThumbnailManagerFactory.getInstance().getThumbManager(true).clearAllThumbnailRequests();
			// The handler captures mCurrentDir, which equals node after the step above.
			RemoteFileRequestHandler handler = new RemoteFileRequestHandler(mCurrentDir);

			// With skipUpdate the service is not asked, so isUpdating keeps the true value set
			// above.
			if (!skipUpdate) {
				try {
					isUpdating = getZumoService()
							.updateVideoIfNecessary(node, handler);
				} catch (Exception e) {
					Log.w(TAG, "Could not check whether we're updating the given file", e);
					isUpdating = false;
				}
			}

			if (isUpdating) {
				// Progress is shown only when there is nothing to look at yet: an empty list, or a
				// super root holding a single item.
				if (getItemListSize() == 0 || (VideoNode.isSuperRoot(mCurrentDir) && getItemListSize() == 1)) {
					// We're updating in background immediately set
					getActivity().setProgressBarIndeterminateVisibility(true);
					if (showDialog) {
						// Display the progress dialog while the file list gets
						// refreshed
						DialogManager.setMessage(getActivity(), R.string.loading_videos);
						// Cancelling the dialog goes back to the parent folder, with a fresh
						// refresh, when a parent exists.
						DialogManager.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								ZumoVideo oldDir = getParentDirectory();
								if (oldDir != null) {
									setCurrentDirectory(getParentDirectory(), true, false);
								}
							}
						});
						DialogManager.showDialog(getActivity(), DialogManager.DialogType.INDETERMINATE_PROGRESS);

						if (handler != null) {
							handler.setDialogShown(true);
						}
					} else {
						DialogManager.displayToast(getActivity(), Toast.LENGTH_SHORT,
								R.string.updating_list);
					}
				}
			} else {
				getActivity().setProgressBarIndeterminateVisibility(false);
			}

		} catch (Exception e) {
			Log.w(TAG, "Could not set current directory to " + node, e);
		}
	}


	/**
	 * Returns null when there is no current folder or when the service call fails.
	 */
	public synchronized ZumoVideo getParentDirectory() {
		ZumoVideo parent = null;
		if (mCurrentDir != null) {
			try {
				parent = getZumoService().getVideoNodeParent(mCurrentDir);
			} catch (Exception e) {
				Log.w(TAG, "Could not get parent of file " + mCurrentDir, e);
			}
		}
		return parent;
	}

	/**
	 * Ids are positions, so they do not stay attached to the same video across reloads.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Returns 2 for an empty list and 1 otherwise, both within the three view types declared
	 * above.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		if (isListEmpty()) {
			type = 2;
		} else {
			getItem(position);
		}
		return type;
	}

	/**
	 * Upright, the shorter screen side is divided into 3 columns; turned, the longer side is
	 * divided into 5. For a 1080x1920 display that gives 1080/3 = 360 px upright and 1920/5 = 384
	 * px turned. The column count goes to mMainHandler as arg1.
	 */
	public void updateImageDimensions(ZumoListFragment fragment) {
		Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int rotation = display.getRotation();

		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			mImageWidth = (size.x < size.y ? size.x : size.y) / 3;

			if (mMainHandler != null) {
				Message.obtain(mMainHandler, 0, 3, 0)
				.sendToTarget();
			}
		} else {
			mImageWidth = (size.x > size.y ? size.x : size.y) / 5;

			if (mMainHandler != null) {
				Message.obtain(mMainHandler, 0, 5, 0)
				.sendToTarget();
			}
		}

	}

	/**
	 * Returns null for positions at or past getCount. A new cell is sized to a mImageWidth square,
	 * and its subtext is preset to the empty-folder string, which populateItemView overwrites when
	 * the position has an item.
	 */
	@Override
	public synchronized View getView(int position, View view, ViewGroup parent) {
		PhotoGridViewHolder<ZumoVideo> holder;
		View root = null;
		if (position < getCount()) {
			ZumoVideo iterator = getItem(position);

			if (view == null) {
				holder = new PhotoGridViewHolder<ZumoVideo>(getActivity(), null,
						R.layout.video_grid_item, position);
				holder.getView().setLayoutParams(new AbsListView.LayoutParams(mImageWidth,
						mImageWidth));
				TextView emptypTextView = (TextView)holder.getView().findViewById(R.id.cell_subtext);
				emptypTextView.setText(getActivity().getString(R.string.empty_folder));
			} else {
				holder = (PhotoGridViewHolder<ZumoVideo>) view.getTag();

				// A recycled cell that showed a different video has the thumbnail request for its
				// image view cancelled before it is refilled.
				if (iterator == null
						|| !iterator.equals(holder.getImage().getFile())) {
					ThumbnailManagerFactory.getInstance().getThumbManager(true)
					.cancelRequest(holder.getImage());
				}
			}

			populateItemView(position, holder);
			root = holder.getView();
		}
		return root;
	}

	/**
	 * Fills a cell from the item at position. When no item is available, the cell keeps its
	 * previous content and only a relayout is requested.
	 */
	private void populateItemView(int position, PhotoGridViewHolder<ZumoVideo> holder) {
		ZumoVideo node = getItem(position, holder);
		if (null != node) {
			LocalServerStatus status = (LocalServerStatus) getServers().get(node.getServerId());

			// Reset all data as Views are recycled
			holder.getImage().setImageResource(R.drawable.img_thumbnails_photo);
			holder.showEnabled();
			holder.setZumoMedia(node);

			holder.showLabel();
			holder.showSubText();

			// If it is a directory, populate the file name, and file count
			if (node.isNode()) {
				holder.showMainText();
				holder.getMainText().setText(node.getFileName());

				// The item count comes from the node's own child count and goes through a plural
				// resource, so a count of 1 picks the singular form.
				int numItems = node.getNumChildren();
				holder.getSubText().setText(
						getActivity().getResources().getQuantityString(
								R.plurals.item_count, numItems,
								numItems));
				holder.showFolderIcon();
			} else {// If it is a file, show its duration
				holder.hideMainText();
				// The duration is scaled by 1000 before being formatted.
				holder.getSubText().setText(PlayerUtils.stringForTime(node.getDuration() * 1000));
				holder.showVideoPlayIcon();
				holder.hideFolderIcon();
			}

			// Set the thumbnail image
			if (node != null) {
				ThumbnailManagerFactory.getInstance().getThumbManager(true)
				.requestThumbnail(node, holder.getImage(), (ZumoServiceHandler) getActivity(),
						mOnImageLoadedDelegate);
			} else {
				holder.getImage().clearThumbnail();
			}

			// Local folders with no children are shown disabled; this runs after showEnabled, so
			// it overrides that reset.
			if (LocalContent.isLocal(node.getServerId())) {
				if (node.getNumChildren() == 0) {
					holder.showDisabled();
				}
			}

		}
		holder.getView().requestLayout();
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public boolean isItemDownloadable(int position) {
		return isItemDownloadable(getItem(position));
	}

	/**
	 * Only plain videos that are not already user downloads qualify; folders never do.
	 */
	public boolean isItemDownloadable(ZumoVideo node) {
		return !node.isNode() && !node.isUserDownload();
	}

	/**
	 * Passing -1 for both limit and offset requests every child of the current folder.
	 */
	protected List<ZumoVideo> getAllItems() throws RemoteException {
		return getZumoService().getPagedVideoNodes(mCurrentDir, -1, -1);
	}

	@Override
	protected List<ZumoVideo> getItemPage(int limit, int offset) throws RemoteException {
		return getZumoService().getPagedVideoNodes(mCurrentDir, limit, offset);
	}

	@Override
	protected int getItemCount() throws RemoteException {
		// The count comes from the folder node itself rather than a service query, so it reflects
		// the node as last received.
		return mCurrentDir.getNumChildren();
	}

	@Override
	public boolean isEmpty() {
		// While a refresh is running the adapter never reports empty, so an AdapterView keeps its
		// empty view hidden until the result arrives.
		if (isUpdating)
			return false;
		else
			return super.isEmpty();
	}

	public boolean isUpdating() {
		return isUpdating;
	}

	@Override
	protected boolean shouldShowEmptyRow() {
		// No placeholder row is added when the list has no items.
		return false;
	}

	//NOT USED
	@Override
	public void downloadSelected(List<Integer> positions) {
		//Empty
	}

	// NOT USED
	@Override
	public void deleteDownloadSelected(List<Integer> positions) {
		// Empty
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	// Get a list of IDs for indexing and thumbnails
	// Requirement: return the given video, and the videos around it,
	// if it is a small list, return the entire folder.
	public List<Long> getAllFileIds(ZumoVideo v){
		// Folders are dropped before counting. For a target at index 450 of 500 videos, the window
		// runs from 350 to 499, giving 150 ids. If the target is not found, index stays at 0, so
		// the first 101 ids are returned. Returns null when the service call fails.
		try {
			List<Long> ids = new ArrayList<Long>(); // List to return
			List<ZumoVideo> videos = getAllItems();
			List<ZumoVideo> fileList = new ArrayList<ZumoVideo>(); // Temporary list
			// Pull out nodes
			int size = videos.size();
			for (ZumoVideo f : videos) {
				if (!f.isNode()) {
					fileList.add(f);
				}
			}

			// Check list size
			size = fileList.size();
			// Guaranteed to be a small list, return the whole list
			if (size <= 2 * 100) {
				for(ZumoVideo o : fileList) {
					ids.add(o.getFileId());
				}
				return ids;
			}
			// Larger list, find the target file and return the surrounding files
			int start = 0, end = 0, index = 0;

			// Find the index
			for (ZumoVideo f: fileList) {
				// Videos are matched by file id, not by object identity.
				if (f.getFileId() == v.getFileId()) {
					index = start;
					break;
				}
				start++;
			}
			// Calculate bounds
			start = Math.max(0, index - 100);
			end = Math.min(size - 1, index + 100);

			// Construct list
			for (int i = start; i <= end; i++) {
				ZumoVideo o = fileList.get(i);
				ids.add(o.getFileId());
			}
			return ids;
		} catch (RemoteException e) {
			Log.e(TAG, "Failed to create list of video file IDs");
			return null;
		}
	}
}
