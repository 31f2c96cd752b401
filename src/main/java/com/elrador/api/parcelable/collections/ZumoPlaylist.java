/*
 * Holds a playlist's id, server id, name, deleted and truncated flags and its track id list, built
 * either from a server metadata map or, through CREATOR, from a Parcel. writeToParcel and
 * createFromParcel handle the same seven values in the same order, with the track list carried as
 * one serialized string. The playlist id serves as both collection id and file id and, with the
 * server id, decides equals and hashCode.
 */
package com.elrador.api.parcelable.collections;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoPlaylistBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

public class ZumoPlaylist implements ZumoPlaylistBase, ZumoCollection {
    private long id = -1;
    private String serverId;
    private String name;
    private boolean deleted;
    private boolean truncated;
    private List<Long> tracks;
    private int trackCount;

    public static final Parcelable.Creator<ZumoPlaylist> CREATOR = new Parcelable.Creator<ZumoPlaylist>() {
        @SuppressWarnings("unchecked")
        @Override
        public ZumoPlaylist createFromParcel(Parcel input) {
            // Read order must match writeToParcel: id, server id, name, deleted, truncated,
            // serialized tracks, track count.
            final long id = input.readLong();
            final String serverId = input.readString();
            final String name = input.readString();
            final boolean deleted = TypeUtils.getBooleanValue(input.readInt());
            final boolean truncated = TypeUtils.getBooleanValue(input.readInt());
            // Unchecked cast of whatever Serializer.deserialize rebuilds from the string.
            final List<Long> tracks = (List) Serializer.deserialize(input.readString());
            final int trackCount = input.readInt();
            return new ZumoPlaylist(id, serverId, name, deleted, truncated, tracks, trackCount);
        }

        @Override
        public ZumoPlaylist[] newArray(int size) {
            return new ZumoPlaylist[size];
        }
    };

    /**
     * Stores each value as given, keeping the passed tracks list reference instead of copying it.
     */
    public ZumoPlaylist(long id, String serverId, String name, boolean deleted, boolean truncated,
            List<Long> tracks, int trackCount) {
        this.id = id;
        this.serverId = serverId;
        this.name = name;
        this.deleted = deleted;
        this.truncated = truncated;
        this.tracks = tracks;
        this.trackCount = trackCount;
    }

    /**
     * The serverId field comes from the LocalServerInfo and stays null without one.
     */
    public ZumoPlaylist(Map<String, Object> info, LocalServerInfo server) {
        serverId = null;
        if (server != null) {
            serverId = server.getServerId();
        }

        id = APIHelper.getLongValue(info, "id", -1);
        // When id yields -1, the map's "server_id" entry read as a long becomes the playlist id;
        // this is separate from the serverId field set above from the server object.
        if (id == -1) {
            // fall back to the alternate key
            id = APIHelper.getLongValue(info, "server_id", -1);
        }
        name = APIHelper.getValue(info, "name", null);
        deleted = APIHelper.getBooleanValue(info, "deleted", false);
        truncated = APIHelper.getBooleanValue(info, "truncated", false);
        // Unchecked cast; with no tracks list the count is 0, otherwise the list size.
        tracks = (List<Long>) info.get("tracks");
        if (tracks != null) {
            trackCount = tracks.size();
        } else {
            trackCount = 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(serverId);
        dest.writeString(name);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(truncated ? 1 : 0);
        dest.writeString(Serializer.serialize(tracks));
        // Writes getTrackCount(), so a playlist with a track list always parcels the list size.
        dest.writeInt(getTrackCount());
    }

    @Override
    public long getCollectionId() {
        return getPlaylistId();
    }

    @Override
    public long getPlaylistId() {
        return id;
    }

    /**
     * Playlists have no separate file id here; the playlist id is returned instead.
     */
    @Override
    public long getFileId() {
        return id;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public List<Long> getTracks() {
        return tracks;
    }

    /**
     * The list size wins over the stored count, which is used only when tracks is null.
     */
    public int getTrackCount() {
        return (tracks != null) ? tracks.size() : trackCount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ZumoPlaylist)) {
            return false;
        }

        final ZumoPlaylist other = (ZumoPlaylist) obj;
        // Different ids are never equal; a negative id compares by reference through
        // Object.equals; otherwise server ids must match, with null equal only to null.
        if (this.getPlaylistId() != other.getPlaylistId()) {
            return false;
        }
        // we need them both equal otherwise
        else if (this.getPlaylistId() < 0) {
            return super.equals(other);
        } else if (this.serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " PlaylistID=" + getPlaylistId() + ", ServerID="
                + getServerId() + ", Name=" + getName();
    }
}
