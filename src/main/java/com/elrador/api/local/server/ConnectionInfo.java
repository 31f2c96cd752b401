package com.elrador.api.local.server;

import android.util.Log;

import com.elrador.constants.ConnectionType;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Class for storing connection information for <code>LocalServerInfo</code>. Each
 * connection object will represent a unique connection abstracting <code>ConnectionType</code>
 * from connect details (host, port, ssl port)
 */
public class ConnectionInfo {
  private static final String TAG = ConnectionInfo.class.getSimpleName();
  
  /**
   * Was the connection able to be created on last test
   */
  private boolean connectable;
  
  /**
   * The type of connection
   */
  private ConnectionType type;
  
  /**
   * The hostname to connect to
   */
  private String host;
  
  /**
   * The resolved IP address to be used for creating connections to the server
   */
  private String hostIp;
  
  /**
   * The port to use for regular non secure connections
   */
  private int port = 0;
  
  /**
   * The port to use for secured connections
   */
  private int sslPort = 0;
  
  public ConnectionInfo() {
    host = null;
    connectable = false;
  }
  
  public boolean isConnectable() {
    return connectable;
  }
  
  public void setConnectable(boolean val) {
    connectable = val;
  }
  
  public ConnectionType getType() {
    return type;
  }
  
  public void setType(ConnectionType val) {
    type = val;
  }
  
  public String getHost() {
    return host;
  }
  
  public void setHost(String host) {
    // Clearing hostIp makes the next getHostIp call resolve the new host.
    this.host = host;
    
    /*
     * Reset resolved IP
     */
    this.hostIp = null;
  }
  
  /**
   * Get host IP address from InetAddress
   * @return	host IP address
   */
  public String getHostIp() {
    // Resolved once and cached. The lookup can block on DNS. On failure hostIp stays null, so each
    // later call retries and falls back to the raw host.
    if (hostIp == null) {
      try {
        final InetAddress address = InetAddress.getByName(host);
        hostIp = address.getHostAddress();
      }
      catch (UnknownHostException e) {
        Log.e(TAG, "Cannot resolve host: " + host);
      }
    }
    
    return (hostIp == null) ? host : hostIp;
  }
  
  public int getPort() {
    return port;
  }
  
  public void setPort(int port) {
    this.port = port;
  }
  
  public int getSSLPort() {
    return sslPort;
  }
  
  public void setSSLPort(int sslPort) {
    this.sslPort = sslPort;
  }
  
  public String getHostWithPort(boolean ssl) {
    String hostToUse = ssl ? getHost() : getHostIp();
    return hostToUse + ":" + (ssl ? getSSLPort() : getPort());
  }
  
  public String getSSLScheme() {
    // LAN and WAN use scheme "httpz"; every other type, including null, gets "https".
    return ((type == ConnectionType.LAN) || (type == ConnectionType.WAN)) ? "httpz" : "https";
  }
  
  public boolean supportsSSL() {
    // Port 0 means no SSL. checkConnection sets it to 0 when the SSL ping fails.
    return (getSSLPort() > 0);
  }
  
  /**
   * Equality uses host, ports and type only, not hostIp or connectable. LocalServerInfo's indexOf
   * lookups depend on this.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    
    int result = 1;
    result = prime * result + ((host == null) ? 0 : host.hashCode());
    result = prime * result + port;
    result = prime * result + sslPort;
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    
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
    
    if (!(obj instanceof ConnectionInfo)) {
      return false;
    }
    
    ConnectionInfo other = (ConnectionInfo)obj;
    
    if (host == null) {
      if (other.host != null) {
        return false;
      }
    }
    else if (!host.equals(other.host)) {
      return false;
    }
    
    if (port != other.port) {
      return false;
    }
    else if (sslPort != other.sslPort) {
      return false;
    }
    else if (type != other.type) {
      return false;
    }
    
    return true;
  }
  
  @Override
  public String toString() {
    return "ConnectionInfo <host: " + getHost() + ", port: " + getPort() + ", SSL port: " + getSSLPort() + ">";
  }
}
