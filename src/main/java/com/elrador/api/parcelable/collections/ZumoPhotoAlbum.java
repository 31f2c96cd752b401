/*
 * Holds one photo album's ids, name, application and type, deleted and truncated flags, photo id
 * list, counts, cover and time range, built either from a server metadata map plus the server it
 * came from, or field by field when read back from a Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, so a field added to one
 * must go at the same position in the other. The album id together with the server id decides
 * equals and hashCode, and getCollectionId exposes that album id through ZumoCollection.
 */
package com.elrador.api.parcelable.collections;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoPhotoAlbumBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

public class ZumoPhotoAlbum implements ZumoPhotoAlbumBase, ZumoCollection {
    private long id = -1;
    private long fileId;
    private String serverId;
    private String name;
    private String appName;
    private String albumType;
    private boolean deleted;
    private boolean truncated;
    private List<Long> photos;
    private int photoCount;
    private long coverFileId;
    private long earliestTimestamp;
    private long latestTimestamp;
    private int syncedPhotoCount;

    /**
     * Reads in exactly the order writeToParcel writes: id, file id, server id, name, application,
     * type, deleted, truncated, serialized photo list, photo count, synced count, cover, earliest
     * time and latest time.
     */
    public static final Parcelable.Creator<ZumoPhotoAlbum> CREATOR = new Parcelable.Creator<ZumoPhotoAlbum>() {
        @SuppressWarnings("unchecked")
        @Override
        public ZumoPhotoAlbum createFromParcel(Parcel input) {
            // order is important
            final long id = input.readLong();
            final long fileId = input.readLong();
            final String serverId = input.readString();
            final String name = input.readString();
            final String application = input.readString();
            final String type = input.readString();
            final boolean deleted = TypeUtils.getBooleanValue(input.readInt());
            final boolean truncated = TypeUtils.getBooleanValue(input.readInt());
            // The photo list travels as one string from Serializer.serialize and is cast back
            // unchecked, so its element types are whatever Serializer rebuilds.
            final List<Long> photos = (List) Serializer.deserialize(input
                    .readString());
            final int photoCount = input.readInt();
            final int syncedCount = input.readInt();
            final long cover = input.readLong();
            final long firstTime = input.readLong();
            final long lastTime = input.readLong();
            // Photo count comes before synced count here, matching both the read order above and
            // the constructor's parameter order.
            return new ZumoPhotoAlbum(id, fileId, serverId, name, application, type, deleted,
                    truncated, photos, photoCount, syncedCount, cover, firstTime, lastTime);
        }

        @Override
        public ZumoPhotoAlbum[] newArray(int size) {
            return new ZumoPhotoAlbum[size];
        }
    };

    /**
     * Field-by-field constructor used by CREATOR; it stores each value as given and keeps the
     * passed photos list reference instead of copying it.
     */
    public ZumoPhotoAlbum(long id, long fileId, String serverId, String name, String appName,
            String albumType, boolean deleted, boolean truncated, List<Long> photos,
            int photoCount, int photoSyncedCount, long coverFileId, long earliestTimestamp,
            long latestTimestamp) {
        this.id = id;
        this.fileId = fileId;
        this.serverId = serverId;
        this.name = name;
        this.appName = appName;
        this.albumType = albumType;
        this.deleted = deleted;
        this.truncated = truncated;
        this.photos = photos;
        this.photoCount = photoCount;
        this.syncedPhotoCount = photoSyncedCount;
        this.coverFileId = coverFileId;
        this.earliestTimestamp = earliestTimestamp;
        this.latestTimestamp = latestTimestamp;
    }

