/*
 * Fetches the server list from the service, sorts it, and then filters it for display or checks
 * one server's availability. getServers feeds the other two methods, each of which makes its own
 * fresh service call, and it returns an empty list instead of throwing when that call fails.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.constants.LocalContent;
import com.elrador.droid.services.IZumoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerUtils {
    /**
     * Remote servers come first, ordered by name ignoring case through upper-casing; a local
     * server sorts after any remote one, so remote "beta", remote "Alpha" and a local server end
     * up as Alpha, beta, local.
     */
    private static final Comparator<LocalServerStatus> LOCAL_SERVER_COMPARATOR = new Comparator<LocalServerStatus>() {
        @Override
        public int compare(final LocalServerStatus server0, final LocalServerStatus server1) {
            if (server0.equals(server1)) {
                return 0;
            } else if (server0.isLocal()) {
                return 1;
            } else if (server1.isLocal()) {
                return -1;
            } else {
                return server0.getName().toUpperCase().compareTo(server1.getName().toUpperCase());
            }
        }
    };

    public static final List<LocalServerStatus> getServers(final IZumoService service) {
        List<LocalServerStatus> servers = Collections.emptyList();
        // Any failure, including a null result from the service, leaves the empty list, which
        // callers cannot modify.
        try {
            final List<LocalServerStatus> localServerInfo = service.getLocalServerInfo();
            servers = new ArrayList<LocalServerStatus>(localServerInfo);
            Collections.sort(servers, LOCAL_SERVER_COMPARATOR);
        } catch (final Exception e) {
            Log.e(ServerUtils.class.getSimpleName(), "Error getting server info.", e);
        }
        return servers;
    }

    public static final List<LocalServerStatus> getVisibleServers(final Context context, final IZumoService service, final boolean includeLocal) {
        final List<LocalServerStatus> servers = getServers(service);
        final List<LocalServerStatus> visibleServers = new ArrayList<LocalServerStatus>(servers.size());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (final LocalServerStatus server : servers) {
            // Each server is visible unless a preference keyed by its id, such as server_id.abc,
            // is set to false.
            final boolean visible = prefs.getBoolean("server_id." + server.getServerId(), true);
            if (visible && (includeLocal || !server.isLocal())) {
                visibleServers.add(server);
            }
        }
        return visibleServers;
    }

    public static final boolean getServerAvailability(final Context context, final IZumoService service, final String serverId) {
        final List<LocalServerStatus> servers = getServers(service);
        boolean serverVisible = false;
        for (final LocalServerStatus server : servers) {
            // serverId must be non-null, since equals is called on it; the server counts as
            // available if it is local, the service reports sync work for it, it is reachable, or
            // it is in first discovery.
            if (serverId.equals(server.getServerId())) {
                try {
                    if (LocalContent.isLocal(serverId) || service.isServerSyncDoingWork(serverId) || server.isReachable() || server.getFirstDiscovery()) {
                        serverVisible = true;
                    }
                } catch (final Exception e) {
                    // Errors are ignored; this server is then not counted as available.
                }
            }
        }
        return serverVisible;
    }

    private ServerUtils() {
        // Utility class
    }
}
