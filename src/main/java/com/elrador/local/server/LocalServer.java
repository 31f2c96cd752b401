package com.elrador.local.server;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.ConnectionType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a server.
 */
public class LocalServer extends DBRow {
    private static final String TAG = LocalServer.class.getSimpleName();

    /**
     * A cache of servers keyed by server id. Null means it is not loaded yet, and the next
     * getSharedLocalServers() reloads it from the database.
     */
    private static Map<String, LocalServer> sharedLocalServers = null;

    private boolean hasResetContent;
    private boolean brandNew;
    private LocalServerInfo serverInfo;

    /**
     * Gives us the shared LocalServer associated with the serverId passed in,
     * creating it if it does not exist yet.
     * 
     * @param serverId
     *            the ServerId to look for
     * @return the LocalServer object found by this serverId.
     */
    public static LocalServer getByServerId(String serverId)
    {
        return getByServerId(serverId, true);
    }

    /**
     * A null or empty id returns null. A server created here is only added to the shared map with
     * visible set. It is not saved to the database here.
     */
    public static LocalServer getByServerId(String serverId, boolean createIfNecessary)
    {
        LocalServer retServer = null;
        boolean postSetupNotification = false;
        if ((serverId != null) && (!serverId.equals("")))
        {
            Map<String, LocalServer> servers = getSharedLocalServers();
            if (servers != null)
            {
                // Lookup and insert are atomic per map, so concurrent callers for the same id end
                // up sharing one instance.
                synchronized (servers)
                {
                    retServer = servers.get(serverId);
                    if ((retServer == null) && (createIfNecessary))
                    {
                        retServer = new LocalServer();
                        retServer.getServerInfo().setServerId(serverId);
                        retServer.getServerInfo().setVisible(true);
                        retServer.setBrandNew(true);

                        // This is the tricky part figuring out when the
                        // setupNotification has to be sent out.

                        // The boolean values of postSetupNotification indicate:
                        // False -> Do not Post Setup Notification after adding
                        // this server.
                        // True -> Post Setup Notification after adding this
                        // server
                        // We modify this below if this is either:
                        // 1.) the first server in the list OR
                        // 2.) the second server in the list AND the 1st server
                        // is a "Default" server
                        postSetupNotification = servers.isEmpty();
                        // The new id is checked before the list size, so this server never
                        // triggers the notification even when it is the first entry.
                        if ("FFFFFFFFFFFFFFFFFFFFFF".equals(retServer.getServerInfo().getServerId()))
                            postSetupNotification = false; // An immediate
                                                           // default server.
                                                           // Never notify.
                        else if (servers.size() == 1)
                        {
                            // With exactly one entry, the iterator's first key is the only server.
                            String firstServerId = servers.get(servers.keySet().iterator().next()).getServerInfo()
                                    .getServerId();
                            if ("FFFFFFFFFFFFFFFFFFFFFF".equals(firstServerId))
                                postSetupNotification = true;
                        }

                        servers.put(serverId, retServer);
                    }
                }

                // The broadcast is sent outside the map lock, after the new server is already in
                // the map.
                if (postSetupNotification)
                {
                    Intent myIntent = new Intent(ZumoDroid.getInstance().getSetupStatusCompleteNotification());
                    ZumoDroid.getInstance().sendBroadcast(myIntent);
                }
            }
        }
        return retServer;
    }

    /**
     * Clears the contents of the shared list. This should ONLY ever get called
     * when the list needs to be reloaded.
     */
    public synchronized static void clearSharedServerList()
    {
        sharedLocalServers = null;
    }

    /**
     * Gives us a collection of LocalServers store in the database.
     * 
     * @return a list of LocalServers
     */
    public static Collection<LocalServer> getLocalServers()
    {
        Map<String, LocalServer> localServers = getSharedLocalServers();
        if (localServers == null)
            return Collections.<LocalServer> emptyList();
        // Returns a copy taken under the map lock, so callers can iterate it while getByServerId
        // adds servers.
        synchronized (localServers)
        {
            return new ArrayList<LocalServer>(localServers.values());
        }
    }

    public static List<String> getOnlineServerIds()
    {
        List<String> servers = new ArrayList<String>();
        Map<String, LocalServer> localServers = getSharedLocalServers();
        if (localServers == null)
            return servers;
        synchronized (localServers)
        {
            for (LocalServer s : localServers.values())
            {
                if (s.getServerInfo().isOnline())
                    servers.add(s.getServerInfo().getServerId());
            }
        }
        return servers;
    }

    public static boolean isServerOnline(String serverId)
    {
        // Passes false so that checking status never creates a server.
        LocalServer server = getByServerId(serverId, false);
        return (server != null && server.getServerInfo() != null && server.getServerInfo().isOnline());
    }

