/*
 * Lists songs from the Zumo service under the current music view filter, optionally narrowed by
 * artist and album, by answering MusicPagingAdapter's paging hooks. Each song is its own download
 * unit: both download-page hooks return just that song. Rows are plain ListItemViewHolder rows
 * with the image removed. populateItemView sets the final enabled state of each row from download
 * selection mode, user-download status, DRM flag, reachability and the cached copy. Downloads of
 * selected songs run a DownloadSongsTask on the serial executor.
 */
package com.elrador.droid.adapters.music;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AlbumSongListAdapter extends MusicPagingAdapter {
	
	private static final String TAG = SongListAdapter.class.getSimpleName();
	private final String mArtistName;
	private final String mAlbumName;

	/**
	 * Constructor to create an AlbumSongListAdapter with a specific artist name and album name
	 * @param fragment The fragment associated with this adapter
	 * @param artistName The artist name to create the list with
	 * @param albumName The album name to create the list with
	 */
	public AlbumSongListAdapter(ZumoListFragment fragment, String artistName, String albumName) {
		super(fragment);
		mArtistName = artistName;
		mAlbumName = albumName;
		// Runs after both name fields are set, because the paging hooks read them.
		updateItemList();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		// Once the list is narrowed by artist or album there is no section index; only the
		// unscoped song list uses the base sections.
		if (mArtistName != null || mAlbumName != null) {
			return null;
		}
		else {
			return super.getSections();
		}
	}	

	@Override
	protected List<ZumoSong> getItemPage(int count, int offset)
			throws RemoteException {
		return this.getZumoService().getSongs(mArtistName, mAlbumName, null, this.getViewFilter(), count, offset);
	}

	@Override
	protected List<ZumoSong> getAllItems() throws RemoteException {
		// Passes -1 for both count and offset, where getItemPage passes real page bounds.
		return this.getZumoService().getSongs(mArtistName, mAlbumName, null, this.getViewFilter(), -1, -1);
	}

	@Override
	protected List<IndexCount> getSectionCounts() throws RemoteException {
		return this.getZumoService().getSongCountsByTitleIndex(mArtistName, mAlbumName, null, this.getViewFilter());
	}

	@Override
	protected int getItemCount() throws RemoteException {
		// The service returns a long total, which is narrowed to int here.
		return (int) this.getZumoService().getSongCount(mArtistName, mAlbumName, null, this.getViewFilter());
	}
	
	@Override
	protected List<ZumoSong> getDownloadedItemPage(ZumoSong file, int count,
			int offset) throws RemoteException {
		// Ignores count and offset and always yields a one-element list with the given song.
		List<ZumoSong> songs = new ArrayList<ZumoSong>();
		songs.add(file);
		return songs;
	}
	@Override
	public List<ZumoSong> getDownloadItemPage(ZumoSong file, int count,
			int offset) throws RemoteException
	{
		List<ZumoSong> songs = new ArrayList<ZumoSong>();
		songs.add(file);
		return songs;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;		
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 only when both names are set; either way the same holder class is built, so
		// recycled views stay compatible.
		if (mArtistName != null && mAlbumName != null) {
			return 0;
		}
		else {
			return 1;
		}
	}
	
	@Override		
	public synchronized View getView(final int position, View convertView, ViewGroup parent) {

		View theView = null;
		if (position >= this.getCount())
		{
			return theView;
		}		

		ListItemViewHolder<ZumoSong> viewHolder;
		
		if (convertView == null) {
			// Unlike the album adapters, no thumbnail request is cancelled here, since
			// populateItemView removes the image from every loaded row.
			viewHolder = new ListItemViewHolder<ZumoSong>(this.getActivity());
		} else {
			viewHolder = (ListItemViewHolder<ZumoSong>) convertView.getTag();
		}
		populateItemView(position, viewHolder);
		theView = viewHolder.getView();
		return theView;
	}
	
	/**
	 * Populates the view with the information from the given position if available
	 * If information is not available, it is still set but blank
	 * @param position Position of in the scrolling view
	 * @param viewHolder The viewHolder to use to help manage the view
	 */
	private void populateItemView(int position, ListItemViewHolder<ZumoSong> viewHolder) {
		ZumoSong file = getItem(position, viewHolder);
		// Resets any disabled look a recycled row carried; later steps may disable it again.
		viewHolder.showEnabled();
		
		// A not-yet-loaded row is blanked and all of its selection and download markers are
		// hidden.
		if (file == null) {
			viewHolder.getMainText().setText("");
			viewHolder.hideCheckBox();
			viewHolder.hideCheckmark();
			viewHolder.hideDownloadedIcon();			
		} else {
			viewHolder.getMainText().setText(SongTextHelper.getTitleText(this.getActivity(), file));
			
			if (getDownloadSelectionMode()) {
				// In selection mode a user download cannot be picked; INVISIBLE keeps the
				// checkbox's space, so the title stays aligned with selectable rows.
				if (isItemDownloadable(file)) {
					viewHolder.getCheckBox().setChecked(getDownloadStateForPosition(position));
					viewHolder.showCheckBox();
				} else {
					// already a user download, so it can't be downloaded again
					viewHolder.getCheckBox().setVisibility(View.INVISIBLE);
					viewHolder.showDisabled();
				}
			} else {
				viewHolder.hideCheckBox();
			}
			viewHolder.removeImage();

			if(file.isDrmProtected())
			{
				viewHolder.showDisabled();					
			}
			// This runs last, so reachability or a cached copy sets the final enabled state of the
			// row, unless the song is DRM protected or cannot be selected for download.
			if ((isItemReachable(file) || file.isFileCached()) && !file.isDrmProtected()
					&& !(getDownloadSelectionMode() && !isItemDownloadable(file))) {
				// Example: in selection mode, a reachable song that is not DRM protected but is
				// already a user download fails the last test and stays disabled; outside
				// selection mode, an unreachable song with a cached copy is enabled.
				viewHolder.showEnabled();
			} else {
				viewHolder.showDisabled();
			}
		}
	}

	@Override
	public boolean isItemDownloadable(int position) {
		// Looks the item up with no holder; an item that is not loaded yet counts as not
		// downloadable.
		return isItemDownloadable(getItem(position,null));
	}
	
	public boolean isItemDownloadable(ZumoSong file) {
		// Only a loaded song that is not already a user download can be selected.
		if (file != null && !file.isUserDownload()) {
			return true;
		}
		else {
			return false;
		}
	}
	

	@Override
	public void refresh() {
		this.refreshServers();
		super.refresh();
	}

	@Override
	public void deleteDownloadSelected(List<Integer> positions) {
		Log.w(TAG,"Multi Select Download delete called:"+positions.toString());
		List<ZumoSong> files=new ArrayList<ZumoSong>();
		if (positions == null || positions.isEmpty()) {
	        return;
	    }
		for(int i=0;i<positions.size();i++)
		{
			Log.w(TAG,"Album-Artist-Filename"+getItem(positions.get(i)).getAlbum()+"-"+getItem(positions.get(i)).getArtist()+"-"+getItem(positions.get(i)).getFileName());
			files.add(getItem(positions.get(i)));
		}
		if(files.size()>0)
		{
			// Deletes the downloads of the chosen songs as a batch through the base adapter.
			this.deleteDownloadForItems(files);
		}		
	}

	@Override
	public void downloadSelected(List<Integer> positions) {
		Log.w(TAG,"Multi Select Download called:"+positions.toString());
		if (positions == null || positions.isEmpty()) {
	        return;
	    }		
		List<ZumoSong> files=new ArrayList<ZumoSong>();
		if (positions == null || positions.isEmpty()) {
	        return;
	    }
		for(int i=0;i<positions.size();i++)
		{
			ZumoSong file = getItem(positions.get(i));
			Log.w(TAG,"Zumo Song position:"+getItem(positions.get(i)));
			Log.w(TAG,"Zumo Song Id:"+file.getFileId());
			Log.w(TAG,"Zumo Photo Album Name:"+file.getFileName());
			files.add(getItem(positions.get(i)));
		}		
		if(files.size()>0)
		{
	    	DownloadSongsTask dowload = new DownloadSongsTask();
			// Songs use DownloadSongsTask, where the album list hands whole albums to
			// DownloadSongsGroupTask; the serial executor runs these tasks one at a time in start
			// order.
			dowload.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, files);
		}
	}

	@Override
	public void downloadSelected(ZumoSong file) {
		List<ZumoSong> files=new ArrayList<ZumoSong>();
		files.add(file);
		DownloadSongsTask dowload = new DownloadSongsTask();
		// A single song goes through the same download path as a multi-selection.
		dowload.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, files);
	}	
}
