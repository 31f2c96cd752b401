package com.elrador.droid.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.util.LruCache;
import android.widget.SectionIndexer;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.droid.utils.IndexUtils;
import com.elrador.droid.utils.SectionHeaderUtils;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.ViewHolder;
import com.elrador.droid.widgets.ListAccelerator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This is the base adapter for paging custom adapters
 *
 * @param <T> Generic type for models the adapter handles
 */
public abstract class PagingAdapter<T extends ZumoIdentifiable>
        extends DownloadSelectionModeAdapter<T> implements SectionIndexer, ListAccelerator.Interface {
    /**
     * Loaded items are cached by list index in an LruCache of 500 entries, which is five pages of
     * 100. An evicted or unloaded index reads as null and is fetched again by getItem. Page size
     * is fixed at 100 throughout this class.
     */
    private static final String TAG = PagingAdapter.class.getSimpleName();
    /**
     * Loaded items
     */
    private LruCache<Integer, T> mItemList = new LruCache<Integer, T>(500);
    /**
     * Length of the item array
     */
    protected int mListLength; //length of the actual list
    /**
     * Is paging enabled on this adapter?
     */
    private boolean mPagingEnabled = false;
    /**
     * Section positions
     */
    private int[] mSectionPositions = null;
    /**
     * Index list for all sections
     */
    protected  String[] mAlphabet = null;
    /**
     * Lookup table for section counts
     */
    private List<IndexCount> mSectionCounts;
    /**
     * Map containing the current paging requests
     */
    private Map<PagingRequest, PagingTask> mOutstandingRequests
            = new HashMap<PagingRequest, PagingTask>();
    /**
     * The last paging request initiated via a BaseAdapter method (rather than automatic
     * paging)
     * If a paging request completes asynchronously that was not this "foreground request",
     * it merely provides new data. But if it completes asynchronously _and_ it is also the
     * foreground request, the assumption is that it was "waited on", so we should call
     * notifyDataSetChanged() in onPostExecute, as the view is in a state where it knows
     * it might need new data.
     */
    private PagingRequest mLastForegroundRequest = new PagingRequest(0, true);

    protected PagingAdapter(Activity activity) {
        super(activity);
    }

    protected PagingAdapter(Activity activity, boolean refreshServers) {
        super(activity, refreshServers);
    }

    protected PagingAdapter(Fragment fragment) {
        super(fragment);
    }

    protected PagingAdapter(Fragment fragment, boolean refreshServers) {
        super(fragment, refreshServers);
    }

    public void refresh() {
        // This reloads from the last foreground request, so the reload starts at the page the list
        // was last waiting on rather than at the top.
        updateItemList();
    }

    /* BaseAdapter(+ListAdapter/+ExpandableListAdapter) methods
     * call updateItemList whenever data backing the adapter is invalidated
     * ensure these methods return values valid according to list length
     */

    /**
     * Returns the actual size of the list
     *
     * @return the actual size of the list
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public final int getCount() {
        // When nothing is cached and the subclass wants an empty row, a single row is reported so
        // a placeholder can be drawn. Otherwise it is the list length plus the header offset, e.g.
        // 250 items with offset 1 gives 251.
        return isListEmpty() && shouldShowEmptyRow() ? 1 : mListLength + getInitialOffset();
    }

    /**
     * Returns the size of the underlying list, rather than space required by views
     * The count may also add an "empty row" -- make clear that this is the
     * same size as the underlying item list.
     */
    public final int getItemListSize() {
        // Unlike getCount, this never includes the empty row.
        return mListLength + getInitialOffset();
    }

    /**
     * Returns the items at position if it exists, otherwise returns null
     *
     * @return the items at position if it exists, otherwise returns null
     * @see android.widget.Adapter#getItem()
     */
    @Override
    public T getItem(int position) {
        return getItem(position, null);
    }

    /**
     * Returns the items at position if it exists, otherwise returns null
     *
     * @return the items at position if it exists, otherwise returns null
     * @see android.widget.Adapter#getItem()
     */
    @SuppressWarnings("unchecked")
    public T getItem(int position, ViewHolder requester) {
        T retItem = null;

        // we need to check if the item has been sycned or is in the array or list
        position -= getInitialOffset();
        // The position is now a list index. Header rows (negative) and indexes past the end return
        // null without starting any load.
        if (null == mItemList || position < 0 || position >= mListLength) {
            return retItem;
        }
        //we have a list that can give us an item
        retItem = mItemList.get(position);
        if (isPagingEnabled() && requester != null) {
            // start of the page containing the requested item
            int page = position - (position % 100);

            // see if we need to an "current item" request
            PagingRequest request = new PagingRequest(page, true);
            // The foreground load is issued only if the item is missing and the same request is
            // not already pending. Every other pending load is cancelled first, so the visible
            // page does not wait behind prefetches on the serial executor.
            if (retItem == null && !mOutstandingRequests.containsKey(request)) {
                cancelOustanding();
                queueOffset(request);
            }

            // check the item after the page limit
            if (page + 100 < mListLength && mItemList.get(page + 100) == null) {
                queueOffset(new PagingRequest(page + 100, false));
            }

            // check the item before the page limit
            if (page - 100 >= 0 && mItemList.get(page - 100) == null) {
                queueOffset(new PagingRequest(page - 100, false));
            }
        }
        return retItem;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        // Unloaded rows and the empty row are disabled (see isEnabled), paged or not.
        return false;
    }

    @Override
    public final boolean isEnabled(int position) {
        // Header rows are always enabled. Item rows are enabled only once loaded, so rows still
        // waiting on a page cannot be clicked.
        return position < getInitialOffset()
                || mItemList.get(position - getInitialOffset()) != null;
    }

    public final boolean isListEmpty() {
        // Empty here means nothing is cached, not that the server reported zero items.
        return null == mItemList || mItemList.size() == 0;
    }

    /**
     * When an activity is destroyed and the adapter is attached to it)
     * outstanding background tasks should be canceled/destroyed/dereferenced
     */
    public void onDestroy() {}

    /* SectionIndexer methods */

    @Override
    public Object[] getSections() {
        // Section names are fetched once and kept, unless the stored array is null or empty.
        if (null == mAlphabet || mAlphabet.length <= 0) {
            mAlphabet = IndexUtils.lookupSections();
        }
        return mAlphabet;
    }

    @Override
    public final int getPositionForSection(int section) {
        // getCount bounds the lookup, so the empty row and header offset are included.
        return IndexUtils.getPositionForSection(section, mSectionPositions, getCount());
    }

    @Override
    public final int getSectionForPosition(int position) {
        return IndexUtils.getSectionForPosition(position, mSectionPositions);
    }

    /* Helpers for accelerator and section header views */

    /**
     * Performs indexing logic on both regular token views and
     * section header views
     *
     * @param position The current position of the cursor
     * @param viewHolder The view of the currently rendered item
     * @param res Resources
     * @param singularResource Singular text resource
     * @param pluralResource Plural text resource
     */
    public void showOrHideSectionHeader(
            int position,
            ListItemViewHolder<?> viewHolder,
            Resources res,
            int singularResource,
            int pluralResource
      ) {
        SectionHeaderUtils.showOrHideSectionHeader(
                mAlphabet,
                position,
                mSectionPositions,
                getCount(),
                viewHolder,
                res,
                singularResource,
                pluralResource
          );
    }

    public List<IndexCount> getSectionCountsForAccelerator() {
        return mSectionCounts;
    }


    public void deleteDownloadForItems(List<T> items) {
        // Deletes share the serial executor with list reloads, so they run in submission order
        // with them.
        new DeleteDownloadItemsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, items);
    }

    public void deleteDownloadSelected(List<Integer> indices) {
        //TODO: implement
        Log.w(TAG, "Dele download selected called");
    }

    public void downloadSelected(List<Integer> indices) {
        Log.w(TAG, "Download selected called");
    }

    @Override
    public int getTopOffset() { return 0; }

    /* Server-specific logic */

    public boolean isItemReachable(T item) {
        if (null != item) {
            Map<String, LocalServerStatus> servers = getServers();
            if (null != servers) {
                LocalServerStatus server = servers.get(item.getServerId());
                if (null != server) {
                    return server.isReachable();
                }
            }
        }
        return false;
    }

    /* Paging specific methods */

    protected boolean isPagingEnabled() {
        return mPagingEnabled;
    }

    /**
     * Call this method instead of notifyDataChanged. updateItemList will call
     * notifyDataChanged for you on completion
     */
    protected final void updateItemList() { updateItemList(mLastForegroundRequest); }

    /**
     * Makes the asynchronous call to update the item list
     */
    protected final void updateItemList(PagingRequest request) {
        // Reloads, page loads and deletes all use SERIAL_EXECUTOR and run one at a time in the
        // order they were queued.
        new UpdateItemListTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, request);
    }

    /**
     * Gets the number of items the adapter handles
     *
     * @return the number of items the adapter handles
     * @throws RemoteException
     */
    protected abstract int getItemCount() throws RemoteException;

    /**
     * Gets some subset of the items the adapter handles
     *
     * @param pageSize Size of the page
     * @param offset Starting offset of the page
     * @return a set of the items
     * @throws RemoteException
     */
    protected abstract List<T> getItemPage(int pageSize, int offset)
            throws RemoteException;

    /**
     * Gets all items the adapter handles
     *
     * @return all items the adapter handles
     * @throws RemoteException
     */
    protected abstract List<T> getAllItems()
            throws RemoteException;


    /**
     * Provides any offset needed for how the views are drawn.
     *
     * This offset is needed because some descendants add header/preferences/etc.
     * that shift each of the items:
     * real position of item i = offset + i
     *
     * as such any calls to getItem(position), should be calls to getItem(position - offset)
     *
     * @return the origin position of this adapter
     */
    protected int getInitialOffset() {
        return 0;
    }

    protected List<IndexCount> getSectionCounts() throws RemoteException {
        return null;
    }

    protected List<T> getDownloadedItemPage(T item, int pageSize, int offset)
            throws RemoteException {
        return null;
    }

    protected void deleteDownloadedItem(String serverId, Long fileId) throws RemoteException {
        getZumoService().deleteDownloadedFile(serverId, fileId);
    }

    protected boolean shouldShowEmptyRow() {
        return false;
    }

    /**
     * Loads the given array into the cursor
     *
     * @param array Array to load into the cursor
     * @param offset Starting offset to load the array
     */
    private void loadArray(List<T> array, int offset) {
        try {
            if (null != mItemList) {
                int len = array.size();
                // Entries past mListLength are dropped, so a page never extends the list beyond
                // the known count. Any exception is logged and the page is left partly loaded.
                for (int i = 0; i < len && i + offset < mListLength; ++i) {
                    mItemList.put(offset + i, array.get(i));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while loading array", e);
        }
    }

    /**
     * Helper method to get the section title positions associated with the
     * current section title counts
     *
     * @return The section positions
     */
    private int[] getSectionPositions(List<IndexCount> secCounts) {
        int[] retSecPos = null;

        // This returns null when there are no counts, and callers then have no section positions.
        if (null != secCounts && secCounts.size() != 0) {
            if (null == mAlphabet || mAlphabet.length <= 0) {
                getSections();
            }
            // Letters with no matching count stay -1. Start positions follow the order of
            // mAlphabet, not of secCounts. For example, alphabet A,B,C with counts A:3 and C:2
            // gives [0,-1,3].
            retSecPos = new int[mAlphabet.length];
            Arrays.fill(retSecPos, -1);
            int position = 0;

            for (int i = 0; i < mAlphabet.length; i++) {
                for (IndexCount ic : secCounts) {
                    if (null == ic) {
                        continue;
                    }
                    String index = ic.getIndex();
                    // Matching ignores case, and only the first match per letter is used.
                    if (null != index && index.equalsIgnoreCase(mAlphabet[i])) {
                        retSecPos[i] = position;
                        position += ic.getCount();
                        break;
                    }
                }
            }
        }
        return retSecPos;
    }

    /**
     * Cancels all outstanding paging requests
     */
    private void cancelOustanding() {
        Set<Map.Entry<PagingRequest, PagingTask>> entries
                = mOutstandingRequests.entrySet();
        for (Map.Entry<PagingRequest, PagingTask> entry : entries) {
            // With cancel(false) a running fetch may finish, but its result goes to onCancelled
            // instead of onPostExecute. The map is cleared at once so the same requests can be
            // queued again.
            entry.getValue().cancel(false);
        }
        mOutstandingRequests.clear();
    }

    /**
     * Helper method to handle queueing paging requests
     */
    private void queueOffset(PagingRequest request) {
        // Duplicate pending requests are dropped. A foreground request is remembered so that
        // updateItemList reloads from it and its PagingTask notifies on completion.
        if (!mOutstandingRequests.containsKey(request)) {
            if (request.foreground) {
                mLastForegroundRequest = request;
            }
            PagingTask task = new PagingTask();
            mOutstandingRequests.put(request, task);
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, request);
        }
    }

    /**
     * Asynchronous task for initialing update the items cursor
     */
    private class UpdateItemListTask
            extends AsyncTask<PagingRequest, Void, PagingResults<T>> {

        private PagingRequest mRequest = null;

        @Override
        protected PagingResults<T> doInBackground(PagingRequest... requests) {
            PagingResults<T> results = null;

            // A count of 100 or fewer loads everything with paging off. A larger count loads only
            // the 100 items at the requested position, e.g. 250 items requested at 200 gives items
            // 200-249 at offset 200. If any call fails, the partly filled results are still
            // applied, so a failed count leaves the list at length 0.
            if (null != requests && requests.length == 1) {
                mRequest = requests[0];
                results = new PagingResults<T>();
                try {
                    // get the list size & if item count below page size get all
                    // items & don't page
                    results.totalItems = getItemCount();

                    if (results.totalItems <= 100) {
                        results.pagingEnabled = false;
                        results.items = getAllItems();
                        results.offset = 0;
                    }
                    else {
                        results.pagingEnabled = true;
                        results.items = getItemPage(100, mRequest.position);
                        results.offset = mRequest.position;
                    }
                 // update sections info (if any) if section names are fixed (used for classes
                 // whose sections are stored in getSectionCounts()

                    if (null != PagingAdapter.this.getSections()) {
                        results.secCounts = getSectionCounts();
                        if (null != results.secCounts) {
                            results.secPositions = PagingAdapter.this
                                    .getSectionPositions(results.secCounts);
                        }
                    }
                } catch (Exception e)  {
                    Log.w(TAG, "Could not get item list", e);
                }
            }

            return results;
        }

        @Override
        protected void onPostExecute(PagingResults<T> result) {
            // The cache is cleared even when the result is null, and the list is always notified
            // afterwards.
            mItemList.evictAll();
            if (null != result) {
                PagingAdapter.this.mListLength = result.totalItems;
                if (null != result.items) {
                    loadArray(result.items, result.offset);
                }
                PagingAdapter.this.mSectionPositions = result.secPositions;
                PagingAdapter.this.mSectionCounts = result.secCounts;
                // The paging flag is applied only here, so getItem starts paging only after a
                // reload with more than 100 items.
                PagingAdapter.this.mPagingEnabled = result.pagingEnabled;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Asynchronous task for paging
     */
    private class PagingTask
            extends AsyncTask<PagingRequest, Void, PagingResults<T>> {

        private PagingRequest mRequest = null;

        @Override
        protected PagingResults<T> doInBackground(PagingRequest... requests) {
            PagingResults<T> results = null;

            if (null != requests && requests.length == 1) {
                mRequest = requests[0];
                List<T> items = null;
                try {
                    // Cancellation is checked before and after the fetch. A cancelled task returns
                    // null and loads nothing. mListLength is read on this background thread.
                    if (!isCancelled()) {
                        items = getItemPage(100, mRequest.position);
                    }
                    if (!isCancelled()) {
                        results = new PagingResults<T>(items, mRequest.position, mListLength);
                    }
                } catch (Exception e)  {
                    Log.w(TAG, "Could not get items list", e);
                }
            }

            return results;
        }

        @Override
        protected void onCancelled() {
            mOutstandingRequests.remove(mRequest);
        }

        @Override
        protected void onPostExecute(PagingResults<T> result) {
            // Removing the entry lets the same page be requested again later.
            mOutstandingRequests.remove(mRequest);
            if (null != result) {
                loadArray(result.items, result.offset);
            }
            // Only a foreground request triggers notifyDataSetChanged. Background prefetches just
            // fill the cache.
            if (mRequest.foreground) {
                notifyDataSetChanged();
            }
        }
    }

    private class DeleteDownloadItemsTask extends AsyncTask<List<T>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(List<T>... params) {
            // For each item, its downloaded children are fetched 100 at a time until an empty page
            // and deleted one by one. A failed single delete is logged and skipped. Any other
            // exception ends the whole task and returns false.
            Boolean b = false;

            if (null != params && params.length == 1) {
                try {
                    //remove all the known children of each item from the db's
                    //list of downloaded files, page by page
                    int limit = 100;
                    for (T item : params[0]) {
                        int offset = 0;
                        // getDownloadedItemPage must return a list. The base version returns null,
                        // which makes the size call below throw into the outer catch.
                        List<T> children = getDownloadedItemPage(item, limit, offset);
                        // The comparison is by reference, so the item must be the very instance
                        // returned as its own only child.
                        if (children.size() == 1 && children.get(0) == item) {
                            // If item itself is only child, then grand
                            // children do not have to be deleted.
                            try {
                                deleteDownloadedItem(item.getServerId(), item.getFileId());
                            } catch (Exception e) {
                                Log.w(TAG, "Exception deleting item:" + item.getFileId()
                                        + "Will continue with others in queue");
                            }
                        } else {
                            while (children.size() > 0) {
                                for (T child : children) {
                                    try {
                                        deleteDownloadedItem(child.getServerId(),
                                                child.getFileId());
                                    } catch (Exception e) {
                                        Log.w(TAG, "Exception deleting item:"
                                                + child.getFileId()
                                                + "Will continue with others in queue");
                                    }
                                }
                                offset += limit;
                                children = getDownloadedItemPage(item, limit, offset);
                            }
                        }
                    }
                    b = true;
                } catch (Exception e) {
                    Log.w(TAG, "Exception deleting");
                    e.printStackTrace();
                    b = false;
                }
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is reloaded whether or not the deletes succeeded.
            updateItemList();
        }
    }

    /**
     * Struct for paging results
     *
     * @param <T> Generic type for the models the results are for
     */
    private static final class PagingResults<T> {
        public List<T> items;
        public List<IndexCount> secCounts;
        public int totalItems;
        public int offset;
        public int[] secPositions;
        public boolean pagingEnabled;

        public PagingResults() {}

        public PagingResults(List<T> items, int offset, int totalSongs) {
            this.items = items;
            this.offset = offset;
            // For page loads the total passed in is the current mListLength, so it never changes
            // the list length.
            this.totalItems = totalSongs;
        }
    }

    /**
     * Struct for a paging request
     */
    private static final class PagingRequest {
        public int position;
        public boolean foreground;

        public PagingRequest(int pos, boolean f) {
            position = pos;
            foreground = f;
        }

        @Override
        public int hashCode() {
            // Equality and hash both use position and foreground. A background and a foreground
            // request for the same page are therefore separate keys and can both be pending.
            return new HashCodeBuilder(17, 37)
                    .append(position)
                    .append(foreground)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PagingRequest))
                return false;
            if (this == obj)
                return true;

            PagingRequest req = (PagingRequest) obj;
            return new EqualsBuilder()
                    .append(position, req.position)
                    .append(foreground, req.foreground)
                    .isEquals();
        }

        @Override
        public String toString() {
            return "PagingRequest(position:" + position + ", foreground:" + foreground + ")";
        }
    }
}
