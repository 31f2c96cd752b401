/*
 * Turns a ViewFilter into a SQL-style condition over server ids and cache or download flags. The
 * constructor gathers excluded servers from hidden local servers and the filter's own exclude
 * list, then sets the server list and the two flags according to the filter mode;
 * getRemoteFilterCondition later joins whatever was set into one parenthesised OR expression.
 */
package com.elrador.droid.utils;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.local.server.LocalServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ViewFilterHelper {
    private boolean mDownloaded = false;
    private boolean mFileCached = false;
    /**
     * null means no server restriction; the empty default is kept by filter mode 2 and by any
     * unrecognised mode.
     */
    private List<String> mServers = Collections.emptyList();

    public ViewFilterHelper(final ViewFilter viewFilter) {
        // Look at hidden servers set by the user
        final Set<String> excludedServers = new HashSet<String>();
        for (LocalServer server : LocalServer.getLocalServers()) {
            if (!server.getServerInfo().isVisible()) {
                excludedServers.add(server.getServerInfo().getServerId());
            }
        }

        // The view filter may also take a list of servers to be excluded.
        if (viewFilter.hasExcludeServers()) {
            for (final String serverId : viewFilter.getExcludeServers()) {
                excludedServers.add(serverId);
            }
        }

        final int filterBy = viewFilter.getFilterBy();
        // Mode 0 restricts to local servers minus the excluded ones, else to the filter's include
        // list, else not at all; exclusions win over includes when both are present.
        if (filterBy == 0) {
            if (!excludedServers.isEmpty()) {
                final Collection<LocalServer> localServers = LocalServer.getLocalServers();
                mServers = new ArrayList<String>();
                for (final LocalServer server : localServers) {
                    if (!excludedServers.contains(server.getServerInfo().getServerId())) {
                        mServers.add(server.getServerInfo().getServerId());
                    }
                }
            } else if (viewFilter.hasIncludeServers()) {
                mServers = viewFilter.getIncludeServers();
            } else {
                // No filter.
                mServers = null;
            }
        } else if (filterBy == 1) {
            // Mode 1 also matches cached or downloaded files, and its server list starts from the
            // online server ids, narrowed by exclusions or else by the include list.
            mFileCached = true;
            mDownloaded = true;

            if (!excludedServers.isEmpty()) {
                mServers = LocalServer.getOnlineServerIds();
                mServers.removeAll(excludedServers);
            } else if (viewFilter.hasIncludeServers()) {
                mServers = LocalServer.getOnlineServerIds();
                mServers.retainAll(viewFilter.getIncludeServers());
            } else {
                // All online servers.
                mServers = LocalServer.getOnlineServerIds();
            }
        } else if (filterBy == 2) {
            mDownloaded = true;
        } else if (filterBy == 3) {
            mDownloaded = true;
            mServers = new ArrayList<String>();
            // Mode 3 pairs the downloaded flag with a single fixed server id instead of a list
            // built from real servers.
            mServers.add("FFFFFFFFFFFFFFFFFFFFFF");
        }
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public boolean isFileCached() {
        return mFileCached;
    }

    public String getRemoteFilterCondition() {
        return getRemoteFilterCondition(false);
    }

    public String getRemoteFilterCondition(final boolean ignoreCache) {
        final List<String> filters = new ArrayList<String>();

        if (mServers == null) {
            // Noop
        } else {
            // add surrounding double quotes to server ids
            final List<String> serversWithQuotes = new ArrayList<String>(mServers.size());
            for (final String server : mServers) {
                // Embedded double quotes are doubled, so the id b"c becomes "b""c" in the list.
                serversWithQuotes.add(String.format("\"%s\"", String.valueOf(server).replace("\"", "\"\"")));
            }

            filters.add("server_id IN (" + StringUtils.join(serversWithQuotes, ",") + ")");
        }

        if (!ignoreCache && isFileCached()) {
            filters.add("file_cached = 1");
        }

        if (!ignoreCache && isDownloaded()) {
            filters.add("user_downloaded = 1");
        }

        // Conditions are ORed: mode 1 with online servers a and b gives (server_id IN ("a","b") OR
        // file_cached = 1 OR user_downloaded = 1); with ignoreCache only the server clause stays,
        // and a null server list with no flags gives an empty string.
        return filters.isEmpty() ? "" : String.format("(%s)", StringUtils.join(filters, " OR "));
    }

}
