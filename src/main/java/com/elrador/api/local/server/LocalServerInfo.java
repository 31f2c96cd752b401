package com.elrador.api.local.server;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.ConnectionType;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.remote.ServerAPI;
import com.elrador.utils.APIHelper;
import com.elrador.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Class to keep track of server info on the local network.
 * This class will keep track of:
 * <ol>
 * <li>Server info reported by the server</li>
 * <li>List of hosts to be connected to, and their different internal parameters
 * such as port and SSL port</li>
 * <li>The optimal connection to the server</li>
 * </ol>
 */
public class LocalServerInfo {
  private static final String TAG = LocalServerInfo.class.getSimpleName();
  
  /**
   * Is this the first time we've discovered this server
   */
  private boolean firstDiscovery = true;
  
  /**
   * Server ID for this particular server
   */
  private String serverId;
  
  /**
   * Name of this device, as would show up in FS and discovery
   */
  private String name;
  
  /**
   * Is this server mounted
   */
  private boolean mounted = false;
  
  /**
   * List of LAN connection parameters
   */
  private List<ConnectionInfo> lanHosts;
  
  /**
   * List of WAN connection parameters
   */
  private List<ConnectionInfo> wanHosts;
  
  /**
   * List of relay connection parameters
   */
  private List<ConnectionInfo> relayHosts;
  
  /**
   * A ConnectionInfo reference of the optimal connection
   */
  private ConnectionInfo optimalConnection;
  
  /**
   * Platform
   */
  private String platform;
  
  /**
   * OS Version
   */
  private String osVersion;
  
  /**
   * App version
   */
  private String appVersion;
  
  /**
   * API version
   */
  private String apiVersion;
  
  /**
   * Root folder file information
   */
  private ZumoFile rootInfo;
  
  /**
   * Number of failures
   */
  private int numFailures = 0;
  
  /**
   * Timestamp of the last failed request
   */
  private long lastFailure = 0;
  
  /**
   * Boolean to determine if this server is deleted
   */
  private boolean deleted;
  
  /**
   * Server marked as visibile
   */
  private boolean visible;
  
  /**
   * Last reported online status
   */
  private boolean isLastOnline;
  
  /**
   * Timestamp of the last update from the server
   */
  private long lastUpdated;
  
  public LocalServerInfo() {
  }
  
  /**
   * Host lists are replaced only when their key is present. Every other field is overwritten on
   * each call, taking defaults when keys are missing.
   */
  public void updateFromServer(Map<String,Object> localServerInfo) {
    if (localServerInfo.containsKey("lan_info")) {
      lanHosts = parseConnectionInfo((Map<String, Object>)localServerInfo.get("lan_info"), ConnectionType.LAN);
    }
    if (localServerInfo.containsKey("wan_info")) {
      wanHosts = parseConnectionInfo((Map<String, Object>)localServerInfo.get("wan_info"), ConnectionType.WAN);
    }
    if (localServerInfo.containsKey("relay_info")) {
      relayHosts = parseConnectionInfo((Map<String, Object>)localServerInfo.get("relay_info"), ConnectionType.RELAY);
    }
    
    setServerId(APIHelper.getValue(localServerInfo, "server_id", ""));
    // Must follow setServerId: the name defaults to the id just set. It is ignored while mounted.
    setServerName(APIHelper.getValue(localServerInfo, "drive_name", getServerId()));
    setPlatform(APIHelper.getValue(localServerInfo, "platform", null));
    setAppVersion(APIHelper.getValue(localServerInfo, "app_version", "0"));
    setOsVersion(APIHelper.getValue(localServerInfo, "os_version", "0"));
    setApiVersion(APIHelper.getValue(localServerInfo, "api_version", "1.2"));
    setDeleted(APIHelper.getBooleanValue(localServerInfo, "deleted", false));
    setVisible(APIHelper.getBooleanValue(localServerInfo, "visible", true));
    
    // The server's own report, kept apart from isOnline, which reflects local ping results.
    isLastOnline = APIHelper.getBooleanValue(localServerInfo, "is_online", false);
    lastUpdated = System.currentTimeMillis();
    
    Map<String, Object> fileInfo = (Map<String, Object>)localServerInfo.get("file_info");
    if (fileInfo != null) {
      rootInfo = new ZumoFile(fileInfo);
    }
  }
  
