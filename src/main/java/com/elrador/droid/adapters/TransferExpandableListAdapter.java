/*
 * Sorts transfer items into three status bins and presents only the non-empty bins as groups of an
 * expandable list. A caller sets the item list with setdataZumoTransferItem and then calls
 * refreshData, which rebuilds the bins and notifies the registered observers; the constructor
 * builds empty bins because no list is set yet. Each child is identified by its item's hashCode,
 * which getChildId returns and launchAction later matches to find the item. Bulk and single
 * actions run in an OperationHelper background task, which calls the transfer service only for
 * items whose status fits the operation.
 */
package com.elrador.droid.adapters;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.R;
import com.elrador.droid.activities.TransferListActivity;

import java.util.List;
import java.util.Vector;

public class TransferExpandableListAdapter implements ExpandableListAdapter{
	/**
	 * Kept as the caller's list; the bins only reflect its contents after buildMap runs.
	 */
	private List<ZumoTransferItem> mTransferItems;
	private TransferListActivity mActivity;
	private final boolean DEBUG = true;
	private Vector<DataSetObserver> mObservers;
	/**
	 * Each bin holds item hashCodes, not list positions, and cancelled items land in bin 2.
	 */
	Vector<Vector<Integer> > epList; // epList[0] = current downloads epList[1] = failed downloads; epList[2] = succeeded transfers
	/**
	 * Drives getGroupCount and decides whether groupPositionToBin has to skip empty bins.
	 */
	private int mNumberOfBins; // Number of non-empty bins
	
	//Resource Ids for headers of each bin
	private final int[] mDownloadHeaderGroupLabels = new int[] {
            R.string.transfer_header_current_transfers,
            R.string.transfer_header_failed_transfers,
            R.string.transfer_header_succeeded_transfers,
    };
	//Resource Ids for headers of each bin
    private final int[] mDownloadHeaderSideLabels = new int[] {
        	R.string.transfer_header_cancel_transfers,
            R.string.transfer_header_retry_transfers,
            R.string.transfer_header_clear_transfers,
    };

	
	/**
	 * Selects which service call OperationHelper.helper makes; INVALID has no case there, so it
	 * does nothing.
	 */
	private enum OperationType {
        CANCEL,
        RETRY,
        CLEAR,		
        INVALID,
	};
	
	/**
	 * buildMap runs while mTransferItems is still null, which leaves three empty bins and zero
	 * groups.
	 */
	public TransferExpandableListAdapter(TransferListActivity context)
	{
		mActivity = context;
		epList = new Vector<Vector<Integer> >();
		mObservers = new Vector<DataSetObserver>();
		//build an empty map
		buildMap();// Assumes that mTransferItems is updated
	}
	
	/**
	 * Only stores the list; the caller must then call refreshData to rebuild the bins and notify
	 * observers.
	 */
	public void setdataZumoTransferItem(List<ZumoTransferItem> transferItems)
        {
            mTransferItems = transferItems;
        }

	/**
	 * Makes sure exactly three bins exist, empties them, then files each item's hashCode by
	 * status. mNumberOfBins rises the first time a bin receives an item, so it ends as the count
	 * of non-empty bins, from 0 to 3.
	 */
	private void buildMap()
	{
		if (epList != null)
		{
			//Initialize epList to hold 3 bins for holding items at different stages.
			for(int j=0; j < 3; j++)
			{
				if (epList.size() <= j)
				{
					Vector<Integer> childList = new Vector<Integer>();
					epList.add(childList);
				}
				else
				{
					Vector<Integer> childList = epList.get(j);
					if (childList.size() > 0)
					{
						childList.removeAllElements();
					}
				}
			}
			mNumberOfBins = 0;
			//Place data items for each bin
			if(mTransferItems != null && mTransferItems.size() > 0)
			{
				int cIndex = 0;
				for(ZumoTransferItem it: mTransferItems)
				{
					TaskStatus status = it.getStatus();
					int statusGroup = findGroupFromStatus(status);
					// Cancelled items share the succeeded bin, so they appear under the succeeded
					// header and its clear action.
					if (statusGroup == 4) statusGroup = 2;
                    Log.i("TransferExpandableListAdapter", "buildMap: cIndex = " + cIndex + " statusGroup = " + statusGroup);
                    Vector<Integer> childList = epList.get(statusGroup);
                    if (childList.size() == 0)
                    {
                    	mNumberOfBins++;
                    }
                    // Two items with equal hashCodes would get the same child id.
                    childList.add(Integer.valueOf(it.hashCode()));
				}
			}
			
			for(int i =0; i < 3; i++)
			{
				Vector<Integer> childList = epList.get(i);
				Log.i("TransferExpandableListAdapter", "buildMap: i = " + i + " items in bin = " + childList.size());
			}
			Log.i("TransferExpandableListAdapter", "buildMap: mNumberOfBins = " + mNumberOfBins);
		}
	}
		
