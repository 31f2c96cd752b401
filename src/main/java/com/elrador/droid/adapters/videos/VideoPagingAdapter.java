/*
 * Adds single-video downloading to the paging adapter for video lists. downloadSelected wraps the
 * node in a one-element list and runs DownloadItemsTask on the serial executor, so downloads queue
 * one after another. The task asks the service to download each node through downloadItem and,
 * once finished, reloads the item list whatever the outcome.
 */
package com.elrador.droid.adapters.videos;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.adapters.PagingAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoPagingAdapter<T extends ZumoIdentifiable> extends PagingAdapter<T> {

	public static final String TAG = VideoPagingAdapter.class.getSimpleName();

	/**
	 * Explicit Constructor for child classes
	 *
	 * @param fragment
	 */
	protected VideoPagingAdapter(Fragment fragment) {
		super(fragment);
	}

	public void downloadSelected(ZumoVideo node) {
		List<ZumoVideo> downloadItem = new ArrayList<ZumoVideo>();
		downloadItem.add(node);
		new DownloadItemsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, downloadItem);
	}

	protected class DownloadItemsTask extends AsyncTask<List<ZumoVideo>, Void, Boolean> {

		@Override
		protected Boolean doInBackground(List<ZumoVideo>... nodesToDownload) {
			// Stays false if no list was passed or if any download throws; the first failure also
			// stops the remaining downloads.
			boolean noError = false;

			if (nodesToDownload != null && nodesToDownload.length != 0) {

				try {
					for (ZumoVideo node : nodesToDownload[0]) {
						downloadItem(node);
					}
					noError = true;
				} catch (Exception e) {
					Log.w(TAG, "Exception Downloading..");
					e.printStackTrace();
				}

			}

			return noError;
		}

		@Override
		protected void onPostExecute(Boolean bol) {
			// update list
			updateItemList();
		}
	}

	protected void downloadItem(ZumoVideo node) throws RemoteException {
		Log.w(TAG, "Downloading Video folder:" + node.getFileName());
		getZumoService().downloadVideo(null, node, null);
	}
}
