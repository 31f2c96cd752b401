package com.elrador.sync.server;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LocalServerInfoSyncTask extends SyncTask {
	private static final String TAG = LocalServerInfoSyncTask.class.getSimpleName();

	/**
	 * Shared by all instances. A value of 0 lets the next enqueueIfNecessary() call enqueue right
	 * away.
	 */
	private static long lastCheck = 0;

	/**
	 * Ping the existing servers to get client connection info.
	 */
	private final boolean pingExistingServers;

	/**
	 * Use this with default where pingExistingServers = true
	 */
	public LocalServerInfoSyncTask() {
		this(true);
	}

	/**
	 * Use this with default where pingExistingServers = true.
	 * 
	 * @param listener
	 *            the listener for response from the local server info sync.
	 */
	public LocalServerInfoSyncTask(SyncTaskListener listener) {
		this(true, listener);
	}

	/**
	 * @param pingExistingServers
	 *            whether or not to issue connection check tasks to existing servers.
	 */
	public LocalServerInfoSyncTask(boolean pingExistingServers) {
		this(pingExistingServers, null);
	}

	/**
	 * @param pingExistingServers
	 *            whether or not to issue connection check tasks to existing servers.
	 * @param listener
	 *            the listener for response from the local server info sync.
	 */
	public LocalServerInfoSyncTask(boolean pingExistingServers, SyncTaskListener listener) {
		super(listener);
		this.pingExistingServers = pingExistingServers;
	}

	public static void resetLastChecked() {
		LocalServerInfoSyncTask.lastCheck = 0;
	}

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	public static boolean enqueueIfNecessary() {
		return enqueueIfNecessary(null);
	}

	public static boolean enqueueIfNecessary(SyncTaskListener listener) {
		LocalServerInfoSyncTask syncTask = null;
		// Only the timestamp decision is locked; enqueue() runs outside the lock.
		synchronized (LocalServerInfoSyncTask.class) {
			// check once a minute for servers
			if (System.currentTimeMillis() - lastCheck > 60000L) {
				// Set before enqueue so that concurrent callers are throttled. It is reset below
				// if enqueue fails.
				lastCheck = System.currentTimeMillis();
				syncTask = new LocalServerInfoSyncTask();
				if (listener != null) {
					syncTask.addListener(listener);
				}
			}
		}
		if (syncTask != null) {
			if (!syncTask.enqueue()) {
				// We failed to enqueue, so allow the next enqueue to try again
				resetLastChecked();
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean execute() throws Exception {
		Log.i(TAG, "Refreshing server info");

		List<LocalServerInfo> info;

		try {
			info = ZumoManager.getInstance().getLocalServerInfo(false);
			Log.i(TAG, "Received " + info.size() + " servers");
		} catch (RemoteServerException e) {
			// Without pinging, a failed fetch leaves the server state unchanged, so the task
			// reports failure.
			if (pingExistingServers) {
				Log.i(TAG, "Main server is offline, connecting to servers directly");
				// if we have local servers, try connecting directly to them
				Collection<LocalServer> servers = LocalServer.getLocalServers();
				for (LocalServer server : servers) {
					// Deleted or hidden servers are not pinged directly.
					if (!server.getServerInfo().isDeleted() && server.getServerInfo().isVisible()) {
						new LocalServerConnectionCheckTask(server).enqueue();
					}
				}
				return true;
			} else {
				// report failure because we have not pinged our servers
				return false;
			}
		}

		// execute() also moves the throttle forward, outside the class lock, but only when pinging
		// or when no local servers are known.
		if (pingExistingServers || LocalServer.getLocalServers().isEmpty()) {
			lastCheck = System.currentTimeMillis();
		}
		
		// sort most recently online servers first
        Collections.sort(info, new Comparator<LocalServerInfo>() {
            @Override
            public int compare( LocalServerInfo lhs, LocalServerInfo rhs ) {
               // Puts last-online servers first. Collections.sort is stable, so order inside each
               // group is kept.
               return (lhs.isLastOnline() == rhs.isLastOnline()) ? 0 : (lhs.isLastOnline()) ? -1 : 1; 
            }
        });

		List<ZumoFile> roots = new ArrayList<ZumoFile>(info.size());
		
		boolean serversChanged = false;

		for (LocalServerInfo i : info) {
			// Entries with no server id are skipped entirely, including their root.
			if (!StringUtils.isEmpty(i.getServerId())) {
				if (i.getRootInfo() != null) {
					roots.add(i.getRootInfo());
				}

				boolean addConnectionCheck = false;
				LocalServer localServer = LocalServer.getByServerId(i.getServerId(), !i.isDeleted());
				if (localServer != null) {
					// if we haven't updated this server's info before
					if (localServer.isBrandNew()) {
						Log.i(TAG, "Registering new server: " + i);
						serversChanged = true;
					} else if(localServer.getServerInfo() != null && localServer.getServerInfo().isDeleted() != i.isDeleted()) {
						// the deleted state has changed
						serversChanged = true;
					}

					// if the server is new, was deleted without its content being reset yet, or we are asked
					// to ping existing servers
					if (localServer.isBrandNew() || (i.isDeleted() && !localServer.hasResetContent()) || pingExistingServers) {

						addConnectionCheck = true;
						localServer.updateServerInfo(i);
						// This must be set and saved before the check task is built, because its
						// constructor reads isFirstDiscovery().
						localServer.getServerInfo().setFirstDiscovery(true);
						localServer.save();
					}
					// check the connection status of the server. Cancel what's in the queue and chuck at it again.
					if (addConnectionCheck) {
						// cancel() matches any queued check for this server, because equality
						// depends only on localServer. The fresh task then replaces it.
						SyncManager.getInstance().cancel(new LocalServerConnectionCheckTask(localServer), true);
						Log.i(TAG, "checking connection for: " + localServer);
						LocalServerConnectionCheckTask connCheckTask = new LocalServerConnectionCheckTask(localServer);
						if (!connCheckTask.enqueue()) {
							Log.w(TAG, "failed to enqueue connection check for " + localServer);
						}
					}
				}
			}
		}

		RemoteFile superRoot = RemoteFile.getSuperRoot();
		// Roots arrive in the sorted order, last-online servers first.
		superRoot.processChildren(roots);
		superRoot.setLastFetched(System.currentTimeMillis());
		superRoot.save();
		superRoot.postSyncBroadcast();

		Intent onlineBroadcast = new Intent(ZumoDroid.getInstance().getOnlineStatusChangedNotification());
		ZumoDroid.getInstance().sendBroadcast(onlineBroadcast);
		// The online-status broadcast is always sent. The server-list broadcast is sent only when
		// a server is new or its deleted state changed.
		if (serversChanged) {
			Intent serverBroadcast = new Intent(ZumoDroid.getInstance().getServerListChangedNotification());
			ZumoDroid.getInstance().sendBroadcast(serverBroadcast);
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231/1237 match Boolean.hashCode. The listener is not compared, so tasks that differ
		// only in listener count as equal.
		result = prime * result + (pingExistingServers ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof LocalServerInfoSyncTask))
			return false;
		LocalServerInfoSyncTask other = (LocalServerInfoSyncTask) obj;
		if (pingExistingServers != other.pingExistingServers)
			return false;
		return true;
	}

}
