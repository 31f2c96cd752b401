/*
 * Shows the dashboard list and keeps its media counts, server status and rotating random artwork
 * current. Broadcasts about sync, connectivity and server changes, and preference changes to
 * server keys, set fetchType and then call fetchCountsAndUpdateUI. That method creates one
 * FetchMediaCount on first use, reuses it afterwards and resets fetchType to INVALID, while its
 * callback hands the instance to ZumoDashboardAdapter and refreshes the list. A Handler drives two
 * self-rescheduling loops, an animation step every 4.5 s and an artwork fetch every 60 s; onPause
 * stops them and undoes the receiver and preference-listener registration made in onResume. Once
 * the service starts, onZumoStart requests a full count fetch and an update prompt that appears at
 * most once every 24 h.
 */
package com.elrador.droid.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.configuration.BuildSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.ZumoDroidStandalone;
import com.elrador.droid.adapters.ZumoDashboardAdapter;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.managers.MenuManager;
import com.elrador.droid.utils.DesktopVersionDialog;
import com.elrador.droid.utils.FetchMediaCount;
import com.elrador.droid.utils.FetchMediaCount.FetchCountType;

public class ZumoDashboardActivity extends ZumoActivity implements AdapterView.OnItemClickListener {

    private ZumoDashboardAdapter mZumoDashboardAdapter;

    private ProgressBar progress;

    /**
     * Kind of fetch the next fetchCountsAndUpdateUI call requests; each call resets it to INVALID,
     * so once a fetch has run, a broadcast matching no branch leaves it INVALID and no fetch
     * happens.
     */
    private FetchCountType fetchType = FetchCountType.TOTAL_COUNTS;
    /**
     * Created by the first fetchCountsAndUpdateUI call and reused for every later fetch; the
     * adapter reads its counts from this same instance.
     */
    private FetchMediaCount fetchCount = null;
    /**
     * Maps each received action to a fetch kind: a finished music, photo or video sync needs
     * TOTAL_COUNTS, while sync status, connectivity, server-list and online-status changes need
     * only SERVER_INFO.
     */
    private BroadcastReceiver mOnSyncComplete = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            Log.i("ZumoDashboard", "BroadcastReceiver received intent: " + intent);
            if (intent == null || intent.getAction() == null)
                return;

            Context appContext = ZumoDroid.getInstance();
            String action = intent.getAction();
            if ("com.elrador.droid.action.ACTION_SYNC_MUSIC".equals(action) ||
                    "com.elrador.droid.action.ACTION_SYNC_PHOTOS".equals(action) ||
                    "com.elrador.droid.action.ACTION_SYNC_VIDEOS".equals(action)) {
                fetchType = FetchCountType.TOTAL_COUNTS;
            } else if ("com.motorola.motocast.status.SYNC_STATUS_CHANGED".equals(action)
                    || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                    || ((ZumoDroidStandalone) appContext).getServerListChangedNotification()
                            .equals(action)) {
                fetchType = FetchCountType.SERVER_INFO;

            } else if (((ZumoDroidStandalone) appContext).getOnlineStatusChangedNotification()
                    .equals(action)) {
                fetchType = FetchCountType.SERVER_INFO;
                // On an online-status change the artwork is refetched at once, without waiting for
                // the next 60 s tick of message 1.
                if (mZumoDashboardAdapter!=null && mZumoDashboardAdapter.IsDashboardShowRandomOn())
                    mZumoDashboardAdapter.fetchRandomArtwork();
            }

