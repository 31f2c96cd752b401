package com.elrador.droid.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.BaseAdapter;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base adapter hooked up to the IZumoService that keeps a cached copy of the local servers.
 */
public abstract class ServerBackedAdapter extends BaseAdapter implements ZumoServiceHandler {

    private Activity activity;
    private WeakReference<Fragment> fragment;

    /**
     * The map starts empty, so getServers never returns null before the first refresh. It is only
     * ever replaced whole, never changed in place.
     */
    private Map<String, LocalServerStatus> servers = Collections.emptyMap();


    public ServerBackedAdapter(Activity activity) {
        this(activity, true);
    }
    public ServerBackedAdapter(Fragment fragment) {
        // The activity is taken from the fragment at construction time. The fragment itself is
        // held weakly.
        this(fragment.getActivity(), true);
        this.fragment = new WeakReference<Fragment>(fragment);
    }

    public ServerBackedAdapter(Activity activity, boolean refreshServers) {
        super();
        this.activity = activity;
        if (refreshServers) {
            // This runs during construction, before subclass fields are set, and it calls
            // notifyDataSetChanged.
            refreshServers();
        }
    }
    public ServerBackedAdapter(Fragment fragment, boolean refreshServers) {
        this(fragment.getActivity(), refreshServers);
        this.fragment = new WeakReference<Fragment>(fragment);
    }

    public void refreshServers() {
        refreshServers(true);
    }

    /**
     * Refreshes the list of servers, and calls the notifyDataSetChanged() method on the
     * adapter if requested.
     */
    public void refreshServers(boolean notify) {
        // With no service bound, the cached map is kept unchanged. The new map is built fully
        // before being swapped in. Duplicate server ids keep the last entry, and on any error the
        // old map stays.
        if (getZumoService() != null) {
            try {
                List<LocalServerStatus> serverList = getZumoService().getLocalServerInfo();
                HashMap<String, LocalServerStatus> serverMap
                        = new HashMap<String, LocalServerStatus>();
                for (LocalServerStatus server : serverList) {
                    serverMap.put(server.getServerId(), server);
                }
                setServers(serverMap);

                if (notify) {
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(),
                        "Error refreshing cached copy of local server infos.", e);
            }
        }
    }

    /**
     * Getter for activity
     * @return activity
     */
    protected Activity getActivity() {
        return activity;
    }

    @Override
    public IZumoService getZumoService() {
        return ZumoServiceConnection.getInstance().getZumoService();
    }

    /**
     * Convenience getter for a weak reference to this adapter's parent fragment.
     * @return fragment
     */
    public Fragment getFragment() {
        return fragment.get();
    }

    /**
     * @synchronized - force the servers variable to be written to memory
     */
    private synchronized void setServers(Map<String, LocalServerStatus> servers) {
        this.servers = servers;
    }

    /**
     * @synchronized - force the servers variable to be read from memory
     */
    public synchronized Map<String, LocalServerStatus> getServers() {
        return servers;
    }

    /**
     * Listens for server status changed broadcasts. Used for reflecting available/unavailable
     * state in server models.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().getSimpleName(),
                  "LocalServerStatus BroadcastReceiver received intent: " + intent);
            // Every broadcast re-queries the service and notifies the adapter.
            refreshServers();
        }
    };

    public void startListeningToServerStatus() {
        IntentFilter filter = new IntentFilter(ZumoDroid.getInstance()
                .getOnlineStatusChangedNotification());
        if (activity != null) {
            // Registration is tied to the stored activity and must be undone through
            // stopListeningToServerStatus on the same activity.
            activity.registerReceiver(statusReceiver, filter);
        }
    }

    public void stopListeningToServerStatus() {
        if (activity != null) {
            try {
                // The IllegalArgumentException for an unregistered receiver is swallowed, so stop
                // may be called without a prior start.
                activity.unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException e) {
                // If no receiver was registered, just consume the exception.
            }
        }
    }

}
