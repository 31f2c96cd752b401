/*
 * Lists each media server as a switch preference, split into a local and a remote category,
 * showing per-server music, photo and video counts and online status. One FetchMediaCount is
 * created on the first fetch and reused. Its callback rebuilds the whole list for ALL_COUNTS,
 * updates only the summaries for a single media count, or updates only the status for SERVER_INFO.
 * Broadcasts received between onResume and onPause choose which of these refreshes runs, and
 * onStart always requests ALL_COUNTS. Toggling a server's switch sends its visibility to the
 * service through the hosting ZumoActivity.
 */
package com.elrador.droid.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.widget.CompoundButton;

import com.elrador.constants.LocalContent;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.ZumoDroidStandalone;
import com.elrador.droid.utils.FetchMediaCount;
import com.elrador.droid.utils.FetchMediaCount.FetchCountType;
import com.elrador.droid.views.SettingPreference;

import java.util.ArrayList;

public class ZumoDeviceSettingsFragment extends PreferenceFragment {

    private String TAG = "MotoCastDevSettings";
    private ArrayList<Preference> settingPreferenceList;
    /**
     * Pending fetch kind; fetchCountsAndUpdateUI resets it to INVALID after each request.
     */
    private FetchCountType fetchType = FetchCountType.ALL_COUNTS;
    private FetchMediaCount fetchCount = null;
    /**
     * Each sync action asks only for its own media count, and the server-list and online-status
     * checks run only when the application is a ZumoDroidStandalone.
     */
    private BroadcastReceiver mOnSyncComplete = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BroadcastReceiver received intent: " + intent);
            if (intent == null || intent.getAction() == null)
                return;

            Context appContext = ZumoDroid.getInstance();
            String action = intent.getAction();
            if ("com.elrador.droid.action.ACTION_SYNC_MUSIC".equals(action)) {
                fetchType = FetchCountType.MUSIC_COUNT;
            } else if ("com.elrador.droid.action.ACTION_SYNC_PHOTOS".equals(action)) {
                fetchType = FetchCountType.PHOTO_COUNT;
            } else if ("com.elrador.droid.action.ACTION_SYNC_VIDEOS".equals(action)) {
                fetchType = FetchCountType.VIDEO_COUNT;
            } else if ("com.motorola.motocast.status.SYNC_STATUS_CHANGED".equals(action) ||
                    (appContext instanceof ZumoDroidStandalone &&
                    (((ZumoDroidStandalone) appContext).getServerListChangedNotification()
                            .equals(action) ||
                        ((ZumoDroidStandalone) appContext).getOnlineStatusChangedNotification()
                            .equals(action)))) {
                fetchType = FetchCountType.SERVER_INFO;

            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                fetchType = FetchCountType.SERVER_INFO;
            }

