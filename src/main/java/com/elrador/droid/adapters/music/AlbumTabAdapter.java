package com.elrador.droid.adapters.music;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.R;
import com.elrador.droid.activities.music.AlbumListActivity;
import com.elrador.droid.adapters.ServerBackedAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.MusicAlbumTabHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter to provide a cover flow view of the albums visible in the list by artist
 *
 */
public class AlbumTabAdapter extends ServerBackedAdapter {
	private static final String TAG = AlbumTabAdapter.class.getSimpleName();
	@SuppressLint("UseSparseArrays")
	private Map<Integer, ZumoSong> mAlbumList = new HashMap<Integer, ZumoSong>();
	/**
	 * Set on every load; a failed load sets it to 0 along with the emptied mAlbumList.
	 */
	private int mListLength;
	private String mArtistName;

	/**
	 * Constructor to create an AlbumTabAdapter with a specific artist name
	 * @param activity The activity associated with this adapter
	 * @param artistName The artist name to create the list with
	 */
	public AlbumTabAdapter(AlbumListActivity activity, String artistName) {		
		super(activity);		
		mArtistName = artistName;
		updateAlbumList();
	}

	@Override
	public int getCount() {
		// One extra slot for the All Tracks entry at position 0; for example, 5 albums give 6
		// tabs, and positions 1 to 5 map to keys 0 to 4.
		return mListLength + 1;		
	}

	@Override
	public ZumoSong getItem(int position) {	
		// Position 0 is the All Tracks entry, so albums start at 1
		int albumPosition = position - 1;
		// The isEmpty check covers positions with no loaded album.
		if (mAlbumList.isEmpty() || albumPosition >= mListLength || albumPosition < 0)
		{
			return null;
		}
		return mAlbumList.get(albumPosition);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override		
	public synchronized View getView(final int position, View convertView, ViewGroup parent) {		


		View theView = null;
		if (position >= this.getCount())
		{
			return theView;
		}

		MusicAlbumTabHolder<ZumoSong> viewHolder;		

		if (convertView == null) {			
			viewHolder = new MusicAlbumTabHolder<ZumoSong>(this.getActivity());
			viewHolder.getImage().setTag(viewHolder);
		} else {
			// shouldn't get set to null, but just in case	
			ZumoSong file = getItem(position);
			viewHolder = (MusicAlbumTabHolder<ZumoSong>) convertView.getTag();

			// give up if it is a different album than before
			if (file == null || !file.equals(viewHolder.getImage().getFile())) {
				// Cancels the pending preview when the recycled tab now shows a different album or
				// the All Tracks entry.
				ThumbnailManagerFactory.getInstance().getThumbManager(false).cancelRequest(viewHolder.getImage());
			}
		}

		populateItemView(position, viewHolder);
		theView = viewHolder.getView();

		return theView;
	}

	/**
	 * Fills in the tab in the cover flow: album name, song count and the album cover thumbnail
	 * @param position Position in the list to use to find the album information
	 * @param viewHolder The viewHolder to use to help manage the view of the tab in the cover flow
	 */
	private void populateItemView(int position, final MusicAlbumTabHolder<ZumoSong> viewHolder) {
		final ZumoSong album = getItem(position);
		if (album == null) {

			// Position 0, or any tab without an album, shows a fixed resource string instead of an
			// album name.
			String name = this.getActivity().getResources().getString(R.string.all_tracks);
			viewHolder.getAlbumName().setText(name.toUpperCase());
		} else {
			viewHolder.getAlbumName().setText(SongTextHelper.getAlbumText(this.getActivity(), album).toUpperCase());
			viewHolder.hideHighlight();
		}

		// An empty album name is treated like no album, so loadPreview falls back to the default
		// image.
		ZumoSong file = album == null || album.getAlbum() == null || album.getAlbum().isEmpty() ? null : album;
		int defaultResId;
		// The All Tracks tab gets its own default image; album tabs share another.
		if (position == 0) {
			defaultResId = R.drawable.default_all_tracks;
		} else {
			defaultResId = R.drawable.default_album_tab;
		}
		ThumbnailManagerFactory.getInstance().loadPreview(viewHolder.getImage(), file, defaultResId, R.drawable.default_album_tab, this);	        

		// query the song count off the UI thread
        new AsyncTask<Void, Void, Long>() {

          @Override
          protected void onPreExecute() {
            viewHolder.getSongCountText().setTag(this);
            viewHolder.getSongCountText().setText("");
          }

          @Override
          protected Long doInBackground(Void... params) {
            Long result = null;
            try {
                // For the All Tracks tab, the album is null and the count is asked with a null
                // album name.
                result = getZumoService().getSongCount(mArtistName, album == null ? null : album.getAlbum(), null, getViewFilter());
            } catch (Exception e) {
                Log.w(TAG, "Failed to get song count for album " + album, e);
            }
            return result;
          }

          @Override
          protected void onPostExecute(Long result) {
            // A result for a tab that has since been reused for another position is dropped.
            if (viewHolder.getSongCountText().getTag() != this) {
              return;
            }
            // On failure the result is null and the count text stays empty.
            if (result != null) {
              long songCount = result;

              String songLabel = getActivity().getResources().getQuantityString(
                  R.plurals.number_of_songs, (int) songCount, songCount);

              viewHolder.getSongCountText().setText(songLabel);
            }
          }

        }.execute();

	}

	public final synchronized void updateAlbumList() {
		this.updateAlbumList(false);
	}

	public final synchronized void updateAlbumList(boolean ignoreIdentifierMatches) {
		UpdateAlbumListTask keepAlive = new UpdateAlbumListTask();
		// The serial executor applies album list updates in the order they were requested.
		keepAlive.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ignoreIdentifierMatches);
	}	

	/**
	 * Task to update the list of albums and reset the view in the cover flow with those
	 */
	private class UpdateAlbumListTask extends 
	AsyncTask<Boolean, Void, List<ZumoSong>>
	{

		@Override
		protected List<ZumoSong> doInBackground(Boolean... params) {
			List<ZumoSong> result = null;
			try {		        
				result = getZumoService().getAlbumInfos(mArtistName, getViewFilter(), -1, -1);
			} catch (Exception e) {
				Log.w(TAG,"Could not get album list",e);
			}

			return result;
		}


		@Override
		protected void onPostExecute(List<ZumoSong> results) {
			// The map is cleared and refilled in onPostExecute, so it changes only on the UI
			// thread that getView reads it from.
			mAlbumList.clear();

			mListLength = results == null ? 0 : results.size();
			if (results != null) {
				loadArray(results);
			}

			notifyDataSetChanged();
		}
	}
	
	/**
	 * Loads a list of albums into the Map of albums by position
	 * @param albums List of albums
	 */
	private void loadArray(List<ZumoSong> albums) {
		if (albums != null) {
			try {
				int size = albums.size();
				for (int i = 0; i < size; ++i) {
					// Fills keys 0 to size-1 in list order.
					this.mAlbumList.put(i, albums.get(i));
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while loading album array", e);
			}
		}
	}
	
	@Override
	public void finalize() throws Throwable {		
		super.finalize();
	}

	protected ViewFilter getViewFilter() {
		// Read on every call, so each query uses the music filter that is current at that moment.
		return ViewFilterManagerFactory.getInstance().getViewFilterManager(CategoryInfo.Category.MUSIC).getViewFilter();
	}
    
}
