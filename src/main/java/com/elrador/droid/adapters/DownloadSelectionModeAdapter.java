package com.elrador.droid.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.views.holders.ListItemViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds a select-for-download click mode on top of the server-backed adapter. Selection is kept per
 * id in mDownloadStates, and only ids present in that map count as selected.
 */
public abstract class DownloadSelectionModeAdapter<T extends ZumoIdentifiable>
        extends ServerBackedAdapter {
    private boolean mDownloadSelectionMode = false;
    private Map<Long, Boolean> mDownloadStates = new HashMap<>();

    protected DownloadSelectionModeAdapter(Activity activity) {
        super(activity);
    }

    protected DownloadSelectionModeAdapter(Activity activity, boolean refreshServers) {
        super(activity, refreshServers);
    }

    protected DownloadSelectionModeAdapter(Fragment fragment) {
        super(fragment);
    }

    protected DownloadSelectionModeAdapter(Fragment fragment, boolean refreshServers) {
        super(fragment, refreshServers);
    }

    /**
     * @return is the adapter in download selection mode?
     */
    public boolean getDownloadSelectionMode() {
        return mDownloadSelectionMode;
    }

    /**
    * default view click behavior for select-for-download mode
    * subclasses must call super.onItemClick(v, position, id) if they override this
    * method and do not handle click in download selection mode themselves
    *
    * @param v view that was clicked for this position
    * @param position position of the clicked view
    * @param id of the item contained in clicked view
    * @return whether the click was handled
    */
    public boolean onItemClick(View v, final int position, long id) {
        // A click is consumed only in selection mode. Returning false otherwise lets the caller
        // run its normal click handling.
        if (mDownloadSelectionMode) {
            setItemSelectedForDownload(v, position, id);
            return true;
        }
        return false;
    }

    /**
     * Convenience method returning true. May be used to subvert downloadability on a
     * case-by-case basis in a subclass implementation.
     *
     * @param absolutePosition
     * @return is the item downloadable?
     */
    public boolean isItemDownloadable(int absolutePosition) {
        return true;
    }

    /**
     * Is the item at the given position selected for download?
     *
     * @param positionId
     * @return is the item selected?
     */
    protected boolean getDownloadStateForPosition(long positionId) {
        if (mDownloadStates == null) {
            return false;
        }
        // An id missing from the map and a map not yet created both read as not selected.
        Boolean b = mDownloadStates.get(positionId);
        return b == null ? false : b;
    }

    /**
     * Sets the item at the given position w/ the given view as selected or deselected
     * for download, depending on its current state.
     *
     * @param v view of the item in question
     * @param positionId position of the item in the current list
     * @param ids id of the item
     */
    public void setItemSelectedForDownload(View v, int positionId, long ids) {
        // With no state map or no view there is nothing to record or redraw, so the call does
        // nothing.
        if (mDownloadStates == null || v == null || !isItemDownloadable(positionId)) {
            return;
        }

        Boolean b = mDownloadStates.get(ids);
        boolean selected = true;
        // This toggles the state. An absent id is stored as true, and a present id is removed
        // rather than stored as false, so the map only ever holds selected ids.
        if (b == null) {
            mDownloadStates.put(ids, true);
        } else {
            selected = false;
            mDownloadStates.remove(ids);
        }

        // The view's tag must be a ListItemViewHolder. Its checkbox is set to match the new state.
        ListItemViewHolder<T> viewHolder = (ListItemViewHolder<T>) v.getTag();
        viewHolder.getCheckBox().setChecked(selected);
    }
}