            // INVALID here means no action matched since the last fetch, so no request is made.
            if (fetchType != FetchCountType.INVALID) {
                fetchCountsAndUpdateUI();
            }
        }
    };

    /**
     * Message 0 advances the artwork animation every 4500 ms and message 1 refetches random
     * artwork every 60000 ms. Each branch clears pending copies of its own message before
     * rescheduling, so extra starts from onResume or the preference listener collapse to one
     * pending copy once one fires. Both loops stop by themselves when the random-photos option is
     * off.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                //If the mHandler message is not removed or handled, then messages will keep on adding to the queue
                removeMessages(0);

                if (mZumoDashboardAdapter!=null && mZumoDashboardAdapter.IsDashboardShowRandomOn()) {
                    mZumoDashboardAdapter.startAnimationIfRequired();
                    sendEmptyMessageDelayed(0, 4500);
                }
            } else if (msg.what == 1) {
                //If the mHandler message is not removed or handled, then messages will keep on adding to the queue
                removeMessages(1);

                if (mZumoDashboardAdapter!=null && mZumoDashboardAdapter.IsDashboardShowRandomOn()) {
                    mZumoDashboardAdapter.fetchRandomArtwork();
                    sendEmptyMessageDelayed(1, 60000);
                }
            }
        };
    };

    /**
     * Keys starting with server_id. are the per-server preferences keyed by the device settings
     * fragment, so a change forces a full recount. A change to the random-photos key rebinds the
     * list and, if the option is now on, restarts both Handler loops: the first artwork fetch
     * comes after 100 ms and the first animation step after 4500 ms.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                        String key) {
                    if (key.startsWith("server_id.")) {
                        fetchType = FetchCountType.TOTAL_COUNTS;
                        fetchCountsAndUpdateUI();
                    } else if (key.startsWith(getString(R.string.key_dashboard_show_random_photos)) &&
                               mZumoDashboardAdapter!=null) {
                        mZumoDashboardAdapter.notifyDataSetChanged();
                        if (mZumoDashboardAdapter.IsDashboardShowRandomOn()) {
                            mHandler.sendEmptyMessageDelayed(1, 100);
                            mHandler.sendEmptyMessageDelayed(0, 4500);
                        }
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup Action bar
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(R.layout.action_bar_progress);
        // The progress bar is inside the custom action-bar view, so it can only be looked up after
        // setCustomView; fetchCountsAndUpdateUI shows it for partial fetches.
        progress = (ProgressBar) ((RelativeLayout) actionBar.getCustomView()).findViewById(R.id.pb);

        // The adapter must exist before init, which binds it to the list.
        mZumoDashboardAdapter = new ZumoDashboardAdapter(this);

        init();

        Intent intent = getIntent();
        // Only a launch whose intent carries SETUP_DONE set to true shows the data-usage notice.
        if (intent != null && intent.hasExtra("SETUP_DONE") &&
                intent.getBooleanExtra("SETUP_DONE", false)) {
            promptDataUsage();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The empty catch also absorbs the case where no fetch ever created fetchCount.
            fetchCount.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register for sync status updates.
        IntentFilter f = new IntentFilter();
        f.addAction("com.elrador.droid.action.ACTION_SYNC_MUSIC");
        f.addAction("com.elrador.droid.action.ACTION_SYNC_PHOTOS");
        f.addAction("com.elrador.droid.action.ACTION_SYNC_VIDEOS");
        f.addAction("com.motorola.motocast.status.SYNC_STATUS_CHANGED");
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Get the server list and online status changed notifications
        Context appContext = ZumoDroid.getInstance();
        if (appContext instanceof ZumoDroidStandalone) {
            f.addAction(((ZumoDroidStandalone) appContext).getOnlineStatusChangedNotification());
            f.addAction(((ZumoDroidStandalone) appContext).getServerListChangedNotification());
        }
        // Registered here and unregistered in onPause, so broadcasts trigger count refreshes only
        // while the dashboard is resumed.
        registerReceiver(mOnSyncComplete, new IntentFilter(f));

        // Registers the preference listener for the same resumed window; onPause passes false.
        setActive(true);

        if (mZumoDashboardAdapter!=null && mZumoDashboardAdapter.IsDashboardShowRandomOn()) {
            // Starts both loops: the first artwork fetch after 100 ms and the first animation step
            // after 4500 ms.
            mHandler.sendEmptyMessageDelayed(1, 100);
            mHandler.sendEmptyMessageDelayed(0, 4500);
        }
        SharedPreferences pref = getSharedPreferences(
                "motocast_connection_status",
                Context.MODE_PRIVATE);
        // Resets the dismissed flag in the connection-status preferences on every resume.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("is_dismissed", false);
        editor.commit();
    }

    @Override
    public void onPause() {
        if (mZumoDashboardAdapter!=null) {
            // Stops the adapter's background task, then undoes everything onResume set up: the
            // receiver, the preference listener and both Handler loops.
            mZumoDashboardAdapter.cancelAsyncTask();
        }
        unregisterReceiver(mOnSyncComplete);
        setActive(false);
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // init calls setContentView again, which replaces the list view, so the adapter and click
        // listener are rebound; because init sets TOTAL_COUNTS, the fetch that follows is a full
        // recount.
        init();
        fetchCountsAndUpdateUI();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            if (mZumoDashboardAdapter != null) {
                mZumoDashboardAdapter.onListItemClick(position, v);
            }
        } catch (Exception e) {
            Log.e("ZumoDashboard", "Failed to handle dashboard item click", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 3 is the settings entry; MenuManager.optionsItemSelected handles the selection.
        menu.add(0, 3,
                0, R.string.menu_options_settings).setIcon(R.drawable.ic_settings).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.optionsItemSelected(this, item);
    }

    @Override
    protected void onZumoCreate() {
        // Show the desktop version dialog if needed
        if (getZumoService() != null) {
            // Runs only when the service connection exists, since the dialog check is passed the
            // service.
            DesktopVersionDialog.showIfNeeded(this, getZumoService());
        }
    }

    @Override
    protected void onZumoStart() {
        // Issues the first full count fetch against the now available service, then checks for an
        // app update.
        fetchType = FetchCountType.TOTAL_COUNTS;
        fetchCountsAndUpdateUI();
        checkUpdates();
    }

    /**
     * Sets the layout and binds the adapter and click listener; because it inflates new views, it
     * is called from onCreate and again after configuration changes.
     */
    private void init() {
        setContentView(R.layout.zumo_dashboard_activity);
        ListView mListView = (ListView)findViewById(android.R.id.list);
        mListView.setAdapter(mZumoDashboardAdapter);
        mListView.setOnItemClickListener(this);

        fetchType = FetchCountType.TOTAL_COUNTS;
    }

    /**
     * Fetches media counts asynchronously and updates the UI
     */
    private void fetchCountsAndUpdateUI() {
        // The spinner is shown only for partial fetches such as SERVER_INFO; a TOTAL_COUNTS or
        // INVALID request leaves it as it is.
        if (progress != null
                && fetchType != FetchCountType.TOTAL_COUNTS
                && fetchType != FetchCountType.INVALID) {
            progress.setVisibility(View.VISIBLE);
        }

        if (fetchCount == null) {
            // On the first call the constructor receives the current fetchType and the service.
            // The callback passes this same instance to the adapter and hides the spinner only
            // when getCombinedStatusOfServer returns false.
            fetchCount = new FetchMediaCount(this, fetchType, getZumoService(), true, true,
                    new FetchMediaCount.FetchCountCallback() {
                @Override
                public void onResponse(FetchCountType fetchCountType) {
                    if (mZumoDashboardAdapter!=null) {
                        mZumoDashboardAdapter.setFetchCountInstance(fetchCount);
                        mZumoDashboardAdapter.notifyDataSetChanged();
                    }

                    if (progress!=null && !fetchCount.getCombinedStatusOfServer()) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else
            fetchCount.startFetching(fetchType, getZumoService());

        // Consumes the request, so a later broadcast with an unmatched action does not repeat it.
        fetchType = FetchCountType.INVALID;
    }

    /**
     * Builds a one-button alert through the shared DialogManager; reset clears settings left from
     * any earlier dialog before the title, message and listener are set.
     */
    private void promptDataUsage() {
        DialogManager.reset();
        DialogManager.setTitle(this, R.string.data_usage_dialog_title);
        DialogManager.setMessage(this, R.string.data_usage_dialog_message);
        DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // simply close the alert dialog
                dialog.dismiss();
            }
        });
        AlertDialog dialog = (AlertDialog) DialogManager.createDialog(this,
                DialogManager.DialogType.ALERT.ordinal());
        dialog.show();
    }

    /**
     * Adds or removes the preference listener; onResume passes true and onPause false, so
     * registrations stay paired.
     */
    public void setActive(boolean active) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (active) {
            prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
        } else {
            prefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        }
    }

    /**
     * Shows an update prompt at most once per 24 h. It appears only if an activity can open a
     * market: link for this package, update notifications are enabled in the build, and the
     * service reports an update for ZumoDroid.getAppVersionCode(). Returns true only when the
     * dialog was shown.
     */
    protected boolean checkUpdates() {
        final PackageManager packageManager = getPackageManager();

        // Check that market is available on this device (not always the case)
        final String packagename = getPackageName();
        final String url = "market://details?id=" + packagename;
        final Intent updateIntent = new Intent(Intent.ACTION_VIEW);
        updateIntent.setData(Uri.parse(url));
        // MATCH_DEFAULT_ONLY resolves only activities that accept a plain ACTION_VIEW of the link;
        // null means nothing can open it, so there is no prompt.
        final ResolveInfo resolveInfo = packageManager.resolveActivity(updateIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            Log.w("ZumoDashboard", "No Market available, cannot check for updates");
        } else {
            // Only prompt update popup once a day
            if (System.currentTimeMillis() - UserSettings.getLastUpdateDialogPopUp() > 86400000L) {
                // Ask the service for the client update info.
                UpdateInfo tmpInfo = null;
                // A RemoteException leaves info null, which skips the dialog; the time stamp is
                // then not updated, so the next service start tries again.
                try {
                    tmpInfo = getZumoService().getClientUpdateInfo();
                } catch (final RemoteException e) {
                    Log.e("ZumoDashboard", "Failed to get client update info", e);
                }

                // Copied into a final local so the click listener can capture it.
                final UpdateInfo info = tmpInfo;

                if (BuildSettings.shouldEnableUpdateNotification()
                        && info != null
                        && info.updateAvailable(ZumoDroid.getAppVersionCode())) {
                    // Build and show the dialog
                    DialogManager.reset();
                    DialogManager.setTitle(this, R.string.new_app_version);
                    DialogManager.setMessage(this, R.string.new_app_version_description,
                            getString(R.string.app_name));

                    // Confirming opens the update link in a new task and closes the dashboard.
                    DialogManager.setQueryClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    info.getUpdateUri());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
                    DialogManager.setCancelClickListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // just dismiss the dialog
                            dialog.dismiss();
                        }
                    });

                    // The time stamp is saved before the dialog is shown, so even a dismissed
                    // prompt waits another 86400000 ms (24 h); for example, a prompt at 10:00
                    // blocks the next one until 10:00 the following day.
                    UserSettings.setLastUpdateDialogPopUp(System.currentTimeMillis());
                    UserSettings.savePrefs();

                    // A required update uses ALERT_WITH_ACTION, whose single neutral button is
                    // relabelled below; an optional update uses QUERY_WITH_CANCEL with update-now
                    // and later buttons.
                    final AlertDialog dialog = (AlertDialog) DialogManager.createDialog(
                            this,
                            info.updateRequired() ?
                                    DialogManager.DialogType.ALERT_WITH_ACTION.ordinal() :
                                    DialogManager.DialogType.QUERY_WITH_CANCEL.ordinal());
                    dialog.show();

                    // AlertDialog buttons exist only after show(), which is why the relabelling
                    // follows it.
                    if (info.updateRequired()) {
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(
                                R.string.new_app_version_update_now);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
                                R.string.new_app_version_update_now);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
                                R.string.new_app_version_update_later);
                    }
                    return true;
                }
            }
        }

        return false;
    }
}
