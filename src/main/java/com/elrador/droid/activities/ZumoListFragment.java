/*
 * Provides a base list fragment that binds to the Zumo service and holds back subclass setup until
 * both the service connection and the fragment lifecycle allow it. onCreate and onStart set
 * synchronized created and started flags, and the service connection calls back into
 * onZumoServiceConnected. Each of these paths calls notifySubclassCreate or notifySubclassStart,
 * which post to the UI thread and run onZumoCreate and onZumoStart at most once each. Refresh and
 * adapter-init requests are debounced through one Handler with a 250 ms delay and cancelled in
 * onPause. While the fragment is inactive, a refresh request is remembered and replayed on
 * reactivation. It also offers download and playback checks that show alert dialogs, a device-only
 * view filter menu toggle, and scroll-position saving keyed by view filter.
 */
package com.elrador.droid.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.FileCategory;
import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.adapters.PagingAdapter;
import com.elrador.droid.adapters.ServerBackedAdapter;
import com.elrador.droid.adapters.music.DownloadServerBackedAdapter;
import com.elrador.droid.interfaces.MultiSelectCapable;
import com.elrador.droid.interfaces.Refreshable;
import com.elrador.droid.interfaces.ViewFilterCapable;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.managers.ViewFilterManagerFactory;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.MultiSelectSupport;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.views.DownloadListView;

public abstract class ZumoListFragment extends ListFragment implements ZumoServiceConnection.Listener, MultiSelectCapable, Refreshable, ViewFilterCapable, ZumoServiceHandler {
    private static final String TAG = ZumoListFragment.class.getSimpleName();

    private static final String SAVED_LIST_POSITION_KEY = "SAVED_LIST_POSITION_KEY";
    private static final String SAVED_LIST_POSITION_OFFSET_KEY = "SAVED_LIST_POSITION_OFFSET_KEY";

    /**
     * Delay in milliseconds used by refresh() and initAdapter(). Each new call cancels the pending
     * runnable, so repeated calls inside this window collapse into a single run.
     */
    private static int mDefaultDelay = 250; // milliseconds

    /**
     * Pending refresh runnable. It is non-null only between doRefresh(int) posting it and it
     * running, being replaced or being cancelled.
     */
    private Runnable mRefreshTask;
    /**
     * Pending adapter-init runnable, kept the same way as mRefreshTask so initAdapter() can cancel
     * an earlier request.
     */
    private Runnable mInitAdaperTask;
    protected MultiSelectSupport mMultiSelect;

    /**
     * Created in onCreate, so it posts to the looper of the thread running onCreate; refresh and
     * adapter-init work therefore runs there.
     */
    private Handler mRefreshHandler;

    private boolean mActivityStarted = false;    // Activity is in started state
    private boolean mActivityCreated = false;    // Activity is in created state
    /**
     * Starts true, so a fragment that never gets setActive(false) is treated as active for
     * notifications and refreshes.
     */
    private boolean mFragmentActive = true;      // Fragment is active

    /**
     * Set when refresh() is called while inactive; setActive(true) consumes it by calling
     * refresh() once an adapter exists.
     */
    private boolean mNeedsRefresh = false;

    /**
     * One-shot guards for onZumoCreate and onZumoStart. Nothing in this class resets them, so a
     * later onStop/onStart pair does not run onZumoStart again.
     */
    private boolean mOnZumoCreateCalled = false;
    private boolean mOnZumoStartCalled = false;