            // INVALID means no action matched since the last fetch.
            if (fetchType != FetchCountType.INVALID) {
                fetchCountsAndUpdateUI();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_motocast_device_settings);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start requests ALL_COUNTS, which rebuilds the whole server list.
        fetchType = FetchCountType.ALL_COUNTS;
        fetchCountsAndUpdateUI();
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
        // Registered on the host activity, which is where it is unregistered in onPause.
        getActivity().registerReceiver(mOnSyncComplete, new IntentFilter(f));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mOnSyncComplete);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // The empty catch also covers fetchCount still being null.
            fetchCount.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Creates a preference for each server, split into local and remote categories
     */
    private void addDevicePreference() {
        // Does nothing until the fetch has results; then both categories are emptied and refilled,
        // so repeated calls never duplicate entries.
        if (fetchCount != null && fetchCount.isReady()) {
            int count = fetchCount.getCount();

            // get the resource set's preference list
            PreferenceGroup deviceCategory =
                    (PreferenceGroup) findPreference(getString(R.string.key_bluetooth_enabled_devices));
            // remove any item it already contains
            deviceCategory.removeAll();

            // get the resource set's preference list
            PreferenceGroup device_remote_category =
                    (PreferenceGroup) findPreference(getString(R.string.key_remote_devices_connected_devices));

            device_remote_category.removeAll();

            // Filled in fetch order, so index i matches server i in fetchCount; both refresh
            // methods rely on this.
            settingPreferenceList = new ArrayList<Preference>();

            for (int i = 0; i < count; ++i) {

                // Instantiate a new preference that contains the given
                // arguments
                SettingPreference devicePref = new SettingPreference(
                        getActivity(),
                        fetchCount.getMusicCount(i).longValue(),
                        fetchCount.getPhotoCount(i).longValue(),
                        fetchCount.getVideoCount(i).longValue(),
                        fetchCount.getServerName(i),
                        fetchCount.getServerStatus(i),
                        fetchCount.getServerId(i)) {

                    // The key is set below to server_id. plus the id, so the id is recovered by
                    // stripping that prefix; the service is reached by casting the host activity
                    // to ZumoActivity.
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        super.onCheckedChanged(buttonView, isChecked);
                        String preference = getKey();
                        if (preference.startsWith("server_id.")) {
                            String serverId = preference.substring("server_id.".length());
                            try {
                                ((ZumoActivity) getActivity()).getZumoService().setServerVisiblity(
                                        serverId, isChecked);
                            } catch (RemoteException e) {
                                Log.e(TAG, "Unable to set server visiblity for " +
                                        serverId + " to " + isChecked, e);
                            }
                        }
                    }
                };
                devicePref.setLayoutResource(R.layout.motocast_setting_preference);
                // Each server's switch defaults to on.
                devicePref.setDefaultValue(true);
                String serverId = fetchCount.getServerId(i);
                // set the unique key for each server
                devicePref.setKey("server_id." + serverId);
                // A null id, or any id that LocalContent.isLocal rejects, goes to the remote
                // category.
                if (serverId != null && LocalContent.isLocal(serverId))
                    deviceCategory.addPreference(devicePref);
                else
                    device_remote_category.addPreference(devicePref);
                settingPreferenceList.add(devicePref);
            }
        }
    }

    /**
     * Asynch fetch media counts
     */
    private void fetchCountsAndUpdateUI() {
        // Created on the first call with the current fetchType; later calls reuse it through
        // startFetching.
        if (fetchCount == null)
            fetchCount = new FetchMediaCount(
                    getActivity(), fetchType, ((ZumoActivity) getActivity()).getZumoService(),
                    false, new FetchMediaCount.FetchCountCallback() {

                @Override
                public void onResponse(FetchCountType fetchType) {

                    // The callback's fetchType parameter shadows the field, so the branch follows
                    // the kind that was fetched, not the pending field value, which is already
                    // INVALID.
                    if (fetchType == FetchCountType.ALL_COUNTS) {
                        addDevicePreference();
                    } else if (fetchType == FetchCountType.MUSIC_COUNT ||
                               fetchType == FetchCountType.PHOTO_COUNT ||
                               fetchType == FetchCountType.VIDEO_COUNT) {
                        refreshAllViewsSummary();
                    } else if (fetchType == FetchCountType.SERVER_INFO) {
                        refreshAllViewServerStatus();
                    }
                }
            });
        else
            fetchCount.startFetching(fetchType, ((ZumoActivity) getActivity()).getZumoService());

        fetchType = FetchCountType.INVALID;
    }

    /**
     * Refresh view(s) possibly changed due to server status change.
     */
    private void refreshAllViewServerStatus() {
        // Updates status in place only while the list still has one entry per server. For example,
        // 3 entries against 4 fetched servers leaves count at 0 and triggers a full rebuild. Any
        // exception is swallowed.
        try {
            if (fetchCount != null && fetchCount.isReady()) {
                int count = 0;
                if (settingPreferenceList != null &&
                        settingPreferenceList.size() == fetchCount.getCount()) {
                    for (int i = 0; i < fetchCount.getCount(); i++) {
                        SettingPreference pref = (SettingPreference) settingPreferenceList.get(i);
                        if (pref != null) {
                            pref.updateServerStatus(fetchCount.getServerStatus(i));
                            count++;
                        }
                    }
                }
                if (count == 0) {
                    addDevicePreference();
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    // Update all summaries for counts
    private void refreshAllViewsSummary() {
        // Uses the same size check as refreshAllViewServerStatus but pushes the three counts into
        // each summary; a size mismatch or a missing list triggers addDevicePreference.
        try {
            if (fetchCount != null && fetchCount.isReady()) {
                int count = 0;
                if (settingPreferenceList != null
                        && settingPreferenceList.size() == fetchCount.getCount()) {
                    for (int i = 0; i < fetchCount.getCount(); i++) {
                        SettingPreference pref = (SettingPreference) settingPreferenceList.get(i);
                        if (pref != null) {
                            pref.updateViewSummary(
                                    fetchCount.getMusicCount(i),
                                    fetchCount.getPhotoCount(i),
                                    fetchCount.getVideoCount(i));
                            count++;
                        }
                    }
                }
                if (count == 0) {
                    addDevicePreference();
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
}
