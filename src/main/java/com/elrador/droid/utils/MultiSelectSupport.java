/*
 * Drives a contextual action mode that lets the user check several list rows and then download
 * them or delete their downloads. Constructing the object starts the mode at once; the framework
 * then calls back into this class, which switches the list to multiple choice, keeps the title
 * showing the checked count, and on exit clears the choices and tells the host to leave
 * multi-select mode. Selected positions reach the paging adapter only when no generic adapter was
 * supplied.
 */
package com.elrador.droid.utils;

import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elrador.droid.R;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.interfaces.DownloadSelectionCapable;
import com.elrador.droid.interfaces.MultiSelectCapable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiSelectSupport implements ActionMode.Callback {
    private static final String TAG = MultiSelectSupport.class.getSimpleName();

    private ActionMode mMode;
    private MultiSelectCapable mHost;
    private AbsListView mList;
    private PagingAdapter<?> mAdapter;
    private Resources mResources;
    /**
     * Set only by the second constructor; when non-null, the download and delete actions skip the
     * adapter call and just close the mode.
     */
    private Object mgenericAdapter;

    public MultiSelectSupport(final MultiSelectCapable host, final AbsListView list, PagingAdapter<?> adapter, Resources res) {
        mHost = host;
        mList = list;
        mAdapter = adapter;
        mResources = res;
        // The fields must be assigned before this call, because starting the mode runs
        // onCreateActionMode, which reads mList and mResources to set the title.
        mMode = list.startActionMode(this);
    }

    public MultiSelectSupport(final MultiSelectCapable host, final AbsListView list, Object genericAdapter, Resources res) {
        mHost = host;
        mList = list;
        mgenericAdapter = genericAdapter;
        mResources = res;
        mMode = list.startActionMode(this);
    }

    public void selectionUpdated() {
        updateTitle();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mMode = mode;
        updateTitle();
        mode.getMenuInflater().inflate(R.menu.multi_select_actions, menu);
        mList.clearChoices();
        // Long clicks stay off while selecting and are switched back on in onDestroyActionMode.
        mList.setLongClickable(false);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns true only when the download items were removed, telling the framework the menu
        // changed; hosts that support download selection keep both items.
        boolean updated = false;
        if (!(mHost instanceof DownloadSelectionCapable)) {
            menu.removeItem(R.id.download);
            menu.removeItem(R.id.delete_download);
            updated = true;
        }
        return updated;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mList.clearChoices();
        mList.requestLayout();
        mList.setLongClickable(true);
        mHost.exitMultiSelectMode();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.download:
                result = downloadSelected();
                break;
            case R.id.delete_download:
                result = deleteDownloadSelected();
                break;
        }
        return result;
    }

    private void updateTitle() {
        int numSelected = mList.getCheckedItemCount();
        mMode.setTitle(String.format(mResources.getString(R.string.multi_select_header), numSelected));
    }

    private List<Integer> getSelectedPositions() {
        List<Integer> result;
        int numSelected = mList.getCheckedItemCount();
        if (numSelected == 0) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<Integer>(numSelected);
            final SparseBooleanArray selectedWithIndexes = mList.getCheckedItemPositions();
            // The array can hold entries whose value is false for rows that were unchecked, so
            // only true entries are kept; for example {2:true, 5:false, 7:true} gives [2, 7].
            for(int k = 0; k < selectedWithIndexes.size(); k++) {
                if (selectedWithIndexes.valueAt(k)) {
                    result.add(selectedWithIndexes.keyAt(k));
                }
            }
        }

        return result;
    }

    private boolean downloadSelected() {
        final List<Integer> selected = getSelectedPositions();
        if (!selected.isEmpty() && mgenericAdapter == null) {
            mAdapter.downloadSelected(selected);
        }
        // The mode is finished even when nothing was selected, which runs onDestroyActionMode and
        // so the host's exit from multi-select.
        mMode.finish();
        return true;
    }

    private boolean deleteDownloadSelected() {
        final List<Integer> selected = getSelectedPositions();
        if (!selected.isEmpty() && mgenericAdapter == null) {
            mAdapter.deleteDownloadSelected(selected);
        }
        mMode.finish();
        return true;
    }
}