    /**
     * Loads up all of the locally store servers in the database if necessary
     * and returns the Map of all the Servers keyed by ServerId.
     * 
     * @return a Map of all the locally stored servers
     */
    private static synchronized Map<String, LocalServer> getSharedLocalServers()
    {
        Map<String, LocalServer> retServers = null;

        // When signed out, each call builds a fresh empty map. A server created through
        // getByServerId in that state is not kept between calls.
        if (!AuthenticationManager.getInstance().isAuthenticated())
        {
            // Do not attempt to pull a list if you are signed off.
            retServers = new HashMap<String, LocalServer>();
        }
        else
        {
            if (sharedLocalServers == null)
            {
                // Reload the sharedServer information from the DB.
                Map<String, LocalServer> servers = new HashMap<String, LocalServer>();
                List<LocalServer> localServers = null;
                if (Database.getInstance() != null)
                    localServers = Database.getInstance().getList(LocalServer.class, SQL.LOCAL_SERVER_GET_ALL);

                // If the database is missing or the query fails, the cache stays null and this
                // returns null. The next call tries the load again.
                if (localServers != null)
                {
                    for (LocalServer server : localServers)
                    {
                        servers.put(server.getServerInfo().getServerId(), server);
                    }
                    sharedLocalServers = servers;
                }
                else
                {
                    Log.e(TAG, "Failed to get local servers from db?");
                }
            }
            retServers = sharedLocalServers;
        }
        return retServers;
    }

    /**
     * Creates a local server.
     */
    public LocalServer() {
        super();
        hasResetContent = false;
        brandNew = false;
        serverInfo = new LocalServerInfo();
    }

    /**
     * Looks at this instance to see if the server is brand new that was created
     * with the getByServerId method.
     * 
     * @return true if this instance is brand new
     */
    public boolean isBrandNew()
    {
        return brandNew;
    }

    /**
     * Sets whether this instance is brand new.
     * 
     * @param value
     *            if this instance is brandNew
     */
    private void setBrandNew(boolean value)
    {
        brandNew = value;
    }

    /**
     * Retrieves the entire LocalServerInfo structure associated with this
     * server.
     * 
     * @return the serverInfo object.
     */
    public LocalServerInfo getServerInfo()
    {
        return serverInfo;
    }

    /**
     * Updates the values internally to this classes LocalServerInfo object.
     * 
     * @param otherInfo
     *            the new LocalServerInfo
     */
    public void updateServerInfo(LocalServerInfo otherInfo)
    {
        // The server id and the visible flag are not copied. A change in the deleted flag clears
        // hasResetContent, so the content reset runs again.
        setBrandNew(false);
        serverInfo.setApiVersion(otherInfo.getApiVersion());
        serverInfo.setAppVersion(otherInfo.getAppVersion());
        serverInfo.setServerName(otherInfo.getServerName());
        serverInfo.setLanHosts(otherInfo.getLanHosts());
        serverInfo.setOsVersion(otherInfo.getOsVersion());
        serverInfo.setPlatform(otherInfo.getPlatform());
        serverInfo.setRelayHosts(otherInfo.getRelayHosts());
        serverInfo.setWanHosts(otherInfo.getWanHosts());

        boolean oldValue = serverInfo.isDeleted();
        serverInfo.setDeleted(otherInfo.isDeleted());
        if (oldValue != serverInfo.isDeleted())
            setHasResetContent(false);
    }

    @Override
    protected int initFromCursor(Cursor cursor) {
        // The read order must match the query: id, server_id, drive_name, platform, lan, wan,
        // relay, visible, api_version, deleted, app_version.
        int ix = 0;
        this.serverInfo = new LocalServerInfo();

        setId(cursor.getLong(ix++));
        serverInfo.setServerId(cursor.getString(ix++));
        serverInfo.setServerName(cursor.getString(ix++));
        serverInfo.setPlatform(cursor.getString(ix++));

        List<ConnectionInfo> tempCiList;
        List<Map<String, Object>> tempMapList;

        // Each host list is stored as a serialized list of maps, as written by getValues().
        tempMapList = (List<Map<String, Object>>) Serializer.deserialize(cursor.getString(ix++));
        tempCiList = convertListCIMapToObj(tempMapList);
        List<ConnectionInfo> lanHosts = tempCiList;

        tempMapList = (List<Map<String, Object>>) Serializer.deserialize(cursor.getString(ix++));
        tempCiList = convertListCIMapToObj(tempMapList);
        List<ConnectionInfo> wanHosts = tempCiList;

        tempMapList = (List<Map<String, Object>>) Serializer.deserialize(cursor.getString(ix++));
        tempCiList = convertListCIMapToObj(tempMapList);
        List<ConnectionInfo> relayHosts = tempCiList;

        serverInfo.setLanHosts(lanHosts);
        serverInfo.setWanHosts(wanHosts);
        serverInfo.setRelayHosts(relayHosts);

        serverInfo.setVisible(TypeUtils.getBooleanValue(cursor.getInt(ix++)));
        serverInfo.setApiVersion(cursor.getString(ix++));
        serverInfo.setDeleted(TypeUtils.getBooleanValue(cursor.getInt(ix++)));
        serverInfo.setAppVersion(cursor.getString(ix++));

        return ix;
    }