    /**
     * Invoked by ZumoServiceConnection once the service is available. Both notifications are tried
     * because the connection can arrive before or after onCreate and onStart, and each
     * notification rechecks its own lifecycle flag.
     */
    @Override
    public final synchronized void onZumoServiceConnected() {
        // The notify methods call getActivity().runOnUiThread, so they are skipped when there is
        // no activity, or when the activity is finishing or the fragment is being removed.
        if( !isRemoving() && (getActivity() != null) && !getActivity().isFinishing() ) {
            notifySubclassCreate();
            notifySubclassStart();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityCreated(true);
        setActivityStarted(false); // the onStart will get called after the onCreate

        mNeedsRefresh = false;

        mRefreshHandler = new Handler();

        setHasOptionsMenu(true);

        // Uses the application context and registers this fragment as the listener that receives
        // onZumoServiceConnected; onDestroy calls disconnectService.
        ZumoServiceConnection.getInstance().connectService(ZumoDroid.getInstance().getApplicationContext(), this);
    }

    protected abstract void onZumoCreate();
    protected abstract void onZumoStart();
    protected abstract void doRefresh();

    /**
     * Default list-state setup only makes the progress bar visible. The view passed in must
     * contain R.id.progress_bar.
     */
    protected void initListStateViews(View view) {
        view.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView list = getListView();
        registerForContextMenu(list);

        // Restores scroll position only for a DownloadListView. The keys append getViewFilter() to
        // the constants, so each filter keeps its own position and a missing key yields 0.
        if(savedInstanceState != null && list instanceof DownloadListView) {
            int pos = savedInstanceState.getInt(SAVED_LIST_POSITION_KEY + getViewFilter(), 0);
            int offset = savedInstanceState.getInt(SAVED_LIST_POSITION_OFFSET_KEY + getViewFilter(), 0);
            ((DownloadListView) list).setRestorePosition(pos , offset);
        }
    }

    @Override
    public void onDestroy() {
        // Drops a pending refresh before teardown. The adapter-init task is cancelled only in
        // onPause.
        if(mRefreshTask != null && mRefreshHandler != null) {
            mRefreshHandler.removeCallbacks(mRefreshTask);
        }

        setActivityStarted(false);
        setActivityCreated(false);
        ZumoServiceConnection.getInstance().disconnectService();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ZumoDroid.getInstance().activityResumed(this);
    }

    @Override
    public void onPause() {
        // Pending work is cancelled rather than deferred: a refresh posted just before pausing is
        // discarded, and mNeedsRefresh is not set for it.
        if(mRefreshTask != null) {
            mRefreshHandler.removeCallbacks(mRefreshTask);
            mRefreshTask = null;
        }

        if(mInitAdaperTask != null) {
            mRefreshHandler.removeCallbacks(mInitAdaperTask);
            mInitAdaperTask = null;
        }

        super.onPause();

        ZumoDroid.getInstance().activityPaused(this);
    }

    @Override
    public final void onStart() {
        super.onStart();

        ZumoDroid.getInstance().activityStarted(this);

        if(isViewFilterAllowed()) {
            registerForViewFilterChange();
        }

        // Must be set before notifySubclassStart, because its UI-thread runnable checks this flag.
        setActivityStarted(true);

        notifySubclassStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(isViewFilterAllowed()) {
            unregisterForViewFilterChange();
        }

        // Once cleared, any start notification arriving from a service connection does nothing
        // until the next onStart.
        setActivityStarted(false);

        ZumoDroid.getInstance().activityStopped(this);
    }

    /**
     * Reads the first visible adapter position and the top pixel offset of the first child. For
     * example, position 12 with offset -35 is stored, while position 0 with offset 0 stores
     * nothing, so a later restore falls back to 0.
     */
    protected void saveListPosition(Bundle outState) {
        // Without a bundle the position is handed straight to the DownloadListView.
        ListView list = getListView();
        if(list != null) {
            int position = list.getFirstVisiblePosition();
            View topView = list.getChildAt(0);
            if(topView != null) {
                int offset = topView.getTop();
                // An unscrolled list, which is at position 0 with offset 0, is not recorded.
                if(position > 0 || offset != 0) {
                    if(outState != null) {
                        outState.putInt(SAVED_LIST_POSITION_KEY + getViewFilter(), position);
                        outState.putInt(SAVED_LIST_POSITION_OFFSET_KEY + getViewFilter(), offset);
                    }
                    else if(list instanceof DownloadListView) {
                        ((DownloadListView) list).setRestorePosition(position, offset);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the scroll position; it is restored in onActivityCreated.
        saveListPosition(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The device-only toggle menu is inflated only for fragments that allow view filtering;
        // MenuManager adds the shared items in every case.
        if(isViewFilterAllowed()) {
            inflater.inflate(R.menu.media_list, menu);
        }

        MenuManager.createOptionsMenu(this, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuManager.prepareOptionsMenu(this, menu);

        if (isViewFilterAllowed()) {
            MenuItem onDeviceOnly = menu.findItem(R.id.menu_toggle_device_only);
            if (onDeviceOnly != null) {
                // The check mark mirrors whether the category's current filter is the local one.
                boolean filter = ViewFilter.isLocalViewFilter(getViewFilter());
                onDeviceOnly.setChecked(filter);
                // when it is filtered to local only, item 11 is removed
                if (filter) {
                    menu.removeItem(11);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_toggle_device_only) {

            // Toggles between the local and unfiltered filters. setViewFilter passes the change to
            // the manager for this fragment's category.
            if(ViewFilter.isLocalViewFilter(getViewFilter())) {
                // Turn off the local filter
                setViewFilter(ViewFilter.getUnfilteredViewFilter());
            }
            else {
                // Turn on the local filter
                setViewFilter(ViewFilter.getLocalViewFilter());
            }

            // Forces onPrepareOptionsMenu to run again, so the items match the new filter.
            getActivity().invalidateOptionsMenu();
            item.setChecked(ViewFilter.isLocalViewFilter(getViewFilter()));

            handled = true;
        }
        else {
            handled = MenuManager.optionsItemSelected(this, item);
        }

        return handled;
    }

    //--------------------------------------------------------------------------------------------
    // Set the active state of the fragment. While inactive, refreshes are suppressed and
    // performed once the fragment becomes active again.
    //--------------------------------------------------------------------------------------------
    public void setActive(boolean active) {

        // Acts only on a real change, so repeated calls with the same value are no-ops.
        if(mFragmentActive != active) {
            mFragmentActive = active;

            if(mFragmentActive) {
                // A null adapter means subclass setup has not run yet, for instance because the
                // fragment was inactive when the service connected. Each notification skips itself
                // if its step already ran.
                if(getListAdapter() == null) {
                    // No adapter yet: run the create/start notifications
                    notifySubclassCreate();
                    notifySubclassStart();
                }
                else if(mNeedsRefresh) {
                    // run the refresh that was suppressed while inactive
                    refresh();
                }
            }
        }
    }

    public final boolean isActive() {
        return mFragmentActive;
    }


    /**
     * The created and started flags are reached through methods synchronized on this instance, the
     * same lock onZumoServiceConnected holds.
     */
    synchronized private void setActivityCreated(boolean val) {
        mActivityCreated = val;
    }
    synchronized private boolean getActivityCreated() {
        return mActivityCreated;
    }

    synchronized private void setActivityStarted(boolean val) {
        mActivityStarted = val;
    }
    synchronized private boolean getActivityStarted() {
        return mActivityStarted;
    }

    /**
     * Only posts the work, so the flags, the service and the active state are evaluated when the
     * runnable executes, not when it is posted. getActivity() must be non-null at call time.
     */
    private void notifySubclassCreate() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getActivityCreated() && ( getZumoService() !=  null) && mFragmentActive && !mOnZumoCreateCalled ) {
                    onZumoCreate();
                    mOnZumoCreateCalled = true;

                    // Rebuilds the options menu after onZumoCreate, so the menu reflects whatever
                    // the subclass set up.
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    private void notifySubclassStart() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same gating as the create notification, but on the started flag. It does not
                // require onZumoCreate to have run first.
                if(getActivityStarted() && ( getZumoService() !=  null) && mFragmentActive && !mOnZumoStartCalled) {
                    onZumoStart();
                    mOnZumoStartCalled = true;
                }
            }
        });
    }

    @Override
    public IZumoService getZumoService() {
        // Returns null until the connection is established; the notify methods check for that.
        return ZumoServiceConnection.getInstance().getZumoService();
    }

    protected boolean checkObjectDownloadable(String objectName, long objSpaceNeeded) {
        // With no file, the size clamp and the video-over-mobile check are both skipped.
        return checkFileDownloadable(null, objectName, objSpaceNeeded);
    }

    /**
     * Checks run in a fixed order: external storage present, enough free space, then video over a
     * mobile network. The first failure shows its dialog and returns false. The storage dialogs
     * appear only when objectName is non-null, while the video dialog always appears.
     */
    protected boolean checkFileDownloadable(ZumoFileBase file, String objectName, long objSpaceNeeded)  {
        boolean downloadable =false;

        if(!Storage.isExternalStorageAvailable()) {
            if(objectName != null) {
                DialogManager.setTitle(getActivity(), R.string.zumo_storageNotReadyTitle);
                DialogManager.setMessage(getActivity(), R.string.zumo_storageNotReadyMsg, objectName);
                DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
            }
        }
        else {
            if (file != null && file.getFileSize() > 0) {
                // A known positive file size caps the requested space. For example, a request of
                // 50,000,000 with a file size of 12,000,000 compares 12,000,000 against free
                // storage.
                objSpaceNeeded = Math.min(objSpaceNeeded, file.getFileSize());
            }

            // Uses >=, so a download that exactly fills the remaining space is refused. The
            // storage location follows the user's alternate-storage setting.
            if(objSpaceNeeded >= Storage.getAvailableMediaStorageSize(UserSettings.getShouldUseAltStorageForDownload())) {
                if(objectName != null) {
                    DialogManager.setTitle(getActivity(), R.string.zumo_notEnoughStorageTitle);
                    DialogManager.setMessage(getActivity(), R.string.zumo_notEnoughStorageMsg, objectName);
                    DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
                }
            }
            else {
                // Only a non-null file of category Video can be blocked by the network setting.
                if (file != null && file.getCategory() == FileCategory.Video && DeviceUtils.shouldDisallowVideoOverMobileNetwork(getActivity())) {
                    DialogManager.setTitle(getActivity(), R.string.zumo_onNetworkTitle);
                    DialogManager.setMessage(getActivity(), R.string.zumo_networkDisallowOverMobileMsg);
                    DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
                }
                else {
                    downloadable = true;
                }
            }
        }

        return downloadable;
    }

    /**
     * Check that a {@link ZumoFile} is available to play.
     *
     * Displays a message if the associated server isn't reachable and the file isn't cached, or if the local
     * folder to be played is empty.
     *
     * @param file the file to check
     * @param fileName file name of the file to be displayed in the potential message
     * @return true if the file can be played, false otherwise.
     */
    protected boolean checkFileAvailability(ZumoFileBase file, String fileName) {
        boolean available = false;
        // When there is no adapter, the result is false and no dialog is shown.
        if (getListAdapter() == null) {
            // No list adapter: availability can't be determined
            available = false;
        }
        else if (file.getServerId() == null) {
            // No server id means these are local files (not on the server)
            available = true;
        }
        else {
            // The child count is queried under the current view filter, so a folder that is empty
            // under that filter is refused. On RemoteException the check is skipped and evaluation
            // continues with the server status below.
            if (LocalContent.isLocal(file.getServerId()) && -32L == file.getFileId()) {
                // Local folder: refuse to play it when it has no children
                try {
                    long childCount = getZumoService().getChildCount((ZumoFile) file, getViewFilter());
                    if (childCount == 0) {
                        DialogManager.setTitle(getActivity(), R.string.zumo_cantPlayEmptyFolderTitle);
                        DialogManager.setMessage(getActivity(), R.string.zumo_cantPlayEmptyFolderMsg);
                        DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
                        return false;
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Fail to get child count from ZumoService");
                }
            }
            // Server status comes from the adapter's server map, keyed by server id. If the
            // adapter is not a ServerBackedAdapter, available stays false.
            if (getListAdapter() instanceof ServerBackedAdapter) {
                LocalServerStatus status = (LocalServerStatus) ((ServerBackedAdapter)getListAdapter()).getServers().get(file.getServerId());
                if (status == null) {
                    // no status known for this server
                    available = false;
                }
                else if (status.isReachable()) {
                    // server online
                    available = true;
                }
                else if (!file.isFileCached()) {
                    // server offline and file not local
                    DialogManager.setTitle(getActivity(), R.string.zumo_cantPlayServerUnavailableTitle);
                    DialogManager.setMessage(getActivity(), R.string.zumo_cantPlayServerUnavailableMsg, fileName, status.getName());
                    DialogManager.showDialog(getActivity(), DialogManager.DialogType.ALERT);
                    available = false;
                }
                else {
                    // server offline but file is local
                    available = true;
                }
            }
        }
        return available;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Implement Refreshable
    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public final void refresh() {

        // An inactive fragment only records the request, and setActive(true) replays it later.
        if(isActive()) {
            doRefresh(mDefaultDelay);
            mNeedsRefresh = false;
        }
        else {
            mNeedsRefresh = true;
        }
    }

    /**
     * Replaces any pending refresh, so only the last call within the delay runs. For example,
     * calls at t=0 and t=100 with 250 ms each produce one doRefresh() at about t=350.
     */
    public final void doRefresh(int delayMs) {

        if(mRefreshTask != null) {
            mRefreshHandler.removeCallbacks(mRefreshTask);
        }

        mRefreshTask = new Runnable() {
            @Override
            public void run() {
                // Cleared before doRefresh() runs, so a refresh requested from inside it schedules
                // a fresh task. The activity check skips the work if the fragment has been
                // detached.
                mRefreshTask = null;
                if (getActivity() != null) {
                    doRefresh();
                }
            }
        };

        mRefreshHandler.postDelayed(mRefreshTask, delayMs);
    }

    protected void doInitAdapter() {
    }

    /**
     * Debounced like doRefresh(int), using the same handler and mDefaultDelay.
     */
    protected final void initAdapter() {

        if(mInitAdaperTask != null) {
            mRefreshHandler.removeCallbacks(mInitAdaperTask);
        }

        mInitAdaperTask = new Runnable() {
            @Override
            public void run() {
                mInitAdaperTask = null;
                if (getActivity() != null) {
                    doInitAdapter();
                }
            }
        };

        mRefreshHandler.postDelayed(mInitAdaperTask, mDefaultDelay);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Implement MultiSelectCapable
    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isMultiSelectAllowed() {
        return false;
    }

    /**
     * Prefers the paging adapter and falls back to the generic adapter only if it is a
     * DownloadServerBackedAdapter. Otherwise it logs an error and leaves mMultiSelect unchanged.
     */
    @Override
    public void enterMultiSelectMode() {
        AbsListView list = getMultiSelectList();
        PagingAdapter<?> adapter = getPagingAdapter();
        if (adapter != null) {
            mMultiSelect = new MultiSelectSupport(this, list, adapter, getResources());
        }
        else {
            Object genericAdapter = getGenericAdapter();
            if (genericAdapter instanceof DownloadServerBackedAdapter) {
                mMultiSelect = new MultiSelectSupport(this, list, genericAdapter, getResources());
            }
            else {
                Log.e(TAG, "Fragment must supply a valid PagingAdapter to support multiple selections");
            }
        }
    }

    /**
     * Override this method if the {@link android.widget.AbsListView} returned by {@link android.app.ListFragment#getListView()} isn't
     * the view used in multi select.
     *
     * @return the list supporting multi-select.
     */
    protected AbsListView getMultiSelectList() {
        return getListView();
    }

    /**
     * Returns null by default; a subclass must override this or getGenericAdapter for multi-select
     * to start.
     */
    protected PagingAdapter<?> getPagingAdapter() {
        return null;
    }
    
    protected Object getGenericAdapter() {
        return null;
    }

    /**
     * Sets the activity title, the action bar title, and, when the action bar has a custom view,
     * that view's R.id.title_text, which must exist there.
     */
    @SuppressWarnings("deprecation")
    public void setHeaderTitle(CharSequence title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);

            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
                if (actionBar.getCustomView() != null) {
                    TextView titleText = (TextView) actionBar.getCustomView().findViewById(R.id.title_text);
                    titleText.setText(title);
                }
            }
        }
    }

    @Override
    public void exitMultiSelectMode() {
        // Dropping the helper is how multi-select ends.
        mMultiSelect = null;
    }


    //-----------------------------------------------------------------------------------------------------------------
    // View filter support
    //-----------------------------------------------------------------------------------------------------------------

    public boolean isViewFilterAllowed() {
        return false;
    }

    public void setViewFilter(ViewFilter viewFilter) {
        // The view filter manager is chosen by getCategory(), so fragments sharing a category
        // share one filter.
        ViewFilterManagerFactory.getInstance().getViewFilterManager(getCategory()).setViewFilter(viewFilter, getActivity(), this);
    }

    public ViewFilter getViewFilter() {
        return ViewFilterManagerFactory.getInstance().getViewFilterManager(getCategory()).getViewFilter();
    }

    public void registerForViewFilterChange() {
        ViewFilterManagerFactory.getInstance().getViewFilterManager(getCategory()).registerForViewFilterChange(getActivity(), mViewFilterReceiver);
    }

    public void unregisterForViewFilterChange() {
        ViewFilterManagerFactory.getInstance().getViewFilterManager(getCategory()).unregisterForViewFilterChange(getActivity(), mViewFilterReceiver);
    }

    /**
     * Any broadcast delivered to it triggers refresh(), which respects the active state.
     */
    private BroadcastReceiver mViewFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Without a bundle, saveListPosition hands the position straight to a DownloadListView.
        saveListPosition(null);
        super.onConfigurationChanged(newConfig);
    }

	@SuppressWarnings("unused")
	protected void deleteDownload(Object object)   {
	}
	
	/**
	 * Shows a cancelable confirmation. Only the positive button calls deleteDownload(object), and
	 * both buttons dismiss the dialog.
	 */
	protected void showDeleteDialog(final Object object ) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.zumo_deleteCloudCalMsg)
		       .setCancelable(true)
		       .setPositiveButton(R.string.zumo_deleteYesButton, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                deleteDownload(object);                                              
		                dialog.cancel();
		           }
		       })
		       .setNegativeButton(R.string.zumo_deleteNoButton, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
}
