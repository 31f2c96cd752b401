/*
 * Shows current transfers in an expandable list backed by TransferListAdapter. A callback object
 * is registered with the service on resume and when the service connects, and is removed on pause.
 * Its methods may run off the UI thread, so each posts its work to the UI thread to update one
 * item's progress or reload the whole list. The adapter is only created in onZumoCreate, after the
 * service connects.
 */
package com.elrador.droid.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.droid.R;
import com.elrador.droid.adapters.TransferListAdapter;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceTransferCallback;

public class TransferListActivity extends ZumoExpandableListActivity {
    private TransferListAdapter mTransferListAdapter;
    private TextView emptyView;

    /**
     * The service knows this callback by its toString string; register and remove both pass that
     * string, so they must use this same object.
     */
    private IZumoServiceTransferCallback mTransferCallback =
        new IZumoServiceTransferCallback.Stub() {

        @Override
        public void onTransferProgress(
                final ZumoTransferItem item, final long completed, final long total) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Updates only the row of the given item with its completed and total counts.
                    mTransferListAdapter.updateViewForItem(item, completed, total);
                }
            });
        }

        @Override
        public void onTransferItemChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any change to the set of transfers reloads the whole list.
                    mTransferListAdapter.reloadData();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activeupload_list_activity);
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.activeuploads_header_text));

        emptyView = (TextView) findViewById(R.id.transferlist_empty);
        // The empty view stays hidden until checkEmptyViewVisibility runs once the adapter exists.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onZumoCreate() {
        mTransferListAdapter = new TransferListAdapter(this);
        setListAdapter(mTransferListAdapter);
        getExpandableListView().setFocusable(true);
        checkEmptyViewVisibility();

        // Expands the first group after the list has been laid out. The count is checked again
        // inside the runnable because the data can change before it runs.
        if (mTransferListAdapter.getGroupCount() > 0) {
            final ExpandableListView view = getExpandableListView();
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (mTransferListAdapter.getGroupCount() > 0) {
                        view.expandGroup(0);
                    }
                }
            });
        }
    }

    @Override
    protected void onZumoStart() {
        // A connection that arrives after onResume would otherwise leave the list without updates.
        registerTransferCallback();
        // A failed reload is ignored.
        try {
            mTransferListAdapter.reloadData();
        } catch (Exception e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerTransferCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IZumoService zumoService = getZumoService();
        // With no connected service, nothing is removed.
        if (zumoService != null) {
            try {
                // Uses the same null first argument and the same callback string as the
                // registration.
                zumoService.removeGlobalTransferCallback(null, mTransferCallback.toString());
            } catch (Exception e) {
                Log.e("TransferListActivity", "Could not register transfer callback", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception here is ignored, including the case where the adapter was never
            // created because the service never connected.
            mTransferListAdapter.cancelDialog();
        } catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // This item has id Menu.FIRST + 2 and is handled through MenuManager in the default branch
        // of onOptionsItemSelected.
        MenuItem settings = menu.add(Menu.NONE, Menu.FIRST + 2, 0, R.string.settings);
        settings.setIcon(R.drawable.ic_menu_preferences);
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's up button just finishes this activity.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = MenuManager.optionsItemSelected(this, item);
        }
        return result;
    }

    public void checkEmptyViewVisibility() {
        // Shows the empty view and hides the list when there is no adapter yet or the adapter
        // reports no items; otherwise the reverse.
        if (mTransferListAdapter != null && mTransferListAdapter.getCount() > 0) {
            Log.i("TransferListActivity", "setEmptyViewVisibility(): active download view is NOT empty ");
            emptyView.setVisibility(View.GONE);
            getExpandableListView().setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
            getExpandableListView().setVisibility(View.GONE);
            Log.i("TransferListActivity", "setEmptyViewVisibility(): active download view is NOT empty ");
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        Log.i("TransferListActivity", "onChildClick(): groupPosition = " + groupPosition + " childPosition = " + childPosition + " id = " + id);
        // Always reports the click as handled, even when there is no adapter to pass it to.
        if (mTransferListAdapter != null) {
            mTransferListAdapter.itemClick(parent, v, childPosition, id);
        }
        return true;
    }

    /**
     * Does nothing while the service is unconnected; a failed registration is only logged, and the
     * list then gets no live updates.
     */
    private void registerTransferCallback() {
        IZumoService zumoService = getZumoService();
        if (zumoService != null) {
            try {
                zumoService.registerGlobalTransferCallback(null,
                        mTransferCallback.toString(), mTransferCallback);
            } catch (RemoteException e) {
                Log.e("TransferListActivity", "Could not register transfer callback", e);
            }
        }
    }
}
