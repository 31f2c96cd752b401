/*
 * Serves the photo album grid for one server: album lists, pages, counts and section indexes come
 * from getZumoService() using the album filter read from the owning PhotoFragmentBase on each
 * call. updateView binds an album to its grid holder and updateAsAlbum fills in the album label,
 * where the stored view-by filter decides between the album name and the month of its earliest
 * photo. Two further methods page through an album's photos for downloads.
 */
package com.elrador.droid.adapters.photos;

import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.photos.PhotoFragmentBase;
import com.elrador.droid.activities.photos.PhotoTabsManager;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that serves an album grid view.
 *
 */
public class AlbumGridAdapter extends PhotoGridAdapterBase<ZumoPhotoAlbum> {

    //region Fields
    private static final String TAG = AlbumGridAdapter.class.getSimpleName();
    /**
     * Set once through set(); only TIME changes how labels are drawn.
     */
    protected PhotoTabsManager.ViewByFilter mViewBy;
    //endregion

    //region Constructor
    public AlbumGridAdapter(ZumoListFragment fragment, Handler imageLoadedDelegate, String serverID,PhotoTabsManager.ViewByFilter filter) {
        super(fragment, imageLoadedDelegate, serverID);
        // Filter and type are assigned only when a fragment is given, so a null fragment leaves
        // them unset.
        if(null !=fragment){
            set(filter);
        }
    }

    public AlbumGridAdapter(ZumoListFragment fragment, Handler imageLoadedDelegate, String serverID) {
        super(fragment, imageLoadedDelegate, serverID);
        // The fragment must be a PhotoFragmentBase, since the filter is taken from its
        // getAlbumFilter().
        if(null !=fragment){
            set(((PhotoFragmentBase)fragment).getAlbumFilter());
        }
    }

    private void set(PhotoTabsManager.ViewByFilter filter) {
        mViewBy = filter;
        mType = PhotoGridAdapterBase.Type.ALBUM;
    }
    //endregion

    //region Overrides
    @Override
    protected void updateView(PhotoGridViewHolder<ZumoPhotoAlbum> holder, ZumoPhotoAlbum file, int position) {
        holder.setZumoAlbum(file);
        updateAsAlbum(holder, file, position);
        // The holder is marked clean only after its album and label are filled.
        holder.setIsDirty(false);
    }

    @Override
    protected List<ZumoPhotoAlbum> getAllItems() throws RemoteException {
        // Passing -1 for page size and offset requests every album, the unpaged form of
        // getItemPage.
        return getZumoService().getPhotoAlbumInfosByServer(mServerID,
                ((PhotoFragmentBase) getFragment()).getAlbumFilter().toString(), -1, -1, getViewFilter());
    }

    @Override
    protected List<ZumoPhotoAlbum> getItemPage(int pageSize, int offset) throws RemoteException {
        return getZumoService().getPhotoAlbumInfosByServer(mServerID,
                ((PhotoFragmentBase) getFragment()).getAlbumFilter().toString(), pageSize, offset, getViewFilter());
    }

    @Override
    protected List<ZumoPhoto> getDownloadedAlbumItemPage( ZumoPhotoAlbum album, int pageSize,int offset)
    {
        // Returns null when the remote call fails, after logging it.
        List<ZumoPhoto> albumPhotos = null;
        try {
            albumPhotos = getZumoService().getPhotosByAlbum(album,pageSize,offset, getViewFilter());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get Zumo photos list " + album, e);
        }
        return albumPhotos;
    }

    @Override
    protected List<IndexCount> getSectionCounts() throws RemoteException {
        return getZumoService().getPhotoAlbumIndexCountsByServer(
                mServerID, ((PhotoFragmentBase) getFragment()).getAlbumFilter().toString(), getViewFilter());
    }

    @Override
    protected List<ZumoPhoto> getDownloadItemPage(ZumoPhotoAlbum album, int pageSize,int offset) {
        List<ZumoPhoto> photos = new ArrayList<ZumoPhoto>();
        try {
            List<ZumoPhoto> albumPhotos = getZumoService().getPhotosByAlbum(album,pageSize,offset, getViewFilter());
            // i counts copied photos and j walks the fetched list from index offset.
            int i= 0,j=offset;
            int remainingPhotos = albumPhotos.size() - offset;

            if(null == albumPhotos || albumPhotos.size() <= offset){
                // return empty list, we have no photos
                return photos;
            }
            // Copies min(pageSize, size - offset) photos. Example: 30 fetched, offset 20, pageSize
            // 5 copies indexes 20..24; pageSize 15 copies the 10 remaining.
            if(pageSize < remainingPhotos){
                while(i++< pageSize)
                    photos.add(albumPhotos.get(j++));
            }else{
                // put in remaining photos
                while(i++ < remainingPhotos)
                    photos.add(albumPhotos.get(j++));
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get Zumo photos list " + album, e);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Exception in getting album page");
        }
        return photos;
    }

    @Override
    protected int getItemCount() throws RemoteException {
        if(LocalContent.isLocal(mServerID) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
            // Local content is unavailable while external storage is not mounted
            return 0;
        }
        // The service's long count is narrowed to int.
        return (int)getZumoService()
                .getPhotoAlbumCountForServer(mServerID,
                        ((PhotoFragmentBase) getFragment()).getAlbumFilter().toString(), getViewFilter());
    }

    @Override
    protected Integer getItemLayout() {
        return R.layout.photo_grid_item;
    }
    //endregion

    //region Abstract Override
    protected void updateAsAlbum(PhotoGridViewHolder<ZumoPhotoAlbum> holder, final ZumoPhotoAlbum album, int position) {
        holder.showLabel();
        holder.showMainText();
        holder.showSubText();
        holder.showFolderIcon();

        View parent = holder.getView();
        RelativeLayout topLayout = (RelativeLayout) parent.findViewById(R.id.container);
        topLayout.setVisibility(View.VISIBLE);

        LinearLayout mainLabelFrame = (LinearLayout) parent.findViewById(R.id.main_label_text_frame);
        mainLabelFrame.setVisibility(View.VISIBLE);

        final TextView albumName = (TextView) parent.findViewById(R.id.mainText);
        final TextView albumCount = (TextView) parent.findViewById(R.id.subText);
        // The labels are written on the UI thread, so this method can be called from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int photocount = album.getPhotoCount();
                // Plural form picked by the photo count, which is also the format argument.
                String photocountString = getActivity().getResources().getQuantityString(R.plurals.item_count, photocount, photocount);
                albumCount.setText(photocountString);
                if (mViewBy == PhotoTabsManager.ViewByFilter.TIME) {
                    java.util.Date d = new java.util.Date(album.getEarliestTimestamp());
                    StringBuffer strbuf = new StringBuffer();
                    // The FieldPosition records where the month sits in the formatted long date,
                    // so only that span of the text is shown as the label.
                    java.text.FieldPosition monthPosition = new java.text.FieldPosition(java.text.DateFormat.MONTH_FIELD);
                    java.text.DateFormat dformatter = DateFormat.getLongDateFormat(getActivity());
                    dformatter.format(d, strbuf, monthPosition);
                    albumName.setText(strbuf.subSequence(monthPosition.getBeginIndex(), monthPosition.getEndIndex()));
                } else {
                    // Any view-by filter other than TIME shows the album's own name.
                    albumName.setText(album.getName());
                }
            }
        });
    }
    //endregion

}
