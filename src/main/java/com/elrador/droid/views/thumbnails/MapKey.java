package com.elrador.droid.views.thumbnails;

import com.elrador.api.interfaces.ZumoIdentifiable;

/**
 * Pairs a server id with a file id as a value object, so that equal pairs produce the same hash
 * and can be used as the same map key.
 */
public class MapKey implements ZumoIdentifiable {

	private String serverId; 
	private long fileId; 

	public MapKey(String serverId, long fileId) {
		this.serverId = serverId;
		this.fileId = fileId;
	}

	@Override
	public String getServerId() {
		return serverId;
	}

	@Override
	public long getFileId() {
		return fileId;
	}

	@Override
	public String toString() {
		return "("+ getServerId() + ", " + getFileId()  + ")";
	}
	 
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by xoring its halves; for example, fileId 1 gives 31 *
		// 1 + 1 = 32.
		result = prime * result + (int) (fileId ^ (fileId >>> 32));
		result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MapKey))
			return false;
		MapKey other = (MapKey) obj;
		if (fileId != other.fileId)
			return false;
		// Two null server ids count as equal, which matches the hash of 0 used for null.
		if (serverId == null) {
			if (other.serverId != null)
				return false;
		} else if (!serverId.equals(other.serverId))
			return false;
		return true;
	}


}
