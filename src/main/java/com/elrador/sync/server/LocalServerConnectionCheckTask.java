/*
 * Refreshes one local server's connection status and reacts to whether it came online or went
 * offline. The constructor snapshots the server's online and first-discovery flags before any
 * refresh, and execute compares that snapshot with the refreshed status. Online servers get an
 * online broadcast and, on a transition or a first non-local discovery, a queued metadata counts
 * sync. Offline servers get an offline broadcast and, if deleted, a one-time metadata reset.
 */
package com.elrador.sync.server;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.configuration.DebugSettings;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.MetadataCountsSyncTask;

import java.util.EnumSet;

public class LocalServerConnectionCheckTask extends SyncTask {
	private static final String TAG = LocalServerConnectionCheckTask.class.getSimpleName();

	private final LocalServer localServer;
	private boolean alreadyOnline;
	private boolean firstDiscovery;

	/**
	 * The flags are read here, before execute refreshes the status, so they hold the state the
	 * server had before this check.
	 */
	public LocalServerConnectionCheckTask(LocalServer localServer) {
		this(localServer, localServer.getServerInfo().isOnline(), localServer.getServerInfo().isFirstDiscovery());
	}

	private LocalServerConnectionCheckTask( LocalServer localServer,
			boolean alreadyOnline, boolean firstDiscovery ) {

		this.localServer = localServer;
		this.alreadyOnline = alreadyOnline;
		this.firstDiscovery = firstDiscovery;
	}

	@Override
	public boolean execute() throws Exception {
		Log.i(TAG, "Checking connection info for: " + localServer.toString());
		Log.i(TAG, "Current connectivity: " + ZumoDroid.getConnectivityManager().getActiveNetworkInfo());
		LocalServerInfo lsi = localServer.getServerInfo();
		ZumoServer server = ZumoManager.getInstance().getServerById(lsi.getServerId());
		// The refresh must come before reading the optimal connection and isOnline. Clearing first
		// discovery affects only later checks, since this run uses the flag captured at
		// construction.
		lsi.refreshConnectionStatus(DebugSettings.shouldForceRelayProxy(), ZumoDroid.getConnectivityManager().getActiveNetworkInfo());
		lsi.setFirstDiscovery(false);

		ConnectionInfo ci = lsi.getOptimalConnection();
		String serverName = lsi.getServerName();
		if (ci != null && ci.isConnectable()) {
			Log.i(TAG, String.format("Connected to %s via %s (%s)", serverName, ci.getType().toString(), ci.getHostWithPort(false)));
		} else {
			// server failed connection check
			Log.i(TAG, "Cannot find a connection to: " + serverName);
		}

		if (lsi.isOnline()) {
			// trigger media sync if the server just came online
			if (!alreadyOnline || (firstDiscovery && !ci.getType().equals(ConnectionType.LOCAL))) {
				Log.i(TAG, "Server came online: " + lsi.getServerName());
				new MetadataCountsSyncTask(server).enqueue();
			}
			localServer.sendOnlineBroadcast(true);
		} else {
			if (alreadyOnline || firstDiscovery) {
				Log.i(TAG, "Server went offline: " + lsi.getServerName());
			}
			// reset the deleted server's metadata, only if data has not already been reset
			if (lsi.isDeleted() && !localServer.hasResetContent()) {
				SyncManager.getInstance().resetMetadata(server, EnumSet.allOf(FileCategory.class));
				localServer.setHasResetContent(true);
			}
			localServer.sendOnlineBroadcast(false);
		}

		return true;
	}

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	/**
	 * Hashing and equality use only the server and ignore the captured flags, so any two checks
	 * for one server match. The info sync task relies on this to cancel a queued check.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((localServer == null) ? 0 : localServer.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalServerConnectionCheckTask other = (LocalServerConnectionCheckTask) obj;
		if (localServer == null) {
			if (other.localServer != null)
				return false;
		} else if (!localServer.equals(other.localServer))
			return false;
		return true;
	}

}
