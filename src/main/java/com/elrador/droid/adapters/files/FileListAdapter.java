/*
 * Lists the files of one directory, fetched page by page from a remote service, and draws each as
 * a list row with an icon or thumbnail, a date or status subtitle, a size, and download
 * checkboxes. setCurrentDirectory stores the directory, reloads the rows through the paging hooks,
 * and asks the service to refresh that directory with a RemoteFileRequestHandler callback, which
 * reloads again when the service finishes. getView picks or recycles a row holder and
 * populateItemView fills it. Selected files are downloaded by DownloadItemsTask on a serial
 * executor. mCurrentDir and isUpdating are shared between the UI thread and service callbacks and
 * are mostly guarded by the adapter's own monitor.
 */
package com.elrador.droid.adapters.files;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.FileCategory;
import com.elrador.constants.IconInfo;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.files.FileListFragment;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;
import com.elrador.utils.FormatHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class FileListAdapter extends PagingAdapter<ZumoFile> {

    private static final String TAG = FileListAdapter.class.getSimpleName();

    /**
     * Directory whose children are listed; every paging hook queries the service with it, and the
     * refresh callback compares against it by reference.
     */
    private ZumoFile mCurrentDir;
    /**
     * Formatter and calendar are kept as fields and reused by formatTime for each row.
     */
    private SimpleDateFormat mSimpleDateFormat;
    private Calendar mCalendar;
    /**
     * One visibility flag per FileCategory constant, indexed by the caller's int;
     * getFileCategoryFilters hands out this same array, so callers can change it directly.
     */
    private boolean[] mFilters;
    /**
     * Optional overlay shown while a directory loads; stays null until setLoadingScreen is called,
     * and the first row drawn hides it.
     */
    private LinearLayout mLoadingScreen = null;

    /**
     * Once a thumbnail arrives, this delegate switches the image to CENTER_CROP; populateItemView
     * resets each row to CENTER_INSIDE so plain icons are not cropped.
     */
    private ThumbnailManager.OnImageLoadedDelegate<ZumoFile> mOnImageLoadedDelegate;

    /**
     * True while the service is refreshing the current directory; it drives the progress spinner
     * and makes isEmpty report non-empty during the refresh.
     */
    private boolean isUpdating;
    private FileListFragment mFileFragment;

    public FileListAdapter(FileListFragment fileFragment) {
        super(fileFragment);
        mFileFragment = fileFragment;
        // Pattern gives the full month name, a two-digit day and a four-digit year, using the
        // default locale.
        mSimpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
        mCalendar = Calendar.getInstance();

        // requireNonNull throws at construction if no thumbnail manager exists, because the
        // delegate is an inner class and needs that manager instance to be created.
        mOnImageLoadedDelegate =
                Objects.requireNonNull(ThumbnailManagerFactory.getInstance().getThumbManager(true)).new OnImageLoadedDelegate<ZumoFile>() {

                    @Override
                    public void onImageLoaded(ZumoFile request,
                                              FlexImageView<ZumoFile> flexImageView, Uri thumbPath) {
                        flexImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                };

        mFilters = new boolean[FileCategory.values().length];
        // Every category starts visible until setFileCategoryFilter turns one off.
        for (int i = 0; i < mFilters.length; i++) {
            // initially set all by default
            mFilters[i] = true;
        }
    }

    public synchronized ZumoFile getCurrentDirectory() {
        return mCurrentDir;
    }

    /**
     * Null or non-directory arguments are ignored. display chooses the loading screen over a toast
     * when the list is still empty. skipUpdate avoids asking the service to refresh, which leaves
     * isUpdating true.
     */
    public synchronized void setCurrentDirectory(ZumoFile newDir,
                                                 boolean display, boolean skipUpdate) {

        if (newDir != null && newDir.isDirectory()) {

            try {

                if (mCurrentDir != newDir) {
                    mCurrentDir = newDir;
                }
                isUpdating = true;
                // The list is reloaded for the new directory first, and then pending thumbnail
                // requests are dropped so rows from the old directory cannot receive late images.
                updateItemList();
                ThumbnailManagerFactory.getInstance().getThumbManager(true)
                        .clearAllThumbnailRequests();

                // The fragment title changes only for directories below both the super root and
                // the root.
                if (!ZumoFile.isSuperRoot(newDir) && !ZumoFile.isRoot(mCurrentDir)) {
                    String currentTitle = mCurrentDir.getFileName();
                    mFileFragment.setTitle(currentTitle == null ? "" : currentTitle);
                }
                // The handler keeps this directory so that a callback arriving after the user has
                // moved elsewhere can be told apart from a current one.
                RemoteFileRequestHandler requestHandler = new RemoteFileRequestHandler(mCurrentDir);
                if (!skipUpdate) {
                    try {
                        // The service's answer replaces the flag. When skipUpdate is set,
                        // isUpdating stays true from above; if this call throws, it is cleared.
                        isUpdating = getZumoService().updateFileIfNecessary(newDir,
                                requestHandler);
                    } catch (Exception e) {
                        Log.w(TAG, "Could not check whether we're updating the given file", e);
                        isUpdating = false;
                    }
                }

                if (isUpdating) {
                    // Read as size == 0 OR (super root AND size == 1). For example, a super root
                    // showing one row still counts as loading, but a normal directory with one row
                    // does not.
                    if (getItemListSize() == 0 || ZumoFile.isSuperRoot(mCurrentDir)
                            && getItemListSize() == 1) {
                        getActivity().setProgressBarIndeterminateVisibility(true);
                        if (display && mLoadingScreen != null) {
                            mLoadingScreen.setVisibility(View.VISIBLE);
                        } else {
                            DialogManager.displayToast(getActivity(), Toast.LENGTH_SHORT,
                                    R.string.updating_list);
                        }
                    }
                } else {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not set current directory to " + newDir, e);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not stay with the same file when the list
        // changes.
        return position;
    }

    private static final int VIEW_TYPE_SUPER_ROOT = 0;
    private static final int VIEW_TYPE_NORMAL = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_COUNT = 3;

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list reports a single empty type. The downloaded root gets its own type because
        // getView builds a plain holder for it and a subtitled holder for all other rows, and
        // recycling must not mix the two.
        if (isListEmpty()) {
            return VIEW_TYPE_EMPTY;
        } else {
            ZumoFile item = getItem(position);
            if (item != null && ZumoFile.isUserDownloadedRoot(item)) {
                return VIEW_TYPE_SUPER_ROOT;
            }
        }
        return VIEW_TYPE_NORMAL;
    }

    @Override
    public synchronized View getView(int position, View view, ViewGroup parent) {
        // Positions past the count yield no view.
        if (position >= getCount()) {
            return null;
        }
        ZumoFile file = getItem(position);
        ListItemViewHolder<ZumoFile> viewHolder;
        if (view == null) {
            // Uses the same test as getItemViewType, so a recycled view's holder class matches its
            // type.
            if (file != null && ZumoFile.isUserDownloadedRoot(file)) {
                viewHolder = new ListItemViewHolder<ZumoFile>(getActivity());
            } else {
                viewHolder = new SubtitledListItemViewHolder<ZumoFile>(getActivity());
            }
        } else {
            // Expects the recycled view's tag to be its holder.
            viewHolder = (ListItemViewHolder<ZumoFile>) view.getTag();
            // If the reused row showed a different file, its pending thumbnail request is
            // cancelled so the old image does not land on the new row.
            if (file == null || !file.equals(viewHolder.getImage().getFile())) {
                ThumbnailManagerFactory.getInstance().getThumbManager(true)
                        .cancelRequest(viewHolder.getImage());
            }
        }
        if (mLoadingScreen != null) {
            mLoadingScreen.setVisibility(View.GONE);
        }
        populateItemView(position, viewHolder);

        return viewHolder.getView();
    }

    private void populateItemView(int position,
                                  final ListItemViewHolder<ZumoFile> listItemViewHolder) {
        // With no item, every field is blanked so a recycled row shows nothing stale.
        ZumoFile file = getItem(position, listItemViewHolder);
        if (file == null) {
            listItemViewHolder.getImage().setImageBitmap(null);
            listItemViewHolder.getMainText().setText("");
            listItemViewHolder.hideArrow();
            listItemViewHolder.hideCheckBox();
            listItemViewHolder.hideCheckmark();
            listItemViewHolder.hideDownloadedIcon();

            if (listItemViewHolder instanceof SubtitledListItemViewHolder) {
                SubtitledListItemViewHolder<ZumoFile> subtitledViewHolder
                        = (SubtitledListItemViewHolder<ZumoFile>) listItemViewHolder;
                subtitledViewHolder.getSubTitleText().setText("");
                subtitledViewHolder.hideSubtitleRightText();
            }
        } else {
            // Server status looked up by the file's server id; it may be null, which is handled
            // further down.
            LocalServerStatus server = (LocalServerStatus) (getServers().get(file.getServerId()));
            listItemViewHolder.getImage().setImageResource(IconInfo.getIconForFile(file));
            listItemViewHolder.getMainText().setText(file.getFileName());
            listItemViewHolder.showEnabled();
            // In download selection mode, downloadable files show a checkbox with their stored
            // state. Other files are dimmed, and their checkbox is made INVISIBLE rather than
            // hidden, so it keeps its space.
            if (getDownloadSelectionMode()) {
                if (isItemDownloadable(file)) {
                    listItemViewHolder.getCheckBox().setChecked(getDownloadStateForPosition(
                            position));
                    listItemViewHolder.showCheckBox();
                } else {
                    listItemViewHolder.showDisabled();
                    listItemViewHolder.getCheckBox().setVisibility(View.INVISIBLE);
                }
            } else {
                listItemViewHolder.hideCheckBox();
            }

            listItemViewHolder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageView playVideoIcon = (ImageView) listItemViewHolder.getView()
                    .findViewById(R.id.file_play_video_icon_image);
            if (playVideoIcon != null) {
                playVideoIcon.setVisibility(View.GONE);
            }

            // Only photo, video and music files outside the downloaded root request thumbnails.
            // All others clear any thumbnail and keep the category icon set above.
            if (!ZumoFile.isUserDownloadedRoot(file) && (file.getCategory()
                    == FileCategory.Photo || file.getCategory()
                    == FileCategory.Video || file.getCategory() == FileCategory.Music)) {
                ThumbnailManagerFactory.getInstance().getThumbManager(true).requestThumbnail(file,
                        listItemViewHolder.getImage(), (ZumoServiceHandler) getActivity(),
                        mOnImageLoadedDelegate);

                if (file.getCategory() == FileCategory.Video && playVideoIcon != null) {
                    playVideoIcon.setVisibility(View.VISIBLE);
                }
            } else {
                listItemViewHolder.getImage().clearThumbnail();
            }

            SubtitledListItemViewHolder<ZumoFile> subtitledViewHolder = null;
            if (listItemViewHolder instanceof SubtitledListItemViewHolder) {
                subtitledViewHolder = (SubtitledListItemViewHolder<ZumoFile>) listItemViewHolder;
            }

            // Non-directories get their modification date as the subtitle, except files with ids
            // -32 and -31. The server status block below may overwrite this text.
            if (subtitledViewHolder != null
                    && !file.isDirectory()
                    && file.getFileId() != -32L
                    && file.getFileId() != -31L) {
                subtitledViewHolder.getSubTitleText()
                        .setText(formatTime(file.getLastModified()));
            }

            if (file.isDirectory()) {
                if (subtitledViewHolder != null) {
                    subtitledViewHolder.hideSubtitleText();
                    subtitledViewHolder.hideSubtitleRightText();
                }
                // Directories show a navigation arrow only when they are not from local content.
                if (!LocalContent.isLocal(file.getServerId())) {
                    listItemViewHolder.showArrow();
                }
            } else {
                if (subtitledViewHolder != null) {
                    subtitledViewHolder.getSubtitleRightText().setText(FormatHelper
                            .formatSizeInBytes(getActivity().getApplicationContext(),
                                    file.getFileSize()));
                    subtitledViewHolder.showSubtitleRightText();
                    subtitledViewHolder.showSubtitleText();
                }
                listItemViewHolder.hideArrow();
            }

            if (file.isUserDownload() && file.isFileCached() && !LocalContent.isLocal(
                    file.getServerId())) {
                listItemViewHolder.hideDownloadedIcon();
            } else {
                listItemViewHolder.hideDownloadedIcon();
            }

            // When the file has a server platform, the subtitle reports status. An unreachable
            // server with an uncached file dims the row and shows "conn" on first discovery,
            // otherwise "offline". A reachable server or a cached file shows "online". An unknown
            // server shows a blank subtitle.
            if (server != null) {
                if (!server.isReachable() && !file.isFileCached()) {
                    listItemViewHolder.showDisabled();
                    if (file.hasSetServerPlatform() && subtitledViewHolder != null) {
                        if (server.getFirstDiscovery()) {
                            subtitledViewHolder.getSubTitleText().setText(
                                    getActivity().getResources().getString(
                                            R.string.conn));
                        } else {
                            subtitledViewHolder.getSubTitleText().setText(
                                    getActivity().getResources().getString(
                                            R.string.lib_offline));
                        }

                    }
                } else {
                    if (file.hasSetServerPlatform() && subtitledViewHolder != null) {
                        subtitledViewHolder.getSubTitleText().setText(getActivity().getResources()
                                .getString(R.string.online));

                    }
                }
            } else {
                if (file.hasSetServerPlatform() && subtitledViewHolder != null) {
                    subtitledViewHolder.getSubTitleText().setText("");
                }
            }

            // Disable the local folder with id -32 when it has no children
            if (LocalContent.isLocal(file.getServerId())
                    && -32L == file.getFileId()) {
                try {
                    // Makes a synchronous service call while the row is being drawn. If it fails,
                    // the row stays enabled and the failure is only logged.
                    boolean empty = (0 == getZumoService().getChildCount(file, getViewFilter()));

                    if (empty) {
                        listItemViewHolder.showDisabled();
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Fail to get child count from ZumoService");
                }
            }
        }
    }

    private String formatTime(long time) {
        // Uses the shared calendar, so the millis are read in the default time zone.
        mCalendar.setTimeInMillis(time);
        return mSimpleDateFormat.format(mCalendar.getTime());
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public boolean isItemDownloadable(int position) {
        // Delegates to the file overload, which expects a non-null file.
        ZumoFile item = getItem(position);
        return isItemDownloadable(item);
    }

    public boolean isItemDownloadable(ZumoFile file) {
        // Downloadable means a non-directory that is not already a user download and not from
        // local content.
        return !file.isDirectory() && !file.isUserDownload() && !LocalContent.isLocal(file.getServerId());
    }

    public void setFileCategoryFilter(int fileCategory, boolean value) {
        // Indices outside the array are ignored without error.
        if ((fileCategory >= 0) && (fileCategory < mFilters.length)) {
            mFilters[fileCategory] = value;
        }
    }

    public boolean[] getFileCategoryFilters() {
        return mFilters;
    }

    public void setLoadingScreen(LinearLayout loadingScreen) {
        mLoadingScreen = loadingScreen;
    }

    public ViewFilter getViewFilter() {
        // Fetched fresh on each call from the FILE category manager, so a filter change applies to
        // the next page load and child count.
        ViewFilterManagerFactory viewFilterManagerFactory = ViewFilterManagerFactory
                .getInstance();
        ViewFilter filter = viewFilterManagerFactory
                .getViewFilterManager(CategoryInfo.Category.FILE).getViewFilter();
        return filter;
    }

    @Override
    protected List<ZumoFile> getAllItems() throws RemoteException {
        // Passes -1 for both page size and offset to ask the service for the whole listing at
        // once.
        return getZumoService().pagedList(mCurrentDir, -1, -1, getViewFilter());
    }

    @Override
    protected List<ZumoFile> getItemPage(int pageSize, int offset) throws RemoteException {
        return getZumoService().pagedList(mCurrentDir, pageSize, offset, getViewFilter());
    }

    @Override
    protected List<ZumoFile> getDownloadedItemPage(ZumoFile file, int pageSize,
                                                   int offset) throws RemoteException {
        // Lists the given file's children rather than the current directory's.
        return getZumoService().pagedList(file, pageSize, offset, getViewFilter());
    }

    private void downLoadFile(ZumoFile item) throws RemoteException {
        getZumoService().downloadFile(null, item, true, null);
    }

    @Override
    protected int getItemCount() throws RemoteException {
        // The service's count is narrowed to int by the cast.
        return (int) getZumoService().getChildCount(mCurrentDir, getViewFilter());
    }

    @Override
    public boolean isEmpty() {
        // Read as (not updating OR in the downloaded root) ? super.isEmpty() : false. While a
        // refresh is running elsewhere, the list never reports empty, so the empty view does not
        // flash.
        return !isUpdating || ZumoFile.isUserDownloadedRoot(mCurrentDir) ? super.isEmpty()
                : false;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    @Override
    protected boolean shouldShowEmptyRow() {
        if (!isUpdating && !ZumoFile.isRoot(mCurrentDir)) {
            if (ZumoFile.isUserDownloadedRoot(mCurrentDir)) {
                return false; // don't show empty row
            }
        }
        return false;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Receives the service's completion callbacks for one directory refresh. It also serves as the
     * Runnable that reloads the list afterwards.
     */
    protected class RemoteFileRequestHandler extends IZumoServiceCallback.Stub implements Runnable {
        private boolean mWasCancelled;
        private ZumoFile oldFile;

        public RemoteFileRequestHandler(ZumoFile dirToRefresh) {
            oldFile = dirToRefresh;
        }

        @Override
        public void onTaskDidFinish(boolean didFinish) {
            // Compared by reference. A callback for a directory the user has already left does not
            // clear the flag for the current one.
            if (oldFile == mCurrentDir) {
                // we don't care about older file requests
                isUpdating = false;
            }

            // On success, run reloads on the calling thread. On failure or cancellation, only the
            // spinner is hidden, on the UI thread.
            if (didFinish) {
                run();
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        if (!mWasCancelled && oldFile == mCurrentDir
                                && getItemListSize() == 0) {
                        }
                    }
                });
            }
        }

        @Override
        public void onTaskWasCancelled() {
            // The flag is set before delegating so the failure path can tell cancellation from
            // failure.
            mWasCancelled = true;
            onTaskDidFinish(false);
        }

        @Override
        public void run() {
            // Locks the same monitor as setCurrentDirectory and getView, so a reload cannot
            // interleave with a directory switch or a row being filled.
            synchronized (FileListAdapter.this) {
                // Reloads only when the refreshed directory has id 0 or still equals the current
                // one. This uses equals, unlike the reference check in onTaskDidFinish.
                if (oldFile != null && (oldFile.getFileId() == 0 || oldFile.equals(mCurrentDir))) {
                    try {
                        updateItemList();
                        ThumbnailManagerFactory.getInstance().getThumbManager(true)
                                .clearAllThumbnailRequests();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (FileListAdapter.this) {
                                    getActivity()
                                            .setProgressBarIndeterminateVisibility(false);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.w(TAG, "Could not refresh children of " + mCurrentDir, e);
                        // A failed reload takes the failure path, which hides the spinner.
                        onTaskDidFinish(false);
                    }
                }
            }
        }
    }

    @Override
    public void deleteDownloadSelected(List<Integer> position) {
        Log.w(TAG, "Multi Select Download delete called:" + position);

        List<ZumoFile> files = new ArrayList<ZumoFile>();
        if (position != null && !position.isEmpty()) {
            for (int i = 0; i < position.size(); i++) {
                files.add(getItem(position.get(i)));
            }
            if (files.size() > 0) {
                deleteDownloadForItems(files);
            }
        }

    }

    @Override
    public void downloadSelected(List<Integer> position) {
        Log.w(TAG, "Multi Select Download called:" + position);
        // Logs each selected file, then queues the whole batch as one task. SERIAL_EXECUTOR makes
        // separate batches run one after another.
        if (position != null && !position.isEmpty()) {
            List<ZumoFile> files = new ArrayList<ZumoFile>();
            if (position != null && !position.isEmpty()) {
                for (int i = 0; i < position.size(); i++) {
                    ZumoFile file = getItem(position.get(i));
                    Log.w(TAG, "Zumo File position:" + getItem(position.get(i)));
                    Log.w(TAG, "Zumo File Id:" + file.getFileId());
                    Log.w(TAG, "Zumo File Name:" + file.getFileName());
                    files.add(getItem(position.get(i)));
                }
                if (files.size() > 0) {
                    new DownloadItemsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, files);
                }
            }
        }

    }

    /**
     * Single-file variant, queued on the same serial executor.
     */
    public void downloadSelected(ZumoFile file) {
        List<ZumoFile> files = new ArrayList<ZumoFile>();
        files.add(file);
        new DownloadItemsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, files);
    }

    /**
     * Downloads the files in list order. The first exception stops the remaining files and makes
     * the result false. onPostExecute reloads the list on the UI thread whatever the result.
     */
    private class DownloadItemsTask extends AsyncTask<List<ZumoFile>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<ZumoFile>... params) {
            boolean result = false;
            if (params != null && params.length != 0) {

                try {
                    List<ZumoFile> files = params[0];
                    for (ZumoFile file : files) {
                        downLoadFile(file);
                    }
                    result = true;
                } catch (Exception e) {
                    Log.w(TAG, "Exception Downloading..");
                    e.printStackTrace();
                    result = false;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateItemList();
        }
    }

    /**
     * Returns the ids of the video files in the current directory, keeping at most a window of 100
     * on each side of playFile when there are more than 200. Returns null if the service call
     * fails.
     */
    public List<Long> getAllVideoFileIds(ZumoFile playFile) {
        List<Long> fileIds;
        try {
            // get complete file listing
            List<ZumoFile> allFiles = getAllItems();
            List<ZumoFile> allVideos = new ArrayList<ZumoFile>();
            fileIds = new ArrayList<Long>();

            // build list of all videos in directory
            for (ZumoFile file : allFiles) {

                if (file.getCategory() == FileCategory.Video) {
                    allVideos.add(file);
                }
            }
            int count = allVideos.size();

            // Example: with 250 videos and playFile at index 10, firstIndex is 0 and lastIndex is
            // 110, giving 111 ids. If playFile is not found, videoIndex stays 0 and ids 0 through
            // 100 are returned.
            if (count > 200) {
                // Limit the video entries to those around the selected video
                int videoIndex = 0;
                for (int i = 0; i < count; i++) {
                    if (allVideos.get(i).getFileId() == playFile.getFileId()) {
                        videoIndex = i;
                        break;
                    }

                }
                int firstIndex = Math.max(0, videoIndex - 100);
                int lastIndex = Math.min(count - 1, videoIndex + 100);

                for (int i = firstIndex; i <= lastIndex; i++) {
                    fileIds.add(allVideos.get(i).getFileId());

                }

            } else {
                for (ZumoFile file : allVideos) {
                    fileIds.add(file.getFileId());
                }
            }

        } catch (RemoteException e) {
            Log.e(TAG, "Failed to create list of video file IDs");
            fileIds = null;
        }
        return fileIds;
    }
}