    /**
     * The server id comes from the LocalServerInfo, not from the map, and stays null when no
     * server is given.
     */
    public ZumoPhotoAlbum(Map<String, Object> info, LocalServerInfo server) {
        serverId = null;
        if (server != null) {
            serverId = server.getServerId();
        }

        // folder_id is the album's file id and also the final fallback for the album id below.
        fileId = APIHelper.getLongValue(info, "folder_id", -1);
        id = APIHelper.getLongValue(info, "id", -1);
        // If id yields -1, album_id is tried with fileId as its default, so a map with folder_id
        // 12 and no value under either id or album_id ends with album id 12.
        if (id == -1) {
            // fall back to the alternate key
            id = APIHelper.getLongValue(info, "album_id", fileId);
        }
        name = APIHelper.getValue(info, "name", null);
        // "Folder" and "Unknown" are the defaults when these keys give no value.
        appName = APIHelper.getValue(info, "album_application", "Folder");
        albumType = APIHelper.getValue(info, "album_type", "Unknown");
        deleted = APIHelper.getBooleanValue(info, "deleted", false);
        truncated = APIHelper.getBooleanValue(info, "truncated", false);
        // Unchecked cast of the raw value; photos may be null when the map has no list.
        photos = (List<Long>) info.get("photos");
        // A non-zero album_size is kept even if the list differs; only a zero size with a list
        // present is replaced, e.g. no album_size and five photo ids gives 5.
        photoCount = APIHelper.getIntValue(info, "album_size", 0);
        if (photoCount == 0 && photos != null) {
            photoCount = photos.size();
        }

        // A cover of -1 from cover_file_id falls back to first_image_id, which also defaults to
        // -1.
        coverFileId = APIHelper.getLongValue(info, "cover_file_id", -1);
        if (coverFileId == -1) {
            // fall back to the alternate key
            coverFileId = APIHelper.getLongValue(info, "first_image_id", -1);
        }

        earliestTimestamp = APIHelper.getLongValue(info, "earliest_timestamp", 0);
        // Zero or negative is treated as absent and replaced by creation_time; latest then
        // defaults to whatever earliest became, so a map with only creation_time 1000 gives both
        // timestamps 1000.
        if (earliestTimestamp <= 0) {
            // fall back to the creation time
            earliestTimestamp = APIHelper.getLongValue(info, "creation_time", 0);
        }
        // defaults to the earliest timestamp
        latestTimestamp = APIHelper.getLongValue(info, "latest_timestamp", earliestTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match CREATOR.createFromParcel exactly; booleans go out as 1 or 0 and come back
     * through TypeUtils.getBooleanValue.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // order is important
        dest.writeLong(id);
        dest.writeLong(fileId);
        dest.writeString(serverId);
        dest.writeString(name);
        dest.writeString(appName);
        dest.writeString(albumType);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(truncated ? 1 : 0);
        dest.writeString(Serializer.serialize(photos));
        // Uses getPhotoCount() rather than the field, so when a photo list exists the parceled
        // count is the list size.
        dest.writeInt(getPhotoCount());
        dest.writeInt(getSyncedPhotoCount());
        dest.writeLong(coverFileId);
        dest.writeLong(earliestTimestamp);
        dest.writeLong(latestTimestamp);
    }

    @Override
    public long getAlbumId() {
        return id;
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplicationName() {
        return appName;
    }

    public String getAlbumType() {
        return albumType;
    }

    public List<Long> getPhotos() {
        return photos;
    }

    /**
     * The list size takes precedence; the stored count is used only when there is no list.
     */
    public int getPhotoCount() {
        return (photos != null) ? photos.size() : photoCount;
    }

    public int getSyncedPhotoCount() {
        return syncedPhotoCount;
    }

    public long getCoverFileId() {
        return coverFileId;
    }

    public long getEarliestTimestamp() {
        return earliestTimestamp;
    }

    public long getLatestTimestamp() {
        return latestTimestamp;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isTruncated() {
        return truncated;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the high and low halves of the long id with the server id hash, the same two
        // fields equals compares.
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
        if (!(obj instanceof ZumoPhotoAlbum)) {
            return false;
        }

        final ZumoPhotoAlbum other = (ZumoPhotoAlbum) obj;
        // Different album ids are never equal; a negative id, such as the default -1, compares by
        // reference through Object.equals, so such albums equal only themselves; otherwise server
        // ids must match, with null equal only to null.
        if (this.getAlbumId() != other.getAlbumId()) {
            return false;
        }
        // we need them both equal otherwise
        else if (this.getAlbumId() < 0) {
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

        return this.getClass().getSimpleName() + " AlbumID=" + getAlbumId() + ", ServerID="
                + getServerId() + ", Name=" + getName();
    }

    /**
     * The collection id is the album id, not the folder's file id.
     */
    @Override
    public long getCollectionId() {
        return getAlbumId();
    }
}
