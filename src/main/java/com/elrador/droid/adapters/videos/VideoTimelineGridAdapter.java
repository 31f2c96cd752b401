/*
 * Shows one year of a server's video calendar as a grid of albums, fetched from the service
 * through a calendar query filtered by the current video view filter. The year is parsed from
 * sectionIndex in the constructor, so a non-numeric index throws NumberFormatException. The total
 * item count is the sectionCount supplied by the caller rather than a queried value.
 */
package com.elrador.droid.adapters.videos;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;
import android.view.Surface;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.adapters.TimelineGridAdapter;
import com.elrador.droid.adapters.photos.PhotoGridAdapterBase;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ViewFilterManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class VideoTimelineGridAdapter extends TimelineGridAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = VideoTimelineGridAdapter.class.getSimpleName();
	/**
	 * Number of albums in this section, returned as the item count.
	 */
	int mSectionCount = 0;
	int mSectionOffset = 0;
	String mSectionIndex;
	/**
	 * Year parsed from the section index and passed to every album query.
	 */
	int mYear;

	public VideoTimelineGridAdapter(ZumoListFragment fragment, Handler mainHandler,
			String serverID, String sectionIndex, int sectionCount, int sectionOffset) {
		super(fragment, mainHandler, serverID, sectionIndex, sectionCount, sectionOffset);
		mSectionCount = sectionCount;
		mSectionOffset = sectionOffset;
		mSectionIndex = sectionIndex;
		mYear = Integer.parseInt(sectionIndex);
	}

	@Override
	protected void setImageDimensions() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int rotation = display.getRotation();

		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			mColCount = 3;
			mImageWidth = (size.x < size.y ? size.x : size.y) / mColCount;

			if (mMainHandler != null) {
				Message.obtain(mMainHandler, 0,
						mColCount, 0).sendToTarget();
			}
		} else {
			mColCount = 5;
			mImageWidth = (size.x > size.y ? size.x : size.y) / mColCount;

			if (mMainHandler != null) {
				Message.obtain(mMainHandler, 0,
						mColCount, 0).sendToTarget();
			}
		}
	}

	@Override
	protected List<ZumoPhotoAlbum> getAllItems() throws RemoteException {
		// Passing -1 for both limit and offset requests every album for the year.
		return getZumoService().getPhotoAlbumInfosByServerAndYear(mServerID, mYear,
				"com.elrador.file.PhotoAlbum.QUERY_VIDEO_CALENDAR", -1, -1, getViewFilter());
	}

	@Override
	protected List<ZumoPhotoAlbum> getItemPage(int limit, int offset) throws RemoteException {
		return getZumoService().getPhotoAlbumInfosByServerAndYear(mServerID, mYear,
				"com.elrador.file.PhotoAlbum.QUERY_VIDEO_CALENDAR", limit, offset, getViewFilter());
	}

	@Override
	protected List<IndexCount> getSectionCounts() throws RemoteException {
		// No per-section counts are provided.
		return null;
	}

	@Override
	public void downloadSelected(ZumoPhotoAlbum node) {
		List<ZumoPhotoAlbum> downloadItem = new ArrayList<ZumoPhotoAlbum>();
		downloadItem.add(node);
		new PhotoGridAdapterBase.DownloadItemsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, downloadItem);

	}

	protected int getItemCount() throws RemoteException {
		return mSectionCount;
	}

	protected Integer getItemLayout() {
		return R.layout.video_grid_item;
	}

	public ViewFilter getViewFilter() {
		// Read fresh on each call, so every album query uses whichever video filter is active at
		// that moment.
		return ViewFilterManagerFactory.getInstance().getViewFilterManager(
				CategoryInfo.Category.VIDEO).getViewFilter();
	}
}
