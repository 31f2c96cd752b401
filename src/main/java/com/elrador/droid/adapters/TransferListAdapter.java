/*
 * Binds transfer items fetched from the app's service to rows of an expandable list, showing
 * progress, status reasons, timestamps and action icons, and opens a choice dialog for a tapped
 * row. reloadData pulls the list and hands it to the parent adapter. getChildView maps a child id
 * to a list index by item hashCode, and getView then fills a new or recycled view holder through
 * populateItemView. Two maps, changed under the adapter's own lock, link each item to the holders
 * showing it and each holder back to its item, so updateViewForItem can push progress into every
 * visible row. Action icon clicks and dialog choices also find their item by hashCode.
 */
package com.elrador.droid.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.FileCategory;
import com.elrador.constants.IconInfo;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.TransferListActivity;
import com.elrador.droid.managers.DownloadStateManager;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.LocalizedFormatHelper;
import com.elrador.droid.utils.MotoUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.views.holders.DownloadListItemViewHolder;
import com.elrador.sync.TransferManager;
import com.elrador.utils.SafeRunnable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TransferListAdapter extends TransferExpandableListAdapter {


    private static final String TAG = TransferListAdapter.class.getSimpleName();


    private AlertDialog mDialog;
    /**
     * Status of the dialog's item when the dialog opened; checkDialogValidity dismisses the dialog
     * once a repopulated item shows a different status.
     */
    private TaskStatus mDialogItemStatus;
    /**
     * Hash code of the item the open dialog belongs to; 0 means no dialog is tied to an item.
     */
    private int mDialogShownForChildId;

    private TransferListActivity mActivity;
    /**
     * Stays null until the first successful service call; getCount treats null as empty.
     */
    private List<ZumoTransferItem> mTransferItems;
    /**
     * Keyed by item and holding a list, because more than one holder can be registered for the
     * same item; both maps are only changed inside synchronized(this).
     */
    private Map<ZumoTransferItem, List<DownloadListItemViewHolder>> mViewHolderMap;
    /**
     * Reverse link from holder to item, used to detach a recycled holder from its old item and by
     * itemClick to find the tapped row's item.
     */
    private Map<DownloadListItemViewHolder, ZumoTransferItem> mTransferItemMap;

    public TransferListAdapter(TransferListActivity activity) {
        super(activity);
        mActivity = activity;
        mViewHolderMap = new HashMap<ZumoTransferItem, List<DownloadListItemViewHolder>>();
        mTransferItemMap = new HashMap<DownloadListItemViewHolder, ZumoTransferItem>();

        // Loads the items during construction, so counts and views are available before any later
        // refresh.
        reloadData();
    }

    public int getCount() {
        return mTransferItems == null ? 0 : mTransferItems.size();
    }

    public ZumoTransferItem getItem(int position) {
        // A position past the end returns null, which getView turns into a null view.
        return position >= mTransferItems.size() ? null : mTransferItems.get(position);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // Find the item whose hash code matches the child id
        long childId = getChildId(groupPosition, childPosition);
        // Linear search comparing the long child id with each int hash code, so only ids derived
        // from item hash codes can match; with no match the passed convertView is returned
        // unchanged.
        for (int idx = 0; idx < mTransferItems.size(); idx++) {
            if (mTransferItems.get(idx).hashCode() == childId) {
                convertView = getView(idx, convertView, parent);
                break;
            }
        }
        return convertView;
    }

    @SuppressWarnings("unchecked")
    private View getView(int position, View view, ViewGroup parent) {
        ZumoTransferItem transferItem = getItem(position);

        if (transferItem == null) {
            view = null;
        } else {
            DownloadListItemViewHolder viewHolder = null;

            // A new holder is created when there is no view to recycle; otherwise the holder is
            // read from the view's tag.
            if (view == null) {
                viewHolder = new DownloadListItemViewHolder(mActivity);
            } else {
                viewHolder = (DownloadListItemViewHolder) view.getTag();
                synchronized (this) {
                    // Detach the recycled holder from its previous item.
                    ZumoTransferItem oldItem = mTransferItemMap.get(viewHolder);
                    List<DownloadListItemViewHolder> viewHolders = mViewHolderMap.get(oldItem);
                    if (viewHolders != null)
                        viewHolders.remove(viewHolder);
                }
            }

            // Registration happens before populateItemView because, for a RUNNING item, populate
            // calls updateViewForItem, which finds holders through mViewHolderMap.
            synchronized (this) {
                mTransferItemMap.put(viewHolder, transferItem);
                List<DownloadListItemViewHolder> viewHolders = mViewHolderMap.get(transferItem);
                if (viewHolders == null) {
                    viewHolders = new LinkedList<DownloadListItemViewHolder>();
                    mViewHolderMap.put(transferItem, viewHolders);
                }
                viewHolders.add(viewHolder);
            }

            populateItemView(position, viewHolder);
            view = viewHolder.getView();
        }

        return view;
    }

    public void updateViewForItem(ZumoTransferItem item, final long completed, final long total) {
        // indexOf relies on equals, so the caller's item may be a different instance; only the
        // stored instance gets the new counts.
        int index = mTransferItems.indexOf(item);
        if (index != -1) {
            ZumoTransferItem localItem = mTransferItems.get(index);
            localItem.setCompleted(completed);
            localItem.setTotal(total);
        }

        List<DownloadListItemViewHolder> viewHolders;
        // The lookup and a copy of the list are made under the lock. The copy is iterated outside it.
        synchronized (this) {
            viewHolders = mViewHolderMap.get(item);
            if (viewHolders != null)
                viewHolders = new LinkedList<DownloadListItemViewHolder>(viewHolders);
        }
        if (viewHolders != null) {
            Resources res = mActivity.getResources();
            Context context = mActivity.getApplicationContext();

            // Example: completed 250 and total 1000 give 100*250/1000 = 25; a total of 0 gives 0
            // instead of dividing by zero. The product is computed as a long before the cast.
            final int percentage = (total == 0) ? 0 : (int) (100 * completed / total);

            String progressText = null;
            // Collections show item counts, and single files show formatted byte sizes.
            if (item.isCollection()) {
                progressText = String.format(res.getString(R.string.transfer_count_progress),
                        completed, total);
            } else {
                progressText = String.format(res.getString(R.string.transfer_size_progress),
                        LocalizedFormatHelper.formatSizeInBytes(context, completed),
                        LocalizedFormatHelper.formatSizeInBytes(context, total));
            }

            final String finalProgressText = progressText;
            for (final DownloadListItemViewHolder viewHolder : viewHolders) {
                // Each holder is changed on the UI thread; when already on the UI thread,
                // runOnUiThread runs the action at once.
                mActivity.runOnUiThread(new SafeRunnable() {
                    public void safeRun() {
                        viewHolder.hideStatus();
                        viewHolder.showProgress();
                        viewHolder.getInfo().setText(finalProgressText);
                        viewHolder.getProgress().setProgress(percentage);
                    }
                });
            }
        }
    }

    public void reloadData() {
        try {
            // On RemoteException mTransferItems keeps its previous value, and that list is still
            // passed to the parent adapter and refreshed.
            mTransferItems = mActivity.getZumoService().getTransferItems(null, true);
        } catch (RemoteException e) {
            Log.e(TAG, "error loading transfer items from service", e);
        }
        
        setdataZumoTransferItem(mTransferItems);
        refreshData();
    }
    
    private String obtainTimeStamp(ZumoTransferItem transfer)
    {
        long current = System.currentTimeMillis();
        long downloadedTime = transfer.getTimesStamp();
        Resources res = ZumoDroid.getInstance().getResources();

        String yesterday, modiDate;
        String timeText;
        
        // Returns the text "Yesterday" if the date is yesterday
        Calendar cal = Calendar.getInstance();
        // Yesterday is found by stepping the calendar back one day and comparing numeric date
        // strings, so the test is by calendar day, not by a 24-hour window.
        cal.add(Calendar.DATE, -1);
        yesterday = DateUtils.formatDateTime(mActivity, cal.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE);

        //  Determines in what format the date should be displayed
        modiDate = DateUtils.formatDateTime(mActivity, downloadedTime, DateUtils.FORMAT_NUMERIC_DATE);
        
        if (modiDate.contentEquals(yesterday))
            timeText = res.getString(R.string.yesterday);
        else
        {
            // formatSameDayTime shows only the time when the download happened today, and only the
            // date otherwise; a transfer from two days ago shows a short date.
            CharSequence sameDayTime = DateUtils.formatSameDayTime(downloadedTime, current, DateFormat.SHORT,
                    DateFormat.SHORT);
            timeText = sameDayTime.toString();
        }
        
        return timeText;
    }

    private String obtainStateReason(ZumoTransferItem transfer)
    {
        Resources res = ZumoDroid.getInstance().getResources();
        // The item's own status string is the default when none of the conditions below match.
        String state = getStatusNameForTransfer(transfer);

        ZumoFile zfile = transfer.getFile();

        DownloadStateManager downloadState = new DownloadStateManager(ZumoDroid.getInstance());
        boolean useExtStorage =
                TransferManager.getDefaultInstance().shouldUseAltExternalStorage();

        // Checks run in order and the first match wins, so a network reason hides a storage or
        // charging reason; for example, being offline with a full disk shows the
        // waiting-for-network text.
        if (MotoUtils.isDataSaverOn(ZumoDroid.getInstance())
                && ZumoDroid.isConnectingOverMobile()) {
            state = res.getString(R.string.transfer_waiting_wifi);
        } else if ((zfile != null)
                && (zfile.getCategory() == FileCategory.Video)
                && DeviceUtils.shouldDisallowVideoOverMobileNetwork(ZumoDroid.getInstance())) {
            // Device setting disallows video download over the mobile network
            state = res.getString(R.string.transfer_waiting_wifi);
        } else if (!ZumoDroid.isOnline()) {
            state = res.getString(R.string.transfer_waiting_network);
        } else if (!useExtStorage && !Storage.isExternalStorageAvailable()) {
            state = res.getString(R.string.transfer_no_storage);
        } else if ((zfile != null)
                && (zfile.getFileSize() >= Storage.getAvailableMediaStorageSize(useExtStorage))) {
            state = res.getString(R.string.transfer_no_space);
        } else if (downloadState.isChargingRestrictionActive()) {
            state = res.getString(R.string.transfer_waiting_charger);
        } else if (downloadState.isWifiRestrictionActive()) {
            state = res.getString(R.string.transfer_waiting_wifi);
        }
        return state;
    }

    private void populateItemView(int position, DownloadListItemViewHolder viewHolder) {
        ZumoTransferItem transfer = getItem(position);
        TaskStatus status = transfer.getStatus(); 
        Resources res = ZumoDroid.getInstance().getResources();

        // Runs before binding, so a dialog opened for this item is dismissed when its status has
        // changed since then.
        checkDialogValidity(transfer);

        // Icons
        viewHolder.getDownloadIcon().setImageResource(getIconForTransfer(transfer));

        String title = transfer.getFriendlyName();
        Display display = ZumoDroid.getWindowManager().getDefaultDisplay();
        // Integer division of the display width by four, then widened to float; for example, 720
        // px gives 180.
        float maxWidth = display.getWidth() / 4;
        int limit = title.length();
        if (maxWidth > 0) {
            Paint paint = new Paint();
            // breakText returns how many leading characters fit within maxWidth, measured with a
            // default Paint.
            limit = paint.breakText(title, 0, title.length(), true, maxWidth, null);
        }
        // Cuts four characters short of the fit and appends an ellipsis; if 20 characters fit in a
        // 30-character title, 16 characters plus the ellipsis are kept.
        if ((title != null) && (title.length() > limit)) {
            StringBuilder short_title = new StringBuilder(100);
            short_title.append(title.substring(0, limit - 4));
            short_title.append('\u2026'); // ellipses
            title = short_title.toString();
        }
        viewHolder.getTitle().setText(title);

        // Status text and Info text
        if (status == TaskStatus.RUNNING) {

            viewHolder.hideStatus();
            viewHolder.showProgress();
            viewHolder.getActionIcon().setImageResource(R.drawable.transfer_action_cancel);

            // Reuses the live-progress path so the row gets the same text and bar as later
            // updates; the holder is already registered for this item.
            updateViewForItem(transfer, transfer.getCompleted(), transfer.getTotal());

        } else {
            if (status == TaskStatus.QUEUED) {
                viewHolder.getActionIcon().setImageResource(R.drawable.transfer_action_cancel);
            } else if ((status == TaskStatus.FAILED) || (status == TaskStatus.CANCELLED)) {
                viewHolder.getActionIcon().setImageResource(R.drawable.transfer_action_retry);
            } else if (status == TaskStatus.SUCCEEDED) {
                viewHolder.getActionIcon().setImageResource(R.drawable.transfer_action_clear);
            }

            String stateText = getStatusNameForTransfer(transfer);

            // Queued and failed rows show why the transfer is waiting, cancelled and succeeded
            // rows show when it ended, and other statuses keep the status string.
            if ((status == TaskStatus.QUEUED) || (status == TaskStatus.FAILED)) {
                stateText = obtainStateReason(transfer);
            } else {
                if ((status == TaskStatus.CANCELLED)
                        || (status == TaskStatus.SUCCEEDED)) {
                    stateText = obtainTimeStamp(transfer);

                    if (status == TaskStatus.CANCELLED) {
                        // Cancelled: 7:55 pm
                        stateText = res.getString(R.string.transfer_cancelled_at, stateText);
                    }
                }
            }

            viewHolder.getStatus().setText(stateText);
            viewHolder.showStatus();
            viewHolder.hideProgress();
            viewHolder.getInfo().setText(getInfoForTransfer(transfer, status));
        }

        // Tag to derive further actions when an button is clicked
        viewHolder.getActionIcon().setTag(transfer.hashCode());
        viewHolder.getActionIcon().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int hashCode = ((Integer) v.getTag()).intValue();
                onClickButton(hashCode);
            }
        });
    }

    public void onClickButton(int childId) {
        if (mTransferItems != null && mTransferItems.size() > 0) {
            for (ZumoTransferItem item : mTransferItems) {
                if (item.hashCode() == childId) {
                    // The group number from the parent adapter picks the action; groups 1 and 4
                    // both retry, and any other group does nothing.
                    int dlGroup = findGroupFromStatus(item.getStatus());
                    switch (dlGroup) {
                        case (0):
                            cancelDownload(item);
                            break;
                        case (1):
                            retryDownload(item);
                            break;
                        case (2):
                            clearDownload(item);
                            break;
                        case (4):
                            retryDownload(item);
                            break;
                    }
                    break;
                }
            }
        }
    }

    public int getIconForTransfer(ZumoTransferItem transfer) {
        // -1 is returned when the transfer is null.
        int iconResId = -1;

        // A null transfer returns -1.
        if (transfer != null) {
            // Music groups are checked first, so an item that is also a photo album or a video
            // folder still gets a music icon.
            if ( transfer.isMusicGroup() ) {
                // Artist groups without an album get their own icon
                if (!transfer.isPlaylist() && StringUtils.isEmpty(transfer.getAlbum())) {
                    iconResId = R.drawable.default_artist;
                } else {
                    iconResId = R.drawable.music_artwork_generic;
                }
            } else if (transfer.isPhotoAlbum()) {
                iconResId = R.drawable.default_photo_album;
            } else if (transfer.isVideoFolder()) {
                iconResId = R.drawable.cloud_folder_photo;
            } else {
                iconResId = IconInfo.getIconForFile(transfer.getFile());
            }
        }
        return iconResId;
    }

    public String getStatusNameForTransfer(ZumoTransferItem transferItem) {
        return transferItem == null ? null : transferItem.getStatusString();
    }

    public String getInfoForTransfer(ZumoTransferItem transfer, TaskStatus status) {
        String info = null;

        if (transfer != null) {
            Context context = mActivity.getApplicationContext();

            long completed = transfer.getCompleted();
            long total = transfer.getTotal();

            // Finished rows show counts for collections, or only the completed size for single
            // files.
            if ((status == TaskStatus.SUCCEEDED) || (status == TaskStatus.CANCELLED)) {
                if (transfer.isCollection()) {
                    info = String.format(mActivity.getString(R.string.transfer_count_progress), completed, total );
                } else {
                    info = LocalizedFormatHelper.formatSizeInBytes(context, completed);
                }
            } else if ((status == TaskStatus.FAILED) | (status == TaskStatus.QUEUED)) {
                if (transfer.isCollection()) {
                    info = String.format(mActivity.getString(R.string.transfer_count_progress), completed, total );
                } else {
                    int id = R.string.transfer_size_progress;
                    if (status == TaskStatus.FAILED) {
                        id = R.string.transfer_size_failed;
                    }
                    info = String.format(mActivity.getString(id),
                            LocalizedFormatHelper.formatSizeInBytes(context, completed),
                            LocalizedFormatHelper.formatSizeInBytes(context, total));
                    // For queued single files, the size text built above is replaced by the count
                    // text filled with 0 and 1.
                    if (status == TaskStatus.QUEUED) {
                        info = String.format(mActivity.getString(R.string.transfer_count_progress), 0 , 1);
                    }
                }
            } else {
                // Any other status, such as RUNNING, uses the count format even for single files.
                info = String.format(mActivity.getString(R.string.transfer_count_progress), completed, total );
            }
        }

        return info;
    }

    public void itemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view's tag is cast to a DownloadListItemViewHolder, just as getView reads it; a
        // holder missing from the reverse map opens no dialog.
        DownloadListItemViewHolder viewHolder = (DownloadListItemViewHolder) view.getTag();
        ZumoTransferItem item = mTransferItemMap.get(viewHolder);
        if (item != null) {
            cancelDialog();
            // Any earlier dialog is dismissed first, and the tapped item's hash code is kept for
            // the OK handler and for checkDialogValidity.
            mDialogShownForChildId = item.hashCode();

            String[] array = getDialogItems(item.getStatus());
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            // No entry starts checked; the chosen index is stored as the list view's tag until OK
            // is pressed.
            dialog.setSingleChoiceItems(array, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ListView lv = ((AlertDialog) dialog).getListView();
                    lv.setTag(which);
                }
            });
            dialog.setNegativeButton(R.string.command_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ListView lv = ((AlertDialog) dialog).getListView();
                    Integer selected = (Integer) lv.getTag();
                    // Pressing OK without a choice only closes the dialog; with a choice, the
                    // index and the stored hash code go to launchAction and the id is reset to 0.
                    if (selected != null) {
                        dialog.dismiss();
                        launchAction(selected, mDialogShownForChildId);
                        mDialogShownForChildId = 0;
                    }
                    dialog.dismiss();
                }
            });
            mDialog = dialog.create();
            mDialog.show();

            // Recorded after show, so populateItemView can compare it with later statuses of the
            // same item.
            mDialogItemStatus = item.getStatus();
        }
    }

    private void checkDialogValidity(ZumoTransferItem item) {
        // Only the item that opened the dialog is checked; setting the status to CANCELLED and the
        // id to 0 keeps this from firing again.
        if ((item.hashCode() == mDialogShownForChildId) && (mDialogItemStatus != item.getStatus())) {
            cancelDialog();
            mDialog = null;
            mDialogItemStatus = TaskStatus.CANCELLED;
            mDialogShownForChildId = 0;
        }
    }

    public void cancelDialog() {
        // Any exception from dismiss, including the one raised when no dialog is open, is
        // swallowed, and mDialog is then left unchanged.
        try {
            mDialog.dismiss();
            mDialog = null;
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Entries follow the dialog's display order, so an entry's index is what launchAction
     * receives; statuses not listed here give null.
     */
    private String[] getDialogItems(TaskStatus status) {
        String[] array = null;
        if ((status == TaskStatus.RUNNING) | (status == TaskStatus.QUEUED)) {
            array = new String[] {
                    mActivity.getString(R.string.transfer_cancel)
            };
        } else if (status == TaskStatus.FAILED) {
            array = new String[] {
                    mActivity.getString(R.string.transfer_cancel),
                    mActivity.getString(R.string.transfer_retry)
            };
        } else if (status == TaskStatus.SUCCEEDED) {
            array = new String[] {
                    mActivity.getString(R.string.transfer_clear)
            };
        } else if (status == TaskStatus.CANCELLED) {
            array = new String[] {
                    mActivity.getString(R.string.transfer_clear),
                    mActivity.getString(R.string.transfer_retry)
            };
        }
        return array;
    }
    
}
