/*
 * Shows music genres as a paged list of text-only rows, using the same paging, section index and
 * download setup as the artist list. The base adapters call the count, page and all-items queries
 * here, each filtered by the shared music view filter, and getView binds rows through
 * populateItemView. Selected positions are mapped to genre entries. Downloads run as serial
 * genre-only group tasks, and deletions go to deleteDownloadForItems.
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
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GenreListAdapter
    extends MusicPagingAdapter {
    private static final String TAG = GenreListAdapter.class.getSimpleName();

    public GenreListAdapter(ZumoListFragment fragment)
    {
        super(fragment);
        // The first load happens during construction, after the base constructor has set up the
        // thumbnail delegate.
        updateItemList();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list content changes.
        return position;
    }

    @Override
    public List<IndexCount> getSectionCounts() throws RemoteException {
        // Section counts use the same view filter as the pages.
        return getZumoService().getGenreCountsByTitleIndex(getViewFilter());
    }

    @Override
    protected List<ZumoSong> getAllItems() throws RemoteException {
        // Same query as getItemPage, with -1 for both page arguments.
        return getZumoService().getGenres(getViewFilter(), -1, -1);
    }

    @Override
    protected List<ZumoSong> getItemPage(int pageSize, int startIndex)
            throws RemoteException {
        return getZumoService().getGenres(getViewFilter(), pageSize, startIndex);
    }

    @Override
    protected int getItemCount() throws RemoteException
    {
        // The long total is narrowed to int.
        return (int)getZumoService().getTotalGenres(getViewFilter());
    }

    @Override
    protected List<ZumoSong> getDownloadedItemPage(ZumoSong file, int pageSize, int startIndex)
            throws RemoteException {
        // Pages through the songs of this genre, with artist and album left null and the current
        // view filter ignored.
        return getZumoService().getSongs(null, null, file.getGenre(), ViewFilter.getUnfilteredViewFilter(), pageSize, startIndex);
    }

    @Override
    public List<ZumoSong> getDownloadItemPage(ZumoSong file, int pageSize, int startIndex)
            throws RemoteException {
        // Returns a page of genre entries under the current view filter. The file argument is not
        // used, so every root entry gets the same pages.
        return getZumoService().getGenres(getViewFilter(), pageSize, startIndex);
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent)
    {
        SubtitledListItemViewHolder<ZumoSong> viewHolder;
        // Positions past the count get no view.
        if (position >= getCount()) {
            return null;
        }
        if (convertView == null) {
            // Genre rows request no thumbnail, so unlike artist rows no image tag or default image
            // is set up.
            viewHolder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
            ((SubtitledListItemViewHolder<ZumoSong>) viewHolder).hideRightFrame();
            ((SubtitledListItemViewHolder<ZumoSong>) viewHolder).hideSubtitleRightText();
        } else {
            // Recycled rows need no thumbnail cancel, because nothing is ever loaded into their
            // image.
            viewHolder = (SubtitledListItemViewHolder<ZumoSong>) convertView.getTag();
        }

        populateItemView(position, viewHolder);
        return viewHolder.getView();
    }

    @Override
    public int getViewTypeCount()
    {
        // One layout serves every row.
        return 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }

    private void populateItemView(int position, SubtitledListItemViewHolder<ZumoSong> viewHolder)
    {
        ZumoSong genre = getItem(position, viewHolder);

        final Resources res = getActivity().getResources();
        showOrHideSectionHeader(position, viewHolder, res,
            R.string.music_genre, R.string.music_genres);

        // The image is removed on every bind, for new and recycled holders alike.
        viewHolder.removeImage();
        // A null entry leaves an empty row with no checkbox or text.
        if (null == genre) {
            viewHolder.hideCheckBox();
            viewHolder.getMainText().setText("");
            viewHolder.getSubTitleText().setText("");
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
            // getGenreText builds the title. The subtitle is cleared because genre rows show no
            // count.
            viewHolder.getMainText().setText(SongTextHelper.getGenreText(getActivity(), genre));
            viewHolder.getSubTitleText().setText("");
            // Both states are set explicitly because a recycled holder may carry the other one.
            if (!isItemReachable(genre)) {
                viewHolder.showDisabled();
            }
            else {
                viewHolder.showEnabled();
            }
        }

    }
    @Override
    public void deleteDownloadSelected(List<Integer> data){
        Log.w(TAG, "Multi Select Download delete called:"+data.toString());
        List<ZumoSong> positionData=new ArrayList<ZumoSong>();
        // A null or empty selection leads to no delete call.
        if (data != null && !data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                Log.w(TAG, "Album-Artist-Filename" + getItem(data.get(i)).getAlbum() + "-" + getItem(data.get(i)).getArtist() + "-" + getItem(data.get(i)).getFileName());
                positionData.add(getItem(data.get(i)));
            }
            if(positionData.size()>0) {
                // The genre entries themselves are handed over, not their songs.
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
                    Log.w(TAG, "Zumo Genre Name:" + file.getGenre());
                    songs.add(getItem(data.get(i)));
                }
                if(songs.size()>0) {
                    // Only the genre flag is set, so each entry triggers a genre download by name.
                    // The artist/album group request is not made, because both names stay null
                    // inside the task.
                    DownloadSongsGroupTask songsGroupTask = new DownloadSongsGroupTask(false /* use Artist */,false /* use Album */,true /* use Genre */);
                    songsGroupTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, songs);
                }
            }
        }
    }

    @Override
    public void downloadSelected(ZumoSong file){
        List<ZumoSong> songs=new ArrayList<ZumoSong>();
        songs.add(file);
        // Single-entry form, using the same genre-only task on a one-element list.
        DownloadSongsGroupTask songsGroupTask = new DownloadSongsGroupTask(false /* use Artist */,false /* use Album */,true /* use Genre */);
        songsGroupTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, songs);
    }
}
