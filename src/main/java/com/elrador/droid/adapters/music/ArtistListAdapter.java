/*
 * Shows the music library as a paged list of artists, one row per artist with a song count and a
 * thumbnail. MusicPagingAdapter and PagingAdapter handle paging by calling getItemCount,
 * getItemPage and getAllItems here, and each of those queries the service through the shared music
 * view filter. getView binds rows through populateItemView. Each row requests a thumbnail, and the
 * base class's image-loaded delegate reaches the row holder through the image tag set when the row
 * is created. Download and delete actions take selected list positions, map them to artist
 * entries, and hand them to serial background tasks or to deleteDownloadForItems.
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
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class ArtistListAdapter
    extends MusicPagingAdapter {
    private static final String TAG = ArtistListAdapter.class.getSimpleName();

    public ArtistListAdapter(ZumoListFragment fragment)
    {
        super(fragment);
        // The list loads at once. The base constructor has already built the thumbnail delegate,
        // so rows bound from here on can use it.
        updateItemList();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the same artist gets a different id whenever entries before
        // it are added or removed.
        return position;
    }

    @Override
    public List<IndexCount> getSectionCounts() throws RemoteException {
        // Per-index artist counts for the section indexer, taken with the same view filter as the
        // paging queries.
        return getZumoService().getArtistCountsByTitleIndex(getViewFilter());
    }

    @Override
    protected List<ZumoSong> getAllItems() throws RemoteException {
        // Same query as getItemPage, with -1 in place of both page arguments.
        return getZumoService().getArtistInfos(getViewFilter(), -1, -1);
    }

    @Override
    protected List<ZumoSong> getItemPage(int pageSize, int startIndex)
            throws RemoteException {
        return getZumoService().getArtistInfos(getViewFilter(), pageSize, startIndex);
    }

    @Override
    protected int getItemCount() throws RemoteException
    {
        // The service returns a long, and the cast to int keeps only its low 32 bits.
        return (int)getZumoService().getTotalArtists(getViewFilter());
    }

    @Override
    protected List<ZumoSong> getDownloadedItemPage(ZumoSong file, int pageSize, int startIndex)
            throws RemoteException {
        // Pages through the songs of this artist, ignoring the current view filter;
        // getDownloadItemPage below makes the same call.
        return getZumoService().getSongs(file.getArtist(), null, null, ViewFilter.getUnfilteredViewFilter(), pageSize, startIndex);
    }

    @Override
    public List<ZumoSong> getDownloadItemPage(ZumoSong file, int pageSize, int startIndex)
            throws RemoteException {
        return getZumoService().getSongs(file.getArtist(), null, null, ViewFilter.getUnfilteredViewFilter(), pageSize, startIndex);
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent)
    {
        SubtitledListItemViewHolder<ZumoSong> viewHolder;
        // Positions past the current count get no view.
        if (position >= getCount()) {
            return null;
        }

        if (convertView == null) {
            viewHolder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
            // The image keeps its holder as its tag, so the base class's image-loaded delegate can
            // reach the holder and turn off its loading state.
            viewHolder.getImage().setTag(viewHolder);
            // Default image shown until the artist thumbnail is loaded.
            viewHolder.getImage().setDefaultImageId(R.drawable.default_artist);
            ((SubtitledListItemViewHolder<ZumoSong>)viewHolder).hideRightFrame();
            ((SubtitledListItemViewHolder<ZumoSong>)viewHolder).hideSubtitleRightText();
        } else {
            viewHolder = (SubtitledListItemViewHolder<ZumoSong>)convertView.getTag();
            ZumoSong artist = getItem(position);
            // The recycled view may still be waiting for another artist's thumbnail.
            if (artist == null || !artist.equals(viewHolder.getImage().getFile())) {
                // Without this cancel, a late thumbnail for the row's previous artist could be
                // drawn on this row. A null entry always cancels.
                ThumbnailManagerFactory.getInstance().getThumbManager(true).cancelRequest(viewHolder.getImage());
            }
        }
        // New and recycled holders go through the same binding, so every field is set again for
        // this position.
        populateItemView(position, viewHolder);
        return viewHolder.getView();
    }

    @Override
    public int getViewTypeCount()
    {
        // All rows share one layout, so any recycled row can serve any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }

    private void populateItemView(int position, SubtitledListItemViewHolder<ZumoSong> viewHolder)
    {
        ZumoSong artist = getItem(position, viewHolder);

        final Resources res = getActivity().getResources();

        showOrHideSectionHeader(position, viewHolder, res,
            R.string.music_artist, R.string.music_artists);

        // A null entry gets an empty row with no checkbox, text or thumbnail, so nothing from the
        // recycled row's earlier artist stays visible.
        if (null == artist) {
            viewHolder.hideCheckBox();
            viewHolder.getMainText().setText("");
            viewHolder.getSubTitleText().setText("");
            viewHolder.getImage().clearThumbnail();
        } else {
            // layout populated with values may be stale from before. Explicitly set the checkbox state here.
            if (getDownloadSelectionMode()) {
                // Set the Checkbox to the state as per download information
                ((SubtitledListItemViewHolder<ZumoSong>) viewHolder).getCheckBox().setChecked(getDownloadStateForPosition(position));
                // set the visibility
                ((SubtitledListItemViewHolder<ZumoSong>) viewHolder).showCheckBox();
            } else {
                ((SubtitledListItemViewHolder<ZumoSong>) viewHolder).hideCheckBox();
            }
            // Show Song Count
            String countString =
                getActivity().getResources().getQuantityString(R.plurals.number_of_songs,
                    artist.getArtistSongCount(), artist.getArtistSongCount());
            ((SubtitledListItemViewHolder<ZumoSong>) viewHolder).getSubTitleText().setText(countString);

            // show "loading" icon and request thumbnail
            viewHolder.getImage().setIsLoading(true);
            // A Dummy Artist Song only to fetch photo from Image Cache.
            ZumoSong artistSong=new ZumoSong(artist.getFileId(), artist.getServerId(), artist.getArtist(), null,null);
            // The request uses the artist-only dummy song. When the image loads or is not found,
            // mImageLoadedDelegate clears the loading state set just above. If the row is recycled
            // for another artist first, getView cancels the request.
            ThumbnailManagerFactory.getInstance().getThumbManager(true)
                    .requestThumbnail(artistSong, viewHolder.getImage(),
                        (ZumoServiceHandler)getActivity(), mImageLoadedDelegate);

            viewHolder.getMainText().setText(SongTextHelper.getArtistText(getActivity(), artist));
            // Unreachable artists stay in the list but are drawn disabled. Both branches set the
            // state because a recycled holder may still be in the other one.
            if (!isItemReachable(artist)) {
                viewHolder.showDisabled();
            }
            else {
                viewHolder.showEnabled();
            }
        }

    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void deleteDownloadSelected(List<Integer> data){
        Log.w(TAG, "Multi Select Download delete called:"+data.toString());
        List<ZumoSong> positionData=new ArrayList<ZumoSong>();
        // Each position is turned into its artist entry through getItem. A null or empty list
        // leads to no delete call.
        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                Log.w(TAG, "Album-Artist-Filename" + getItem(data.get(i)).getAlbum() + "-" + getItem(data.get(i)).getArtist() + "-" + getItem(data.get(i)).getFileName());
                positionData.add(getItem(data.get(i)));
            }
            if(positionData.size()>0) {
                // deleteDownloadForItems receives the artist entries themselves, not their songs.
                deleteDownloadForItems(positionData);
            }
        }
    }

    @Override
    public void downloadSelected(List<Integer> data){
        Log.w(TAG, "Multi Select Download called:"+data.toString());
        ZumoSong file=null;
        // A null or empty selection does nothing.
        if (data == null || data.isEmpty()){
            return;
        }
        else {
            List<ZumoSong> songs=new ArrayList<ZumoSong>();
            if (data != null && !data.isEmpty()) {
                for (int i = 0; i < data.size(); i++) {
                    file=getItem(data.get(i));
                    Log.w(TAG, "Zumo Song position:" + String.valueOf(getItem(data.get(i))));
                    Log.w(TAG, "Zumo Song Id:" + file.getFileId());
                    Log.w(TAG, "Zumo Photo Album Name:" + file.getFileName());
                    songs.add(getItem(data.get(i)));
                }
                if(songs.size()>0) {
                    // Only the artist flag is set, so each selected entry becomes one group
                    // download by artist name, with no album. SERIAL_EXECUTOR runs such tasks one
                    // after another across the process, in the order they were submitted.
                    DownloadSongsGroupTask songsGroupTask = new DownloadSongsGroupTask(true /* use Artist */,false /* use Album */,false /* use Genre */);
                    songsGroupTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, songs);
                }
            }
        }
    }

    @Override
    public void downloadSelected(ZumoSong file){
        List<ZumoSong> songs=new ArrayList<ZumoSong>();
        songs.add(file);
        // Single-artist form of the same download: a one-element list run through the same
        // artist-only task.
        DownloadSongsGroupTask songsGroupTask = new DownloadSongsGroupTask(true /* use Artist */,false /* use Album */,false /* use Genre */);
        songsGroupTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, songs);
    }

}
