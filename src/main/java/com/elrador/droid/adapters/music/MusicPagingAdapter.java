/*
 * Base for the music list adapters. It adds the music view filter, a shared thumbnail-loaded
 * callback, a broadcast listener that refreshes the list on music sync, and background tasks that
 * ask the service to download songs. Subclasses supply the paged service queries and the row
 * binding. Their getView passes mImageLoadedDelegate with each thumbnail request, and that
 * delegate expects each image's tag to be its row holder. The receiver lives from the first
 * registerDataSetObserver until the next unregisterDataSetObserver. Download tasks run off the UI
 * thread and refresh the list when done, either by reloading items or by notifying observers.
 */
package com.elrador.droid.adapters.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.widget.SectionIndexer;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.droid.views.thumbnails.ThumbnailManagerFactory;
import com.elrador.droid.widgets.ListAccelerator;

import java.util.List;

public abstract class MusicPagingAdapter
    extends PagingAdapter<ZumoSong> 
    implements SectionIndexer, ListAccelerator.Interface {
    private static final String TAG = MusicPagingAdapter.class.getSimpleName();

    protected MusicPagingAdapter(ZumoListFragment fragment) {
        super(fragment);
        // The delegate is built here in the base constructor, so it exists before subclass
        // constructors load items and before any row is bound.
        setupImageLoadListener();

    }

    @Override
    public ZumoListFragment getFragment()
    {
        return (ZumoListFragment) super.getFragment();
    }

    private void setupImageLoadListener()
    {
        // The delegate is an inner class of the thumbnail manager instance, hence the qualified
        // new on the manager returned by the factory.
        mImageLoadedDelegate = ThumbnailManagerFactory.getInstance().
                getThumbManager(true).new OnImageLoadedDelegate<ZumoSong>() {
            // Recycling needs no work here; subclasses cancel their own requests in getView.
            @Override
            public void onViewRecycled(ZumoSong file, FlexImageView<ZumoSong> image) {
            }

            @Override
            public void onImageLoaded(ZumoSong file, FlexImageView<ZumoSong> image, Uri path) {
                // Both outcomes end the loading state, so a missing image does not leave the row
                // marked as loading.
                disableLoading(image);
            }

            @Override
            public void onImageNotFound(ZumoSong file, FlexImageView<ZumoSong> image) {
                disableLoading(image);
            }

            private void disableLoading(FlexImageView<ZumoSong> image) {
                // The image tag must be the row holder; an image tagged otherwise would fail this
                // cast.
                ListItemViewHolder<ZumoSong> holder =
                        (ListItemViewHolder<ZumoSong>) image.getTag();

                holder.getImage().setIsLoading(false);
            }
        };
    };

    @Override
    public void deleteDownloadSelected(List<Integer> data){
        // The base class only logs; the artist and genre adapters override this.
        Log.w(TAG, "delete download for music:"+data.toString());

    }
    @Override
    public void downloadSelected(List<Integer> data){
        Log.w(TAG, "download for music:"+data.toString());
    }
    /**
     * Does nothing by default for a single item.
     */
    public void downloadSelected(ZumoSong file){

    }

    /**
     * Set once in the constructor, then passed with each thumbnail request from subclasses.
     */
    protected ThumbnailManager.OnImageLoadedDelegate<ZumoSong> mImageLoadedDelegate;

    public ViewFilter getViewFilter()
    {
        // Read on every call, so a filter change applies to the next query without rebuilding the
        // adapter.
        return ViewFilterManagerFactory.getInstance().
                getViewFilterManager(CategoryInfo.Category.MUSIC).
                getViewFilter();
    }

    public List<ZumoSong> getDownloadItemPage(ZumoSong file, int pageSize, int startIndex) throws RemoteException{
        // Returns null by default, which DownloadSongsTask treats as having no songs to fetch.
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        super.registerDataSetObserver(observer);
        // Only one receiver is created, however many observers register.
        if (mOnMusicChange == null) {
            mOnMusicChange = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Log.d(TAG, "BroadcastReceiver received intent: " + intent);
                    // refresh is posted to the UI thread before it touches the list.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            };

            // Each broadcast with this sync action reloads the list.
            getActivity().registerReceiver(mOnMusicChange,
                new IntentFilter("com.elrador.droid.action.ACTION_SYNC_MUSIC"));
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        super.unregisterDataSetObserver(observer);
        // The receiver is removed on the first unregistration, even if other observers remain.
        // Clearing the field lets a later registration create a new receiver.
        if (mOnMusicChange != null) {
            getActivity().unregisterReceiver(mOnMusicChange);
            mOnMusicChange = null;
        }
    }

    private BroadcastReceiver mOnMusicChange = null;

    private void downloadSongsGroup(String artistName, String albumName) throws RemoteException{
        // Either name may be null; the group task passes null for any flag that is off.
        getZumoService().downloadSongsGroup(null, artistName, albumName, null);
        return;
    }
    private void downloadGenre(String genreName) throws RemoteException{
        // Requests a download of a whole genre by name.
        getZumoService().downloadSongsGenre(null, genreName,  null);
        return;
    }
    private void downloadSongs(ZumoSong file) throws RemoteException{

        // Requests a download of one song.
        getZumoService().downloadSong(null, file, null);

    }
    /**
     * Walks the songs under each given root entry page by page and requests a download for each
     * song separately.
     */
    class DownloadSongsTask extends AsyncTask<List<ZumoSong>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(List<ZumoSong>... params) {
            boolean result = false;

            if (params == null || params.length == 0) {
                result = false;
            } else {
                try {
                    for (ZumoSong rootFile: params[0]) {
                        final int startOffset = 0;
                        // Pages hold 100 songs. With 250 songs the pages start at 0, 100 and 200
                        // and hold 100, 100 and 50, and the short last page ends the loop without
                        // another query.
                        final int length = 100;
                        int offset = startOffset;

                        // Get the first page
                        List<ZumoSong> files = getDownloadItemPage(rootFile, length, offset);

                        // now update the cursor with the next set of files as they are loaded...
                        while (files != null && files.size() > 0) {
                            for (ZumoSong file : files) {
                                downloadSongs(file);
                            }
                            // A page shorter than length is the last one.
                            if (files.size() < length) {
                                break;
                            }
                            // Fetch the next page of files
                            offset += length;
                            files = getDownloadItemPage(rootFile, length, offset);
                        }
                    }
                    result = true;
                }
                catch (Exception e) {
                    // An exception on any song also skips all remaining roots, and the result
                    // becomes false.
                    result = false;
                    Log.w(TAG, "Exception Downloading..");
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * The list is reloaded whether or not the task succeeded.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // refresh the view
            updateItemList();
        }
    }

    /**
     * Issues one service request per selected entry, by genre or by artist and album name, instead
     * of one per song.
     */
    class DownloadSongsGroupTask extends AsyncTask<List<ZumoSong>, Void, Boolean> {
        /**
         * Each adapter chooses its flags: the artist list sets only useArtist, the genre list only
         * useGenre.
         */
        private boolean useArtist = false;
        private boolean useAlbum = false;
        private boolean useGenre = false;

        public DownloadSongsGroupTask(boolean useArtist,boolean useAlbum,boolean useGenre){
            this.useArtist=useArtist;
            this.useAlbum=useAlbum;
            this.useGenre=useGenre;
        }

        @Override
        protected Boolean doInBackground(List<ZumoSong>... params) {
            boolean result = false;
            int position=0;
            if (params == null || params.length == 0) {
                result = false;
            } else {
                try {
                    for (ZumoSong file: params[0]) {
                        Log.v(TAG, "item #" + position);
                        String downloadGroupAlbum=null;
                        String downloadGroupArtist=null;
                        // The genre request is separate from the artist/album request below, and
                        // both may be issued for one entry.
                        if(useGenre){
                            Log.v(TAG, "Download item's genre is:" + file.getGenre());
                            downloadGenre(file.getGenre());
                        }
                        if(useArtist){
                            downloadGroupArtist=file.getArtist();
                        }
                        if(useAlbum){
                            downloadGroupAlbum=file.getAlbum();
                        }
                        Log.v(TAG,"Download item's artist is:"+downloadGroupArtist);
                        Log.v(TAG,"Download item's album is:"+downloadGroupAlbum);

                        // The group request needs at least one name. With only the genre flag set,
                        // both names stay null and this branch logs instead.
                        if(downloadGroupAlbum==null && downloadGroupArtist==null) {
                            Log.e(TAG, "Album and Artist both null - Odd condition- Failure");
                        }
                        else{
                            downloadSongsGroup(downloadGroupArtist,downloadGroupAlbum);
                        }
                        position++;
                    }
                    result = true;
                }
                catch (Exception e) {
                    // One failing entry ends the loop and skips the rest.
                    result = false;
                    Log.w(TAG, "Exception Downloading..");
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Notifies observers rather than reloading items, unlike DownloadSongsTask.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // refresh the view
            notifyDataSetChanged();

        }
    }


}
