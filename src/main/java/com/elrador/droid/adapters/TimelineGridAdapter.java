/*
 * Shows the photo albums of one calendar year on one server as a grid. The constructor fixes the
 * year, the item count and the section label, so nothing is read back from the service to size the
 * list. Both the full and the paged fetch use the same calendar query for that year, and each
 * album cell is labelled with the section index.
 */
package com.elrador.droid.adapters;

import android.os.Handler;
import android.os.RemoteException;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.droid.activities.ZumoListFragment;
import com.elrador.droid.activities.photos.PhotoTabsManager;
import com.elrador.droid.adapters.photos.AlbumGridAdapter;
import com.elrador.droid.views.holders.PhotoGridViewHolder;

import java.util.List;

public class TimelineGridAdapter extends AlbumGridAdapter {

    int mSectionCount = 0;
    int mSectionOffset = 0;
    String mSectionIndex;
    int mYear;

    public TimelineGridAdapter(ZumoListFragment fragement,
                               Handler uiHandler,
                               String serverID,
                               String sectionIndex,
                               int sectionCount,
                               int sectionOffset
                               ) {
        super(fragement, uiHandler, serverID, PhotoTabsManager.ViewByFilter.TIME);
        mSectionCount = sectionCount;
        mSectionOffset = sectionOffset;
        mSectionIndex = sectionIndex;
        // The section index must be a plain integer year; a null or non-numeric value makes
        // parseInt throw NumberFormatException and the adapter is never built.
        mYear = Integer.parseInt(sectionIndex);
    }

    protected List<ZumoPhotoAlbum> getAllItems() throws RemoteException {
        return getZumoService().getPhotoAlbumInfosByServerAndYear(mServerID, mYear,
              "com.elrador.file.PhotoAlbum.QUERY_CALENDAR", -1, -1, getViewFilter());
    }

    protected List<ZumoPhotoAlbum> getItemPage(int pageSize, int offset)
            throws RemoteException {
        return getZumoService().getPhotoAlbumInfosByServerAndYear(mServerID,
                mYear, "com.elrador.file.PhotoAlbum.QUERY_CALENDAR",
                pageSize, offset, getViewFilter());
    }

    protected List<IndexCount> getSectionCounts() throws RemoteException {
        return null;
    }

    @Override
    protected int getItemCount() throws RemoteException {
        // The count is the sectionCount given to the constructor, so the list length stays fixed
        // for this adapter's life even if the server's album count changes.
        return mSectionCount;
    }

    @Override
    protected void updateAsAlbum(PhotoGridViewHolder<ZumoPhotoAlbum> viewHolder,
                                 ZumoPhotoAlbum album, int position) {
        // This runs after the inherited update, so the section index is the last title set on the
        // holder.
        super.updateAsAlbum(viewHolder, album, position);

        if (null != viewHolder) {
            viewHolder.setSectionTitle(mSectionIndex);
        }
    }

}