  /**
   * Method to refresh connection status. This method will ping the available host lists in the following order:
   * <ol>
   * <li>WAN hosts</li>
   * <li>LAN hosts</li>
   * <li>Relay servers</li>
   * </ol>
   */
  public synchronized void refreshConnectionStatus() {
    refreshConnectionStatus(false, null);
  }
  
  /**
   * Method to refresh connection status. This method will ping the available host lists in the following order:
   * <ol>
   * <li>WAN hosts</li>
   * <li>LAN hosts</li>
   * <li>Relay servers</li>
   * </ol>
   *
   * @param forceRelay boolean to force using the relay server
   */
  public synchronized void refreshConnectionStatus(boolean forceRelay, final NetworkInfo networkInfo) {
    // Don't refresh if this server isn't supported anymore
    if (isDeleted() || !isVisible()) {
      return;
    }
    
    // No need to refresh connection status if we've already selected LOCAL
    if ((optimalConnection != null) && (optimalConnection.getType() == ConnectionType.LOCAL)) {
      return;
    }
    
    // Order matters: WAN, then LAN, then relay. forceRelay skips straight to relay.
    ConnectionInfo workingConnection = null;
    
    if (!forceRelay) {
      // A WAN hit is retyped LAN if any LAN host also answers. This mutates the entry inside
      // wanHosts. Since type is part of equals, it changes how that entry matches later, and LAN
      // typing gives it 1000 ms timeouts.
      workingConnection = checkConnections(wanHosts, networkInfo);
      if (workingConnection != null) {
        workingConnection.setType(ConnectionType.WAN);
        
        /*
         * Make the connection here a bit smarter, if you are on WAN but really on the same network then go via LAN
         */
        final ConnectionInfo workingLanConnection = checkConnections(lanHosts, networkInfo);
        if (workingLanConnection != null) {
          workingConnection.setType(ConnectionType.LAN);
        }
      }
    }
    
    // LAN is tried on its own only when no WAN host answered.
    if (!forceRelay && (workingConnection == null)) {
      workingConnection = checkConnections(lanHosts, networkInfo);
    }
    
    if (workingConnection == null) {
      workingConnection = checkConnections(relayHosts, networkInfo);
    }
    
    // When nothing answers, the previous optimal connection is kept only if an equal entry still
    // exists. Lists are searched LAN, WAN, relay, and the reference is swapped for that list's
    // instance, whose connectable flag the failed checks have just cleared. Otherwise it becomes
    // null.
    if (workingConnection != null) {
      setOptimalConnection(workingConnection);
    }
    else if (optimalConnection != null) {
      int index = -1;
      
      if (lanHosts != null) {
        index = lanHosts.indexOf(optimalConnection);
      }
      
      if (index != -1) {
        optimalConnection = lanHosts.get(index);
      }
      else {
        index = -1;
        if (wanHosts != null) {
          index = wanHosts.indexOf(optimalConnection);
        }
        
        if (index != -1) {
          optimalConnection = wanHosts.get(index);
        }
        else {
          index = -1;
          if (relayHosts != null) {
            index = relayHosts.indexOf(optimalConnection);
          }
          
          if (index != -1) {
            optimalConnection = relayHosts.get(index);
          }
          else {
            optimalConnection = null;
          }
        }
      }
    }
  }
  
  /**
   * Validate the current connection status. In the case where there is already an optimal connection,
   * we will check to see if we can ping the connection
   *
   * @return true if we could connect to the last known optimal connection
   */
  public synchronized boolean validateConnectionStatus() {
    final ConnectionInfo current = getOptimalConnection();
    // Passes null networkInfo, so there is no mobile timeout and no private-network skip.
    return (current != null) ? checkConnection(current, null) : false;
  }
  
  public boolean isFirstDiscovery() {
    return firstDiscovery;
  }
  
  public void setFirstDiscovery(boolean firstDiscovery) {
    this.firstDiscovery = firstDiscovery;
  }
  
  public String getServerId() {
    return serverId;
  }
  
  public void setServerId(String val) {
    serverId = val;
  }
  
  public String getServerName() {
    return name;
  }
  
  public void setServerName(String val) {
    // The name is frozen while mounted; updates from the server are dropped.
    if (isMounted() == false) {
      name = val;
    }
  }
  
  public List<ConnectionInfo> getLanHosts() {
    return lanHosts;
  }
  
  public void setLanHosts(List<ConnectionInfo> lanHosts) {
    this.lanHosts = lanHosts;
  }
  
  public List<ConnectionInfo> getWanHosts() {
    return wanHosts;
  }
  
