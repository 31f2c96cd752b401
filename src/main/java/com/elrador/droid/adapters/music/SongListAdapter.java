/*
 * Lists songs from getZumoService() either for a playlist, whose track ids are sliced locally and
 * resolved by id, or for an artist/album/genre query combined with the current view filter. The
 * overrides supply counts, pages, full lists and title-index sections to the paging superclass;
 * getView and populateItemView then render each row. Rows use a subtitled holder when artist or
 * album is unset and a plain one otherwise, and getItemViewType reports the same split.
 * isItemDownloadable feeds both the row's enabled look and the checkboxes, and the selection
 * methods pass songs to deletion or to a serially executed DownloadSongsTask.
 */
package com.elrador.droid.adapters.music;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SongListAdapter extends MusicPagingAdapter {
    private static final String TAG = SongListAdapter.class.getSimpleName();
    /**
     * Query filters; the section, view-type and subtitle logic all branch on whether artist and
     * album are null.
     */
    private final String mArtistName;
    private final String mAlbumName;
    /**
     * When non-null, the playlist replaces the artist/album/genre query as the source of songs;
     * its contents are read inside synchronized(this).
     */
    private ZumoPlaylist mPlaylist;
    private final String mGenre;

    /**
     * Creates a song view adapter for songs given an artist name and album name.
     */
    public SongListAdapter(ZumoListFragment fragment, String artistName, String albumName, String genre,
            ZumoPlaylist playlist) {
        super(fragment);
        mArtistName = artistName;
        mAlbumName = albumName;
        mPlaylist = playlist;
        mGenre = genre;
        // Runs after every field is assigned, so any fetch override reached from updateItemList()
        // already sees the filters and playlist.
        updateItemList();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so ids follow row order rather than song identity.
        return position;
    }

    @Override
    protected List<ZumoSong> getItemPage(int pageSize, int offset) throws RemoteException {
        List<ZumoSong> songs = null;
        if (mPlaylist != null) {
            // One slot per requested row; the loop below fills only as many slots as the playlist
            // has tracks past offset.
            long[] trackArray = new long[pageSize];
            String id;
            // Server id and track ids are read under the adapter's monitor so both come from the
            // same view of the playlist; the remote call below runs outside the lock.
            synchronized (this) {
                id = mPlaylist.getServerId();
                int i = 0;
                // Stops at pageSize or at the end of the track list. Example: 25 tracks, pageSize
                // 10, offset 20 copies tracks 20..24 into slots 0..4.
                while ((i < pageSize) && ((offset + i) < mPlaylist.getTracks().size())) {
                    trackArray[i] = mPlaylist.getTracks().get(i + offset);
                    ++i;
                }
            }
            songs = getZumoService().getSongsByIds(id, trackArray);
        } else {
            songs = getZumoService().getSongs(mArtistName, mAlbumName, mGenre, getViewFilter(),
                    pageSize, offset);
        }
        return songs;
    }

    @Override
    protected List<ZumoSong> getAllItems() throws RemoteException {
        List<ZumoSong> songs = null;
        if (mPlaylist != null) {
            songs = getZumoService().getPlaylistSongs(mPlaylist, getViewFilter());
        } else {
            // Passes -1 for page size and offset, the unpaged form of the same query used by
            // getItemPage.
            songs = getZumoService().getSongs(mArtistName, mAlbumName, mGenre, getViewFilter(), -1, -1);
        }
        return songs;
    }

    @Override
    protected List<IndexCount> getSectionCounts() throws RemoteException {
        List<IndexCount> counts = null;
        // Title-index counts are fetched only for a list not narrowed by playlist, artist or album
        // (genre may still be set); otherwise null is returned.
        if ((mPlaylist == null) && (mArtistName == null) && (mAlbumName == null)) {
            counts = getZumoService().getSongCountsByTitleIndex(mArtistName, mAlbumName, mGenre,
                    getViewFilter());
        }
        return counts;
    }

    @Override
    public Object[] getSections() {
        // Uses the same condition as getSectionCounts so sections are offered exactly when counts
        // exist.
        if ((mPlaylist == null) && (mArtistName == null) && (mAlbumName == null)) {
            return super.getSections();
        } else {
            return null;
        }
    }

    @Override
    protected int getItemCount() throws RemoteException {
        int count;
        if (mPlaylist != null) {
            synchronized (this) {
                // A playlist's count comes from the local object with no service call; the query
                // path narrows the service's long count to int.
                count = mPlaylist.getTrackCount();
            }
        } else {
            count = (int)getZumoService().getSongCount(mArtistName, mAlbumName, mGenre, getViewFilter());
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks the subtitled row layout, matching the holder getView creates when artist or
        // album is missing.
        return (mArtistName == null || mAlbumName == null) ? 1 : 0;
    }

    @Override
    protected List<ZumoSong> getDownloadedItemPage(ZumoSong item, int pageSize, int offset)
            throws RemoteException {
        // A single song is its own download page, so pageSize and offset are ignored.
        List<ZumoSong> items = new ArrayList<ZumoSong>();
        items.add(item);
        return items;
    }

    @Override
    public List<ZumoSong> getDownloadItemPage(ZumoSong item, int pageSize, int offset)
            throws RemoteException {
        // Same single-item page as getDownloadedItemPage.
        List<ZumoSong> items = new ArrayList<ZumoSong>();
        items.add(item);
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        // Positions past getCount() yield no view.
        if (position >= getCount()) {
            result = null;
        } else {
            ListItemViewHolder<ZumoSong> holder = null;

            if (null == convertView) {
                if (mArtistName == null || mAlbumName == null) {
                    holder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
                    ((SubtitledListItemViewHolder<ZumoSong>) holder).hideSubtitleRightText();
                } else {
                    holder = new ListItemViewHolder<ZumoSong>(getActivity());
                }

                // The image view keeps a back-reference to its holder.
                holder.getImage().setTag(holder);
                holder.hideRightFrame();
            } else {
                ZumoSong song = getItem(position);
                // A recycled row carries its holder as its tag, which is what lets it be reused
                // without inflating again.
                holder = (ListItemViewHolder<ZumoSong>) convertView.getTag();

                // If the thumbnail in flight was for another song, or there is no song yet, its
                // request is cancelled so a late image cannot land on this row.
                if ((null == song) || (!song.equals(holder.getImage().getFile()))) {
                    ThumbnailManagerFactory.getInstance().getThumbManager(true)
                            .cancelRequest(holder.getImage());
                }
            }

            populateItemView(position, holder);
            result = holder.getView();
        }

        return result;
    }

    private void populateItemView(int position, final ListItemViewHolder<ZumoSong> holder) {
        ZumoSong song = getItem(position, holder);
        final Resources res = getActivity().getResources();
        showOrHideSectionHeader(position, holder, res,
                R.string.music_song, R.string.music_songs);
        // Resets to generic artwork and the enabled state first, because a recycled holder may
        // still show the previous song's image or disabled look.
        holder.getImage().
                setImageResource(R.drawable.music_artwork_generic);
        holder.showEnabled();
        holder.getImage().setIsLoading(true);
        // Artwork is requested only for songs with a non-empty album name; otherwise the loading
        // indicator is cleared at once.
        if (song != null && song.getAlbum() != null && !song.getAlbum().isEmpty()) {
            ThumbnailManagerFactory.getInstance().getThumbManager(true)
                    .requestThumbnail(song, holder.getImage(),
                    (ZumoServiceHandler)getActivity(),
                    mImageLoadedDelegate);
        }
        else {
            holder.getImage().setIsLoading(false);
        }

        // A song not yet loaded gets a blank row with no checkbox or status icons.
        if (song == null) {
            holder.getMainText().setText("");
            holder.hideCheckBox();
            holder.hideCheckmark();
            holder.hideDownloadedIcon();
            if (holder instanceof SubtitledListItemViewHolder<?>) {
                SubtitledListItemViewHolder<ZumoSong> subHolder =
                        (SubtitledListItemViewHolder<ZumoSong>) holder;
                subHolder.getSubTitleText().setText("");
            }
        } else {
            holder.getMainText().setText(
                    SongTextHelper.getTitleText(getActivity(), song));

            // In download selection mode a downloadable song shows its checkbox with the stored
            // state for this position; any other song keeps the checkbox's space but hides it and
            // looks disabled.
            if (getDownloadSelectionMode()) {
                if (isItemDownloadable(song)) {
                    holder.getCheckBox().setChecked(
                            getDownloadStateForPosition(position));
                    holder.showCheckBox();
                } else {
                    holder.getCheckBox().setVisibility(View.INVISIBLE);
                    holder.showDisabled();
                }
            } else {
                holder.hideCheckBox();
            }

            if (holder instanceof SubtitledListItemViewHolder<?>) {
                SubtitledListItemViewHolder<ZumoSong> subHolder =
                        (SubtitledListItemViewHolder<ZumoSong>) holder;

                String tmpAlbumName = SongTextHelper.getAlbumText(getActivity(), song);
                String tmpArtistName = SongTextHelper.getArtistText(getActivity(), song);

                // Subtitle shows what the list is not already narrowed by: a playlist shows
                // artist, no filter shows "artist - album", album-only shows artist, artist-only
                // shows album, both shows nothing.
                if (mPlaylist != null) {
                    subHolder.getSubTitleText().setText(tmpArtistName);
                } else if (mArtistName == null && mAlbumName == null) {
                    subHolder.getSubTitleText().setText(tmpArtistName + " - " + tmpAlbumName);
                } else if (mArtistName == null) {
                    subHolder.getSubTitleText().setText(tmpArtistName);
                } else if (mAlbumName == null) {
                    subHolder.getSubTitleText().setText(tmpAlbumName);
                } else {
                    subHolder.getSubTitleText().setText("");
                }
            }

            // A DRM-protected song, or one that cannot be selected for download, stays disabled;
            // otherwise the reachability check below sets enabled or disabled.
            if (song.isDrmProtected()) {
                holder.showDisabled();
            } else if ((isItemReachable(song) || song.isFileCached())
                    && !(getDownloadSelectionMode() && !isItemDownloadable(song))) {
                holder.showEnabled();
            } else {
                holder.showDisabled();
            }
        }
    }

    @Override
    public boolean isItemDownloadable(int position) {
        // Passes a null holder to getItem, looking up the song without binding it to any row.
        return isItemDownloadable(getItem(position, null));
    }

    public boolean isItemDownloadable(ZumoSong song) {
        boolean down_able = false;
        if (song != null) {
            // Starts true, so a song counts as reachable when there is no server map or no status
            // for its server.
            boolean reach_able = true;
            Map<String, LocalServerStatus> servers = getServers();
            if (servers != null) {
                LocalServerStatus status = servers.get(song.getServerId());
                if(status != null){
                    // With a known status, the song is reachable when its server is reachable or
                    // its file is cached, but a local server always makes it false. Example:
                    // reachable local server gives false; unreachable remote server with a cached
                    // file gives true.
                    if(status.isReachable() || song.isFileCached()){
                        reach_able = true;
                    }else{
                        reach_able = false;
                    }
                    if(status.isLocal()){
                        reach_able = false;
                    }
                }
            }
            // Songs already marked as user downloads are never offered again.
            down_able = (!song.isUserDownload()) && (reach_able);
        }
        return down_able;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Deletes the download for the music selection.
     */
    @Override
    public void deleteDownloadSelected(List<Integer> selectedPositions){
        Log.w(TAG,"Multi Select Download delete called:"+selectedPositions);
        List<ZumoSong> itemToDeleteFiles = new ArrayList<ZumoSong>();
        // Collects the song at each selected position; deleteDownloadForItems is called only when
        // at least one was gathered.
        if(selectedPositions != null && !selectedPositions.isEmpty()) {
            for(int i=0; i<selectedPositions.size(); i++)
            {
                Log.w(TAG,"Album-Artist-Filename"+getItem(selectedPositions.get(i)).getAlbum()+"-"+getItem(selectedPositions.get(i)).getArtist()+"-"+getItem(selectedPositions.get(i)).getFileName());
                itemToDeleteFiles.add(getItem(selectedPositions.get(i)));
            }
        }
        if(itemToDeleteFiles.size()>0)
        {
            deleteDownloadForItems(itemToDeleteFiles);
        }

    }

    @Override
    public void downloadSelected(List<Integer> selectedPositions) {
        Log.w(TAG,"Multi Select Download called:"+selectedPositions);
        // Null or empty selection returns before any task is created.
        if(selectedPositions == null || selectedPositions.isEmpty()) return;

        List<ZumoSong> items = new ArrayList<ZumoSong>();
        ZumoSong photo = null;
        if(selectedPositions != null && !selectedPositions.isEmpty()) {
            for(int i=0; i<selectedPositions.size(); i++)
            {
                photo = getItem(selectedPositions.get(i));
                Log.w(TAG,"Zumo Song position:"+getItem(selectedPositions.get(i)));
                Log.w(TAG,"Zumo Song Id:"+photo.getFileId());
                Log.w(TAG,"Zumo Photo Album Name:"+photo.getFileName());
                items.add(getItem(selectedPositions.get(i)));
            }
        }
        if(items.size()>0)
        {
            // SERIAL_EXECUTOR queues this task behind any earlier task on that executor, so
            // batches run one after another.
            new DownloadSongsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,items);
        }
    }

    @Override
    public void downloadSelected(ZumoSong item) {
        // Create a task to get the items and pass it on.
        List<ZumoSong> items = new ArrayList<ZumoSong>();
        items.add(item);
        // Single-song download goes through the same serial task as a multi-selection.
        new DownloadSongsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,items);
    }
}
