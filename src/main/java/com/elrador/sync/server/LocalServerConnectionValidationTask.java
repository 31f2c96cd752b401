/*
 * Re-validates the current optimal connection of every local server, or of one given server, and
 * broadcasts the result. A server whose connection still validates is broadcast as online. One
 * that fails is broadcast as offline and gets a full connection check queued. Servers with no
 * optimal connection are skipped with no broadcast.
 */
package com.elrador.sync.server;

import android.util.Log;

import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.Collection;
import java.util.LinkedList;

public class LocalServerConnectionValidationTask extends SyncTask {
	private static final String TAG = LocalServerConnectionValidationTask.class.getSimpleName();
	private final Collection<LocalServer> serversToCheck;

	public LocalServerConnectionValidationTask() {
		serversToCheck = LocalServer.getLocalServers();
	}

	public LocalServerConnectionValidationTask(LocalServer specificServer) {
		serversToCheck = new LinkedList<LocalServer>();
		serversToCheck.add(specificServer);
	}

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	@Override
	public boolean execute() {
		// check the optimal connections for servers. 
		// If they no longer work, run a fresh connection check

		for (LocalServer server : serversToCheck) {
			// A server with no optimal connection has nothing to validate, so it is skipped
			// without a broadcast.
			if ((server.getServerInfo().getOptimalConnection() != null)) {
				// Failure is broadcast as offline right away, before the queued check finishes, so
				// listeners do not keep treating the server as reachable.
				if (server.getServerInfo().validateConnectionStatus() == false) {
					server.sendOnlineBroadcast(false);
					Log.i(TAG, "optimal connection failed, queuing " + server + " connection task");
					(new LocalServerConnectionCheckTask(server)).enqueue();
				} else {
					Log.i(TAG, "checked " + server);
					server.sendOnlineBroadcast(true);
				}
			}

		}
		return true;
	}

	/**
	 * Equality depends on the server collection, so two validations of the same servers compare
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((serversToCheck == null) ? 0 : serversToCheck.hashCode());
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
		LocalServerConnectionValidationTask other = (LocalServerConnectionValidationTask) obj;
		if (serversToCheck == null) {
			if (other.serversToCheck != null)
				return false;
		} else if (!serversToCheck.equals(other.serversToCheck))
			return false;
		return true;
	}

}