    @Override
    public String getTableName() {
        return "local_servers";
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put("server_id", serverInfo.getServerId());
        values.put("drive_name", serverInfo.getServerName());
        values.put("platform", serverInfo.getPlatform());

        List<Map<String, Object>> lanInfo = convertListCIObjToMap(serverInfo.getLanHosts());
        List<Map<String, Object>> wanInfo = convertListCIObjToMap(serverInfo.getWanHosts());
        List<Map<String, Object>> relayInfo = convertListCIObjToMap(serverInfo.getRelayHosts());
        values.put("lan_info", Serializer.serialize(lanInfo));
        values.put("wan_info", Serializer.serialize(wanInfo));
        values.put("relay_info", Serializer.serialize(relayInfo));

        // Booleans are written through ContentValues and read back as ints through TypeUtils.
        values.put("visible", serverInfo.isVisible());
        values.put("api_version", serverInfo.getApiVersion());
        values.put("deleted", serverInfo.isDeleted());
        values.put("app_version", serverInfo.getAppVersion());

        return values;
    }

    private List<Map<String, Object>> convertListCIObjToMap(List<ConnectionInfo> cInfos)
    {
        List<Map<String, Object>> retList;

        // A null list is stored as an empty immutable list, so a null list never reaches the
        // serializer.
        if (cInfos == null)
        {
            retList = Collections.<Map<String, Object>> emptyList();
        }
        else
        {
            retList = new ArrayList<Map<String, Object>>(cInfos.size());
            for (ConnectionInfo cInfo : cInfos)
            {
                retList.add(convertCIObjToMap(cInfo));
            }
        }
        return retList;
    }

    private Map<String, Object> convertCIObjToMap(ConnectionInfo cInfo)
    {
        Map<String, Object> retMap;
        // A null entry stays null in the list instead of being skipped.
        if (cInfo == null)
        {
            retMap = null;
        }
        else
        {
            retMap = new HashMap<String, Object>();
            retMap.put("host", cInfo.getHost());
            retMap.put("port", cInfo.getPort());
            retMap.put("ssl_port", cInfo.getSSLPort());
            // The type is stored by enum name and read back with valueOf(). Renaming a
            // ConnectionType constant makes existing rows throw IllegalArgumentException on load.
            retMap.put("type", cInfo.getType().toString());
        }
        return retMap;
    }

    private List<ConnectionInfo> convertListCIMapToObj(List<Map<String, Object>> cInfoMaps)
    {
        List<ConnectionInfo> retList;
        if (cInfoMaps == null)
        {
            retList = Collections.<ConnectionInfo> emptyList();
        }
        else
        {
            retList = new ArrayList<ConnectionInfo>(cInfoMaps.size());
            for (Map<String, Object> cInfoMap : cInfoMaps)
            {
                retList.add(convertCIMapToObj(cInfoMap));
            }
        }
        return retList;
    }

    private ConnectionInfo convertCIMapToObj(Map<String, Object> cInfoMap)
    {
        ConnectionInfo retCi;
        if (cInfoMap == null)
        {
            retCi = null;
        }
        else
        {
            retCi = new ConnectionInfo();
            retCi.setHost((String) cInfoMap.get("host"));
            // Ports must deserialize as Long. Any other number type throws ClassCastException, and
            // a missing key throws NullPointerException.
            retCi.setPort(((Long) cInfoMap.get("port")).intValue());
            retCi.setSSLPort(((Long) cInfoMap.get("ssl_port")).intValue());
            retCi.setType(ConnectionType.valueOf((String) cInfoMap.get("type")));
        }
        return retCi;
    }

    /**
     * Tells whether the reset of the metadata for this server has been
     * completed.
     * 
     * @return true if the initial reset content has been done
     */
    public boolean hasResetContent()
    {
        return hasResetContent;
    }

    /**
     * Sets the internal flag to indicate the completion of the reset of all of
     * the content.
     * 
     * @param hasReset
     *            the new value about to be set for this flag
     */
    public void setHasResetContent(boolean hasReset)
    {
        hasResetContent = hasReset;
    }

    public void sendOnlineBroadcast(boolean isOnline)
    {
        Intent myIntent = new Intent(ZumoDroid.getInstance().getOnlineStatusChangedNotification());
        myIntent.putExtra("com.elrador.local.server.serverId", getServerInfo().getServerId());
        myIntent.putExtra("com.elrador.local.server.driveName", getServerInfo().getServerName());
        myIntent.putExtra("com.elrador.local.server.serverStatus", isOnline);
        ZumoDroid.getInstance().sendBroadcast(myIntent);
    }

    @Override
    public int hashCode()
    {
        // Equality depends only on serverInfo. Row id, brandNew and hasResetContent are ignored.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serverInfo == null) ? 0 : serverInfo.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LocalServer other = (LocalServer) obj;
        if (serverInfo == null)
        {
            if (other.serverInfo != null)
                return false;
        }
        else if (!serverInfo.equals(other.serverInfo))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", ServerID=" + getServerInfo().getServerId() + ", Name="
                + getServerInfo().getServerName() + ", Version=" + getServerInfo().getAppVersion() + ", Platform="
                + getServerInfo().getPlatform();
    }

}