	/**
	 * Statuses other than the five named here, and null, default to 1, the failed bin. CANCELLED
	 * returns 4, which buildMap folds into bin 2.
	 */
	int findGroupFromStatus(TaskStatus status)
	{
		int statusGroup = 1;
		if ((status == TaskStatus.QUEUED) || (status == TaskStatus.RUNNING))
		{
		    statusGroup = 0;
		}
		else if (status == TaskStatus.SUCCEEDED )
		{
		    statusGroup = 2;
		}
		else if (status == TaskStatus.FAILED)
		{
		    statusGroup = 1;
		}
		else if (status == TaskStatus.CANCELLED)
        {
		    statusGroup = 4;
        }

		return statusGroup;
	}

	/**
	 * Maps a visible group position to a bin index by skipping empty bins. With bin sizes [2, 0,
	 * 1] and group 1: bin 0 is non-empty (count goes from 1 to 0), bin 1 is empty and skipped, and
	 * bin 2 takes count from 0 to -1, so 2 is returned. When all three bins or none are filled,
	 * the mapping is the identity. Positions outside 0..2 throw AssertionError.
	 */
	private int groupPositionToBin( int groupPosition )
	{
	    Log.i("TransferExpandableListAdapter", "groupPositionToBin(): groupPosition = " + groupPosition);
	    if (groupPosition < 0 || groupPosition >= 3)
		{
		    Log.i("TransferExpandableListAdapter", "groupPositionToBin(): group position out of range ");
		    throw (new java.lang.AssertionError("group position out of range"));
		}	
		
		int binPosition = 0;
		if (3 == mNumberOfBins || 0 == mNumberOfBins)
		{
		    binPosition = groupPosition;
		    Log.i("TransferExpandableListAdapter", "groupPositionToBin(): returning  groupPosition");
		}
		else
		{
		    int count = groupPosition;
		    binPosition = -1;
			while(count > -1)
			{
			    binPosition++;
			    Vector<Integer> childList = epList.get(binPosition);
			    if (childList.size() == 0)
			    {
			        continue;
			    }
				count--;	
			}
			Log.i("TransferExpandableListAdapter", "groupPositionToBin(): groupPosition = " + count + " binPosition = " + binPosition);
		}

		return binPosition;
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		Log.i("TransferExpandableListAdapter", "getGroupView(): groupPosition = " + groupPosition + " isExpanded = " + isExpanded);
		RelativeLayout item;
		// Reuses convertView only when it is a RelativeLayout; otherwise a fresh row is inflated.
		if ( !(convertView != null && convertView instanceof RelativeLayout)) {
			item = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.expandable_list_item, null);
		} else {
			item = (RelativeLayout) convertView;
		}
		
		TextView groupLabel = (TextView) item.findViewById(R.id.expand_list_item_groupLabel);
		TextView sideLabel = (TextView) item.findViewById(R.id.expand_list_item_sideLabel);
		
