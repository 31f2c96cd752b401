/*
 * Stores the API host and push server connection details in the shared preference store and
 * refreshes them from the server. syncFromServer fetches server info with the current credentials
 * and writes each value under the class lock, the same monitor the synchronized getters use. It
 * records a sync time only after a non-null response. Getters fall back to null or -1 when prefs
 * is missing.
 */
package com.elrador.configuration;

import android.util.Log;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.utils.APIHelper;

import java.io.IOException;
import java.util.Map;

/**
 * Encapsulates the server settings interface
 *
 */public class ServerSettings extends Settings {
	private static final String TAG = ServerSettings.class.getSimpleName();
	private static final Object SYNC_LOCK = new Object();
	public static boolean includeZumoDrive() {
		return false;
	}
	
	/**
	 * Removes the stored server host and push server settings
	 */
    public static synchronized void clearServerSettings() {
		// Requires Settings.init to have run, since prefs is used here without a null check.
		prefs.remove("server.host"); 
		
		prefs.remove("push_server.host");
		prefs.remove("push_server.port");
		prefs.remove("push_server.secret_key");
	}
	
	private static void setHost(String host) {
		if (prefs != null && host != null) {
            prefs.put("server.host", host);
        }
	}
	
	public static synchronized String getPushServerHost() {
		return prefs != null ? prefs.get("push_server.host", null) : null;
	}
	
	private static void setPushServerHost(String host) {
		// A null host, as when server info has no "host" entry, leaves the earlier stored value in
		// place.
		if (prefs != null && host != null) {
			prefs.put("push_server.host", host);
		}
	}
	
	public static synchronized int getPushServerPort() {
		// -1 means no port is known; it is also what syncFromServer stores when server info has no
		// port.
		return prefs != null ? prefs.getInt("push_server.port", -1) : -1;
	}
	
	private static void setPushServerPort(int port) {
		if (prefs != null) { 
			prefs.putInt("push_server.port", port);
		}
	}
	
	public static synchronized String getPushServerSecretKey() {
		return prefs != null ? prefs.get("push_server.secret_key", null) : null;
	}
	
	private static void setPushServerSecretKey(String key) {
		if (prefs != null && key != null) {
			prefs.put("push_server.secret_key", key);
		}
	}
	
	private static long lastSyncTime = -1;
	public static void syncFromServer() {
		try {
			UserCredentials credentials = AuthenticationManager.getInstance().getCredentials();
			Map<String, Object> serverInfo = ServerAPI.getInstance().getServerInfo(credentials.getToken(), credentials.getUserAuthSecret());
			if (serverInfo != null) {
				// Holding the class lock keeps the synchronized getters and clearServerSettings
				// from seeing a half-written set of values.
				synchronized (ServerSettings.class) {
					// If the response has no api_host, the authentication domain is stored
					// instead.
					setHost(APIHelper.getValue(
							serverInfo, "api_host", Authentication.getInstance().getDomain()));
			
					setPushServerHost(APIHelper.getValue(
							serverInfo, "host", null)); 
					setPushServerPort(APIHelper.getIntValue(
							serverInfo, "port", -1));
					setPushServerSecretKey(APIHelper.getValue(
							serverInfo, "secret_key", null));
					
					Log.i(TAG, "Setting PushHandler to " + getPushServerHost() + ":" + getPushServerPort());
				}
			} else {
				// Don't change a success flag of something unsuccessful
				return;
			}
		} catch (IOException e) {
			// An IOException or a null response returns early, so lastSyncTime keeps its previous
			// value.
			return;
		}
		synchronized (SYNC_LOCK) {
			lastSyncTime = System.currentTimeMillis();
		}
	}
}