  public void setWanHosts(List<ConnectionInfo> wanHosts) {
    this.wanHosts = wanHosts;
  }
  
  public List<ConnectionInfo> getRelayHosts() {
    return relayHosts;
  }
  
  public void setRelayHosts(List<ConnectionInfo> relayHosts) {
    this.relayHosts = relayHosts;
  }
  
  public ConnectionInfo getOptimalConnection() {
    return optimalConnection;
  }
  
  public void setOptimalConnection(ConnectionInfo optimalConnection) {
    this.optimalConnection = optimalConnection;
  }
  
  public String getPlatform() {
    return platform;
  }
  
  public void setPlatform(String platform) {
    this.platform = platform;
  }
  
  public String getOsVersion() {
    return osVersion;
  }
  
  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }
  
  public String getAppVersion() {
    return appVersion;
  }
  
  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }
  
  public String getApiVersion() {
    return apiVersion;
  }
  
  public void setApiVersion(String newApiVersion) {
    this.apiVersion = newApiVersion;
  }
  
  public ZumoFile getRootInfo() {
    return rootInfo;
  }
  
  public boolean isMounted() {
    return mounted;
  }
  
  public boolean isOnline() {
    // Online requires not deleted, visible, and a successful last check of the optimal connection.
    // isLastOnline plays no part.
    return ((deleted == false) && (optimalConnection != null) &&
            (optimalConnection.isConnectable()) && visible);
  }
  
  public void setVisible(boolean visible) {
    this.visible = visible;
  }
  
  public boolean isVisible() {
    return visible;
  }
  
  public boolean isLastOnline() {
    return isLastOnline;
  }
  
  public boolean isDeleted() {
    return deleted;
  }
  
  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }
  
  @Override
  public String toString() {
    return "LocalServer <name: " + getServerName() +
    ", serverId: " + getServerId() +
    ", mounted: " + isMounted() +
    ", platform: " + getPlatform() +
    ", deleted: " + isDeleted() + ">" +
    "\n\tOptimal Host: " + getOptimalConnection();
  }
  
  public LocalServerStatus asParcelable() {
    // -1 when offline, otherwise the ConnectionType ordinal. Reordering that enum changes the
    // values passed on.
    final int connectionType = isOnline() ? getOptimalConnection().getType().ordinal() : -1;
    return new LocalServerStatus(getServerName(), getServerId(), connectionType,
                                 isFirstDiscovery(), isDeleted(), getApiVersion(), isVisible());
  }
  
  private List<ConnectionInfo> parseConnectionInfo(Map<String,Object> connectionInfo, ConnectionType type) {
    // Never returns null: empty when the info or "hosts" is missing. All hosts share one port and
    // SSL port, and missing ports become 0.
    List<ConnectionInfo> connections = Collections.synchronizedList(new ArrayList<ConnectionInfo>());
    
    // Check for null info
    if (connectionInfo == null) {
      return connections;
    }
    
    // Check for no hosts
    List<String> hosts = (List<String>) connectionInfo.get("hosts");
    if (hosts == null) {
      return connections;
    }
    
    final int port = APIHelper.getIntValue(connectionInfo, "port", 0);
    final int sslPort = APIHelper.getIntValue(connectionInfo, "ssl_port", 0);
    
    ConnectionInfo connectionInfoObj = null;
    
    for (String host : hosts) {
      connectionInfoObj = new ConnectionInfo();
      // A null entry in "hosts" throws NullPointerException here.
      connectionInfoObj.setHost(host.trim());
      connectionInfoObj.setPort(port);
      connectionInfoObj.setSSLPort(sslPort);
      connectionInfoObj.setType(type);
      
      connections.add(connectionInfoObj);
    }
    
    return connections;
  }
  
  /**
   * Check if we can still route to this ConnectionInfo primary port
   * @return	True if connection is possible
   */
  private boolean checkConnection(final ConnectionInfo connectionInfo, final NetworkInfo networkInfo) {
    boolean connectable;
    // Always false, so the first ping goes to the plain port via the resolved IP.
    final boolean sslDefinitelySupported = false;
    
    if (connectionInfo == null) {
      connectable = false;
    }
    else if (connectionInfo.getType() == ConnectionType.LOCAL) {
      // LOCAL counts as reachable without a ping, and its connectable flag is left untouched.
      connectable = true;
    }
    else {
      try {
        /*
         * Adjust connection timeout based on type. We really don't want to wait for a timeout when trying to
         * connect the local LAN. However, we will wait for longer on a mobile connection.
         */
        int timeout = 8000;
        // Timeouts in ms: LAN 1000, even on mobile; other types 10000 on mobile, else 8000.
        if (connectionInfo.getType() == ConnectionType.LAN) {
          timeout = 1000;
        }
        else if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
          timeout = 10000;
        }
        
        /*
         * Skip hosts that are not reachable from the current network.
         */
        final String host = connectionInfo.getHost();
        // Filtering applies only when networkInfo is given.
        if ((networkInfo != null) && !shouldConnectToHost(host, networkInfo)) {
          Log.i(TAG, "Skipping host as it's not on the local network: " + host);
          connectionInfo.setConnectable(false);
          connectable = false;
        }
        else {
          // Returning normally means reachable; failure arrives as ServerOfflineException, caught
          // below.
          ServerAPI.getInstance().ping(connectionInfo.getHostWithPort(sslDefinitelySupported), this, connectionInfo, sslDefinitelySupported, timeout);
          connectionInfo.setConnectable(true);
          
          /*
           * Ping SSL port; drop SSL support if it cannot be reached
           */
          if (connectionInfo.supportsSSL()) {
            // A failed SSL ping does not fail the connection. It zeroes sslPort, so supportsSSL
            // stays false until updateFromServer rebuilds the list.
            try {
              ServerAPI.getInstance().ping(connectionInfo.getHostWithPort(true), this, connectionInfo, true, timeout);
            }
            catch (ServerOfflineException sooe) {
              Log.w(TAG, String.format(
                                         "Server: %s, host: %s does not support SSL",
                                         getServerId(),
                                         connectionInfo.getHost()));
              connectionInfo.setSSLPort(0);
            }
          }
          
          connectable = true;
        }
      }
      catch (ServerOfflineException ex) {
        // getHostWithPort(false) may trigger a DNS lookup while building this message.
        Log.i(TAG, String.format(
                                   "Could not ping %s[%s, %s], error: %s",
                                   getServerName(),
                                   connectionInfo.getType(),
                                   connectionInfo.getHostWithPort(false),
                                   ex.toString()));
        connectable = false;
        connectionInfo.setConnectable(false);
      }
    }
    
    return connectable;
  }
  
  private ConnectionInfo checkConnections(List<ConnectionInfo> connections, final NetworkInfo networkInfo) {
    if (connections != null) {
      for (ConnectionInfo connection : connections) {
        // Returns the first reachable entry. Later entries are not pinged, so their connectable
        // flags keep old values.
        if (checkConnection(connection, networkInfo)) {
          return connection;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Check whether we should connect to this host. We do this by checking if we have any network interfaces on the relevant subnet.
   *
   * @param host	host to connect to
   * @return		true if we should try to connect to this host
   */
  private boolean shouldConnectToHost(final String host, final NetworkInfo networkInfo) {
    boolean allow = true;
    
    /*
     * When not on Wi-Fi, a private address is only allowed if one of our local addresses
     * is on the same private network.
     */
    final boolean isPrivateHost = StringUtils.startsWith(host, "10.") || StringUtils.startsWith(host, "192.168.") || isIn172PrivateRange(host);
    // On Wi-Fi every host is allowed. Elsewhere a private host needs a local address on the same
    // private network.
    if (isPrivateHost && (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
      allow = false;
      for (final String localIp : NetworkUtils.getLocalIpAddresses()) {
        if (NetworkUtils.isOnSamePrivateNetwork(host, localIp)) {
          allow = true;
          break;
        }
      }
    }
    return allow;
  }
  
  private static boolean isIn172PrivateRange(final String host) {
    if (!StringUtils.startsWith(host, "172.")) {
      return false;
    }
    final String[] parts = StringUtils.split(host, '.');
    if (parts.length < 2) {
      return false;
    }
    try {
      final int second = Integer.parseInt(parts[1]);
      return (second >= 16) && (second <= 31);
    }
    catch (NumberFormatException e) {
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Identity is the server id alone, so entries with equal ids collapse in sets regardless of
    // connection data. Null ids equal each other.
    result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (obj == null) {
      return false;
    }
    
    // getClass rather than instanceof, so a subclass instance never equals a base one.
    if (getClass() != obj.getClass()) {
      return false;
    }
    
    LocalServerInfo other = (LocalServerInfo)obj;
    if (serverId == null) {
      if (other.serverId != null) {
        return false;
      }
    }
    else if (!serverId.equals(other.serverId)) {
      return false;
    }
    
    return true;
  }
}