		final int bin = groupPositionToBin(groupPosition);
		groupLabel.setText(mActivity.getString(mDownloadHeaderGroupLabels[bin]));
		sideLabel.setText(mActivity.getString(mDownloadHeaderSideLabels[bin]));
		// The side label runs the bulk action for its bin. Every bulk action passes the whole item
		// list and OperationHelper filters by status, so an action can also reach items filed in
		// other bins.
		sideLabel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch on bins
                if (0 == bin) {
                        cancelAllDownloads();
                } else if (1 == bin) {
                        retryAllDownloads();
                } else if (2 == bin) {
                        clearAllDownloads();
                } else if (4 == bin) {
                    // CANCELLED case
                    retryAllDownloads();
                }
	        }
	    } );
        return item;
	}

	public View getChildView(int groupPosition, int childPosition,boolean isLastChild,View convertView,ViewGroup parent) 
	{
	    return null;
	}

	
	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public int getGroupCount() {
		return mNumberOfBins;
	}

	public int getChildrenCount(int groupPosition) {
	    Log.i("TransferExpandableListAdapter", "getGroupView(): groupPosition = " + groupPosition + " binPosition = " + groupPositionToBin(groupPosition) + " childrenCount = " + epList.get(groupPositionToBin(groupPosition)).size());
		// Resolves the bin the same way getGroupView does, so child counts line up with the
		// headers.
		return epList.get(groupPositionToBin(groupPosition)).size();
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Returns the hashCode stored for the child, which getCombinedChildId passes through
		// unchanged and launchAction matches; the result is 0 when there are no items.
		int combinedChildId = 0;//Default value of combinedChildId
		if((mTransferItems != null) && (mTransferItems.size() > 0))
		{
			final int bin = groupPositionToBin(groupPosition);
			Vector<Integer> childList = epList.get(bin);
			combinedChildId = (childList.get(childPosition)).intValue();
		}
		return combinedChildId;
	}
	
	void refreshData() {
		// if data is empty, show/hide the empty view accordingly 
		mActivity.checkEmptyViewVisibility(); 
		// The bins are rebuilt and observers notified once a list has been set, also when it has
		// become empty.
		if (mTransferItems != null)
		{
			buildMap();
			// Observers run on the calling thread right after buildMap, so they see the new bins.
			for(DataSetObserver o: mObservers)
				o.onChanged();
		}
	 }

	public boolean hasStableIds() {
		return true;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		mObservers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservers.remove(observer);
	}

	public void onGroupExpanded(int groupPosition) {
		
	}

	public void onGroupCollapsed(int groupPosition) {
		
	}

	public long getCombinedChildId(long groupId, long childId) {
		return childId;
	}

	public long getCombinedGroupId(long groupId) {
		return groupId;
	}

	@Override
	public boolean isEmpty() {
		// True both before any list is set and for an empty list.
		return ((mTransferItems == null) || (mTransferItems.size() == 0));
	}

    public void cancelAllDownloads() {
        Log.i("TransferExpandableListAdapter", "Inside cancelAllDownloads");
        // Does nothing without items; otherwise one background task gets the whole list and
        // cancels only running, queued or failed items.
        if ((mTransferItems != null) && (mTransferItems.size() > 0)) {
            new OperationHelper(mActivity, OperationType.CANCEL, mTransferItems).execute();
        }
    }

    public void cancelDownload(ZumoTransferItem item){
        Log.i("TransferExpandableListAdapter", "Inside cancelDownload");
        // The status is read later in the background task, not here, so it can change before the
        // action runs.
        if(item != null){
            new OperationHelper(mActivity, OperationType.CANCEL, item).execute();
        }
    }

    public void retryAllDownloads() {
        Log.i("TransferExpandableListAdapter", "Inside retryAllDownloads");
        // Starts one task for the whole list; only failed or cancelled items are retried.
        if ((mTransferItems != null) && (mTransferItems.size() > 0)) {
            new OperationHelper(mActivity, OperationType.RETRY, mTransferItems).execute();
        }
    }
	
    public void retryDownload(ZumoTransferItem item){
        Log.i("TransferExpandableListAdapter", "Inside retryDownload");
        if(item != null){
            new OperationHelper(mActivity, OperationType.RETRY, item).execute();
        }
    }
	
	public void clearAllDownloads() {
	    Log.i("TransferExpandableListAdapter", "Inside clearAllDownloads");
		// Starts one task for the whole list; only succeeded or cancelled items are removed.
		if ((mTransferItems != null) && (mTransferItems.size() > 0)) {
		    new OperationHelper(mActivity, OperationType.CLEAR, mTransferItems).execute();
		}
	}

	public void clearDownload(ZumoTransferItem item){
                Log.i("TransferExpandableListAdapter", "Inside clearDownloads");
                if(item != null){
                    new OperationHelper(mActivity, OperationType.CLEAR, item).execute();
                }
        }

	/**
	 * Static, so a pending task holds only the activity and items it was given, not this adapter.
	 * The constructor that is used decides whether it works on a list or on one item.
	 */
	public static class OperationHelper extends AsyncTask<Object, Void, Void> {

        private TransferListActivity mContext;
        private OperationType mOperationType;
        private List<ZumoTransferItem> mAsyncTransferItems;
        private ZumoTransferItem mAsyncTransferItem;

        public OperationHelper(TransferListActivity ctx, OperationType type, List<ZumoTransferItem> items) {
            mContext = ctx;
            mOperationType = type;
            mAsyncTransferItems = items;
            mAsyncTransferItem = null;
        }

        public OperationHelper(TransferListActivity ctx, OperationType type, ZumoTransferItem item) {
            mContext = ctx;
            mOperationType = type;
            mAsyncTransferItems = null;
            mAsyncTransferItem = item;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... params) {
            // A non-empty list takes priority; an empty list with no single item does nothing.
            if ((mAsyncTransferItems != null) && (mAsyncTransferItems.size() > 0)) {
                allHelper();
            } else if(mAsyncTransferItem != null) {
                TaskStatus status = mAsyncTransferItem.getStatus();
                helper(status, mAsyncTransferItem);
            }
            return null;
        }

        private void allHelper() {
            for (ZumoTransferItem item : mAsyncTransferItems) {
                TaskStatus status = item.getStatus();
                helper(status, item);
            }
        }

        private void helper(TaskStatus status, ZumoTransferItem item) {
            // Each service call passes null as its first argument and swallows any exception, so
            // one failing item does not stop the loop in allHelper.
            switch (mOperationType) {
            case CANCEL:
                if(status == TaskStatus.RUNNING || status == TaskStatus.QUEUED|| status == TaskStatus.FAILED) {
                    try {
                        mContext.getZumoService().cancelTransfer(null, item);
                    } catch (Exception ex1) {

                    }
                }
                break;
            case CLEAR:
                if(status == TaskStatus.SUCCEEDED || status == TaskStatus.CANCELLED) {
                    try {
                        mContext.getZumoService().removeCompletedTransfer(null, item);
                    } catch (Exception ex1) {

                    }
                }
                break;
            case RETRY:
                if(status == TaskStatus.FAILED || status == TaskStatus.CANCELLED) {
                    try {
                        mContext.getZumoService().retryTransfer(null, item);
                    } catch (Exception ex1) {

                    }
                }
                break;
            }
        }

        @Override
        protected void onPostExecute(Void temp) {

        }
    }

	/**
	 * Finds the item whose hashCode equals childrenId, the value getChildId produced; the first
	 * match wins, an unknown id does nothing, and mTransferItems must already be set. Queued or
	 * running items are cancelled and succeeded ones cleared. For failed and cancelled items,
	 * position decides: above 0 retries; otherwise failed items are cancelled and cancelled ones
	 * cleared.
	 */
	public void launchAction(int position, int childrenId) {
        int combinedChildID = childrenId;
        ZumoTransferItem transferItem = null;

        for (ZumoTransferItem it : mTransferItems) {
            if (combinedChildID == it.hashCode()) {
                transferItem = it;
                break;
            }
        }

        if (transferItem != null) {
            TaskStatus status = transferItem.getStatus();
            // The non-short-circuit | evaluates both comparisons, giving the same result as ||
            // here.
            boolean isQueuedOrRunning = (status == TaskStatus.RUNNING | status == TaskStatus.QUEUED);
            if (isQueuedOrRunning) {
                new OperationHelper(mActivity, OperationType.CANCEL, transferItem).execute();
            } else if (status == TaskStatus.FAILED) {
                if (position > 0) {
                    new OperationHelper(mActivity, OperationType.RETRY, transferItem).execute();
                } else {
                    new OperationHelper(mActivity, OperationType.CANCEL, transferItem).execute();
                }
            } else if (status == TaskStatus.SUCCEEDED) {
                new OperationHelper(mActivity, OperationType.CLEAR, transferItem).execute();
            } else if (status == TaskStatus.CANCELLED) {
                if (position > 0) {
                    new OperationHelper(mActivity, OperationType.RETRY, transferItem).execute();
                } else {
                    new OperationHelper(mActivity, OperationType.CLEAR, transferItem).execute();
                }
            }
        }
    }
}
