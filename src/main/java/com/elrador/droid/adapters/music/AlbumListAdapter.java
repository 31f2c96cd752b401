/*
 * Lists albums, either for one artist or for all artists, by answering MusicPagingAdapter's paging
 * hooks with album queries to the Zumo service under the current music view filter. The
 * constructor stores the artist name before calling updateItemList, so the first load already uses
 * it. getView reuses or builds a row holder, cancels a pending cover load when a recycled row last
 * showed another album, and then populateItemView fills in the section header, checkbox, cover,
 * titles and enabled state. To download an album, the adapter looks up that album's songs with no
 * filter, and selected albums are passed to a DownloadSongsGroupTask on the serial executor.
 */
package com.elrador.droid.adapters.music;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends MusicPagingAdapter {
	
	private static final String TAG = AlbumListAdapter.class.getSimpleName();
	/**
	 * A null name means albums of every artist; the same field also chooses the row layout, a
	 * plain row when set and a subtitled row with the album artist when null.
	 */
	private String mArtistName = null;

	/**
	 * Constructor to create an AlbumListAdapter with a specific artist name
	 * @param fragment The fragment associated with this adapter
	 * @param artistName The artist name to create the list with
	 */
	public AlbumListAdapter(ZumoListFragment fragment, String artistName) {
		super(fragment);
		mArtistName = artistName;
		// Must come after mArtistName is assigned, because every paging hook below reads it.
		updateItemList();
	}

	@Override
	public List<IndexCount> getSectionCounts() throws RemoteException {
		// Per-index album counts for the fast-scroll sections, scoped to the same artist and
		// filter as the item queries so section positions line up with rows.
		return this.getZumoService().getAlbumCountsByTitleIndex(mArtistName, this.getViewFilter());
	}

	@Override
	protected List<ZumoSong> getAllItems() throws RemoteException {		
		// Passes -1 for both count and offset, where getItemPage passes real page bounds.
		return this.getZumoService().getAlbumInfos(mArtistName, this.getViewFilter(), -1, -1);
	}

	@Override
	protected List<ZumoSong> getItemPage(int count, int offset)
			throws RemoteException {
		return this.getZumoService().getAlbumInfos(mArtistName, this.getViewFilter(), count, offset);
	}

	@Override
	protected int getItemCount() throws RemoteException {
		// The service returns a long total, which is narrowed to int here.
		return (int) this.getZumoService().getTotalAlbums(mArtistName, this.getViewFilter());
	}

	@Override
	protected List<ZumoSong> getDownloadedItemPage(ZumoSong file, int count,
			int offset) throws RemoteException {
		// Songs are looked up by the album item's own artist and album with the unfiltered view
		// filter, so the current view filter never narrows what an album download fetches.
		return this.getZumoService().getSongs(file.getArtist(), file.getAlbum(), null, ViewFilter.getUnfilteredViewFilter(), count, offset);
	}

	@Override
	public List<ZumoSong> getDownloadItemPage(ZumoSong file, int count,
			int offset) throws RemoteException
	{
		return this.getZumoService().getSongs(file.getArtist(), file.getAlbum(), null, ViewFilter.getUnfilteredViewFilter(), count, offset);
	}
	
	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	protected int getInitialOffset() {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;		
	}

	@Override
	public int getItemViewType(int position) {
		// The type depends only on mArtistName, so every row of one adapter gets the same type and
		// a recycled convertView always holds the matching holder class.
		if (mArtistName != null)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	@Override		
	public synchronized View getView(final int position, View convertView, ViewGroup parent) {

		View theView = null;
		// Positions past the end get no row at all.
		if (position >= this.getCount())
		{
			return theView;
		}

		ListItemViewHolder<ZumoSong> viewHolder;
		
		if (convertView == null) {
			if (mArtistName != null) {
				// An artist is already fixed, so no artist subtitle is needed; without one, the
				// subtitled holder shows the album artist under the title, with its right-hand
				// subtitle text hidden.
				viewHolder = new ListItemViewHolder<ZumoSong>(this.getActivity());
			} else {
				viewHolder = new SubtitledListItemViewHolder<ZumoSong>(this.getActivity());
				((SubtitledListItemViewHolder<ZumoSong>)viewHolder).hideSubtitleRightText();
			}
			viewHolder.getImage().setTag(viewHolder);
			viewHolder.getImage().setDefaultImageId(R.drawable.music_artwork_generic);
			// Only new holders get this setup; recycled holders keep what they were given at
			// creation.
			viewHolder.hideRightFrame();
		} else {
			// shouldn't get set to null, but just in case	
			ZumoSong file = getItem(position);
					
			// A recycled view is expected to carry its ListItemViewHolder as its tag.
			viewHolder = (ListItemViewHolder<ZumoSong>) convertView.getTag();
			
			// give up if it is a different album than before
			if (file == null || !file.equals(viewHolder.getImage().getFile())) {
				// Stops a cover still loading for the album this row showed before from landing on
				// the row after it has moved to another album.
				ThumbnailManagerFactory.getInstance().getThumbManager(true).cancelRequest(viewHolder.getImage());
			}
			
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
		Resources res = this.getActivity().getResources();
		this.showOrHideSectionHeader(position, viewHolder, res, R.string.music_album, R.string.albums);
		
		// A not-yet-loaded item still blanks every field, so a recycled row does not keep showing
		// the previous album.
		if (file == null) {
			viewHolder.hideCheckBox();
			viewHolder.getImage().clearThumbnail();
			viewHolder.showImage();		
			viewHolder.getMainText().setText("");
			if (viewHolder instanceof SubtitledListItemViewHolder<?>) {
				SubtitledListItemViewHolder<ZumoSong> subViewHolder = (SubtitledListItemViewHolder<ZumoSong>) viewHolder;
				subViewHolder.getSubTitleText().setText("");						
			}
		} else {
			// The checkbox is shown only in download selection mode; its tag is the row view and
			// its checked state comes from the per-position download state.
			if (this.getDownloadSelectionMode())
			{
				viewHolder.getCheckBox().setTag(viewHolder.getView());
				viewHolder.getCheckBox().setChecked(getDownloadStateForPosition(position));
				viewHolder.getCheckBox().setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.getCheckBox().setVisibility(View.GONE);
			}
			// Marked as loading before the request; when the album name is null or empty, no cover
			// is requested and the flag is cleared at once.
			viewHolder.getImage().setIsLoading(true);
			// Handle image file for album cover
			if (file.getAlbum() != null && !file.getAlbum().isEmpty())
			{
				// The hosting activity must implement ZumoServiceHandler, otherwise this cast
				// throws.
				ThumbnailManagerFactory.getInstance().getThumbManager(true).requestThumbnail(file, viewHolder.getImage(), (ZumoServiceHandler) getActivity(), mImageLoadedDelegate);
			}
			else
			{
				viewHolder.getImage().setIsLoading(false);
			}
			viewHolder.showImage();
			
			// Handle album and artist names
			viewHolder.getMainText().setText(SongTextHelper.getAlbumText(this.getActivity(), file));
			if (viewHolder instanceof SubtitledListItemViewHolder<?>) {
				SubtitledListItemViewHolder<ZumoSong> subViewHolder = (SubtitledListItemViewHolder<ZumoSong>) viewHolder;
				subViewHolder.getSubTitleText().setText(SongTextHelper.getAlbumArtistText(this.getActivity(), file));						
			}

			// Items the adapter cannot reach are still listed but drawn disabled.
			if (!isItemReachable(file))
			{
				viewHolder.showDisabled();				
			}
			else
			{
				viewHolder.showEnabled();
			}
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		
		super.finalize();
	}

	@Override
	public void deleteDownloadSelected(List<Integer> positions) {
		Log.w(TAG,"Multi Select Download delete called:"+positions.toString());
		List<ZumoSong> files=new ArrayList<ZumoSong>();
		// A null or empty selection returns without deleting anything.
		if (positions == null || positions.isEmpty()) {
	        return;
	    }
		for(int i=0;i<positions.size();i++)
		{
			Log.w(TAG,"Album-Artist-Filename"+getItem(positions.get(i)).getAlbum()+"-"
					+getItem(positions.get(i)).getArtist()+"-"
					+getItem(positions.get(i)).getFileName());
			files.add(getItem(positions.get(i)));
		}
		if(files.size()>0)
		{
			// Deletes the downloads of the chosen album items as a batch through the base adapter.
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
	    	DownloadSongsGroupTask dowload = new DownloadSongsGroupTask(false, true, false);
			// The serial executor queues this task behind others started the same way, so group
			// downloads run one after another in start order.
			dowload.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, files);
		}
	}

	@Override
	public void downloadSelected(ZumoSong file) {
		List<ZumoSong> files=new ArrayList<ZumoSong>();
		files.add(file);
		DownloadSongsGroupTask dowload = new DownloadSongsGroupTask(false, true, false);
	    // A single album goes through the same group download path as a multi-selection.
	    dowload.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, files);
	}
}
