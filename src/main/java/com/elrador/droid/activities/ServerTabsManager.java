/*
 * Keeps one tab per visible server, and every tab shows the same fragment class with that server's
 * id in its arguments. While active, it listens for the server-list broadcast and for preference
 * changes whose key starts with "server_id.". Each of these calls refreshServers, which asks the
 * service for visible servers and rebuilds the tabs on the UI thread. setActive(true) registers
 * both listeners before the base class binds the pager, and setActive(false) removes them.
 */
package com.elrador.droid.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.CategoryInfo;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.ServerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerTabsManager extends TabsManager {

    /**
     * Starts as an empty list, so getTabId returns null for any position before the first refresh.
     */
    private List<LocalServerStatus> mServers = Collections.emptyList();
    private Class<?> mFragmentClass;

    public ServerTabsManager(CategoryInfo.Category category, String label, Activity activity,
            ViewPager viewPager, SwipeyTabsView tabsView, Class<?> fragmentClass) {
        super(category, label, activity, viewPager, tabsView);
        mFragmentClass = fragmentClass;
    }

    /**
     * Does nothing until the service is connected. The server list is fetched on the calling
     * thread, and only the tab rebuild goes to the UI thread. On the UI thread, runOnUiThread runs
     * setServers at once; during setActive(true), mActive is then still false, so setTabs does not
     * bind the pager, and super.setActive does that binding afterwards.
     */
    public void refreshServers() {
        IZumoService service = ZumoServiceConnection.getInstance().getZumoService();
        if (service != null) {
            final List<LocalServerStatus> visibleServers =
                ServerUtils.getVisibleServers(mActivity, service, true);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setServers(visibleServers);
                }
            });
        }
    }

    @Override
    public void setActive(boolean active) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (active) {
            refreshServers();
            startListeningToServerStatus();
            prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
        }
        else {
            stopListeningToServerStatus();
            prefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        }
        super.setActive(active);
    }

    /**
     * Returns the same class for every server; the serverId parameter lets a subclass pick a
     * fragment per server.
     */
    protected Class<?> getFragmentClass(String serverId) {
        return mFragmentClass;
    }

    private void setServers(List<LocalServerStatus> servers) {
        // Records the id of the currently selected tab before the list is replaced, so
        // selectSavedTab can find the same server at its new index. For example, if tab 2 is
        // server "b" and after the refresh "b" is first, the selection moves to 0. A restored id
        // that is still pending takes precedence, and an out-of-range selection gives null.
        if (mSavedTab == null) {
            mSavedTab = getTabId(mSelectedTab);
        }

        mServers = servers;

        List<TabInfo> tabs = new ArrayList<TabInfo>(mServers.size());
        for (LocalServerStatus server : mServers) {
            String serverId = server.getServerId();

            Bundle args = new Bundle();
            // Each tab's fragment receives its server id under this argument key.
            args.putString("com.elrador.file.RemoteFile.serverId", serverId);

            tabs.add(new TabInfo(server.getName(), getFragmentClass(serverId), args, serverId));
        }
        setTabs(tabs);
    }

    @Override
    protected String getTabId(int position) {
        // Tab ids are server ids, not labels as in the base class, so a saved selection follows
        // the server even if its name changes. An index past the list gives null.
        return position < mServers.size() ? mServers.get(position).getServerId() : null;
    }

    public void startListeningToServerStatus() {
        IntentFilter statusFilter =
            new IntentFilter(ZumoDroid.getInstance().getServerListChangedNotification());
        mActivity.registerReceiver(mStatusReceiver, statusFilter);
    }

    public void stopListeningToServerStatus() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Swallowing it lets setActive(false) call this even when listening never
        // started, or stop twice.
        try {
            mActivity.unregisterReceiver(mStatusReceiver);
        }
        catch (IllegalArgumentException e) { }
    }

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the manager is inactive are ignored.
            if (mActive) {
                Log.i(this.getClass().getSimpleName(),
                        "LocalServerStatus BroadcastReceiver received intent: " + intent);
                refreshServers();
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only changes to server preference keys trigger a refresh, and only while the
                // manager is active.
                if (mActive && key.startsWith("server_id.")) {
                    refreshServers();
                }
            }
        };
}
