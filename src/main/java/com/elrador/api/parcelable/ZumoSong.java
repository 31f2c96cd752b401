/*
 * Holds one music track as a ContentValues bag that is built from explicit fields, from stored
 * ContentValues or from a decoded server response, and is passed between components as a
 * Parcelable. fileId and serverId are mirrored out of info for hashCode and equals, writeToParcel
 * writes only info, and CREATOR sends it back through the ContentValues constructor. The Map
 * constructor also fills in fallbacks: the file name stands in for a missing title, and the
 * checksum falls back to a digest or to a string built from the server and file ids.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ZumoSong implements ZumoSongBase, ZumoMedia {

    /**
     * Rebuilds a song from the ContentValues written by writeToParcel; the two sides must stay
     * symmetric.
     */
    public static final Parcelable.Creator<ZumoSong> CREATOR = new Parcelable.Creator<ZumoSong>() {
        public ZumoSong createFromParcel(Parcel in) {
            return new ZumoSong((ContentValues) in.readParcelable(null));
        }

        public ZumoSong[] newArray(int size) {
            return new ZumoSong[size];
        }
    };

    private long fileId;
    private String serverId;
    private final ContentValues info;

    /**
     * Builds a minimal song from only the five given values. No length, disk, track, size,
     * last_modified or metadata_id keys are stored, so the getters that unbox those keys throw on
     * such an instance.
     */
    public ZumoSong(long fileId, String serverId, String artist, String album, String title) {
        this.fileId = -1;
        this.info = new ContentValues();
        this.serverId = serverId;
        this.fileId = fileId;
        this.info.put("file_id", fileId);
        this.info.put("server_id", serverId);
        this.info.put("artist", artist);
        this.info.put("album", album);
        this.info.put("title", title);
    }

    /**
     * Wraps the ContentValues without copying it; "file_id" must be present because the null from
     * getAsLong cannot be unboxed.
     */
    public ZumoSong(ContentValues cv) {
        fileId = -1;
        info = cv;
        fileId = info.getAsLong("file_id");
        serverId = info.getAsString("server_id");
    }

    /**
     * With a local server, identity, size, name and modification time come from the nested
     * "file_info" map; otherwise they come from top-level keys, serverId is null and last_modified
     * stays 0.
     */
    @SuppressWarnings("unchecked")
    public ZumoSong(Map<String, Object> info, LocalServerInfo server) {
        fileId = -1;
        this.info = new ContentValues();

        Map<String, Object> fileInfo = null;
        if (info.containsKey("file_info")) {
            fileInfo = (Map) info.get("file_info");
        }

        long modified = 0;
        long size = 0;
        String name = null;

        if (server != null) {
            serverId = APIHelper.getValue(fileInfo, "server_id", null);
            fileId = APIHelper.getLongValue(fileInfo, "local_server_file_id", -1);
            // Converts seconds to milliseconds.
            modified = APIHelper.getLongValue(fileInfo, "local_modified", 0) * 1000;
            size = APIHelper.getLongValue(fileInfo, "size", 0);
            name = APIHelper.getValue(fileInfo, "name", null);
        } else {
            serverId = null;
            fileId = APIHelper.getLongValue(info, "file_id", -1);
            size = APIHelper.getLongValue(info, "file_size", 0);
            name = APIHelper.getValue(info, "file_name", null);
        }

        this.info.put("file_id", fileId);
        this.info.put("server_id", serverId);
        this.info.put("last_modified", modified);
        this.info.put("size", size);
        this.info.put("file_name", name);

        this.info.put("metadata_id", APIHelper.getLongValue(info, "id", -1));
        this.info.put("deleted", APIHelper.getBooleanValue(info, "deleted", false));

        String title = APIHelper.getValue(info, "title", null);
        // StringUtils.isEmpty treats both null and "" as empty, and either is replaced by the file
        // name, which may itself be null.
        if (StringUtils.isEmpty(title)) {
            title = name;
        }

        String checksum = null;
        // The checksum is not read from servers on API version 0.99
        if ((server == null) || (!server.getApiVersion().equals("0.99"))) {
            checksum = APIHelper.getValue(info, "checksum", null);
        }

        // Fall back to the digest, or to a value built from the server and file ids
        if (checksum == null) {
            // The fallback is built from the ids already parsed above. Example: serverId "s1" and
            // fileId 42 give "Servers1File42"; in the branch without a server serverId is null,
            // giving "ServernullFile42".
            checksum = APIHelper.getValue(info, "digest", "Server" + serverId + "File" + fileId);
        }

        // Songs default to a length of 0.
        this.info.put("length", APIHelper.getIntValue(info, "length", 0));
        this.info.put("drm", APIHelper.getBooleanValue(info,
            "drm", false));
        this.info.put("album_artist", APIHelper.getValue(info,
            "album_artist", null));
        this.info.put("artist", APIHelper.getValue(info,
            "artist", null));
        this.info.put("album", APIHelper.getValue(info,
            "album", null));
        this.info.put("title", title);
        this.info.put("genre", APIHelper.getValue(info,
            "genre", null));
        this.info.put("disk", APIHelper.getIntValue(info,
            "disk", 0));
        this.info.put("track", APIHelper.getIntValue(info,
            "track", 0));
        // Stored as true for every song parsed from a response, whatever the response contains.
        this.info.put("has_album_art", true);
        this.info.put("checksum", checksum);
        this.info.put("amg_id", APIHelper.getValue(info, "amg_id", null));
    }

    public int describeContents() {
        return info.describeContents();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(info, 0);
    }

    public long getFileId() {
        return fileId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getFileName() {
        return info.getAsString("file_name");
    }

    public long getMediaId() {
        return info.getAsLong("metadata_id");
    }

    public FileCategory getCategory() {
        return FileCategory.Music;
    }

    public long getLastModified() {
        return info.getAsLong("last_modified");
    }

    public String getAlbumArtist() {
        return info.getAsString("album_artist");
    }

    public String getArtist() {
        return info.getAsString("artist");
    }

    public String getAlbum() {
        return info.getAsString("album");
    }

    public String getTitle() {
        return info.getAsString("title");
    }

    public String getGenre() {
        return info.getAsString("genre");
    }

    public int getDisk() {
        return info.getAsInteger("disk");
    }

    public int getTrack() {
        return info.getAsInteger("track");
    }

    /**
     * Unboxes, so it throws on instances from the five-argument constructor, which stores no
     * length.
     */
    public int getLength() {
        return info.getAsInteger("length");
    }

    /**
     * Null-safe, unlike getLength, so it reads false when "drm" was never stored.
     */
    public boolean isDrmProtected() {
        Boolean retVal = info.getAsBoolean("drm");
        return (retVal == null ? false : retVal.booleanValue());
    }

    public String getAmgId() {
        return info.getAsString("amg_id");
    }

    public boolean isFileCached() {
        Boolean retValue = info.getAsBoolean("file_cached");
        return (retValue == null ? false : retValue.booleanValue());
    }

    public boolean isUserDownload() {
        Boolean retValue = info.getAsBoolean("user_downloaded");
        return (retValue == null ? false : retValue.booleanValue());
    }

    public boolean isDeleted() {
        Boolean retValue = info.getAsBoolean("deleted");
        return (retValue == null ? false : retValue.booleanValue());
    }

    public long getFileSize() {
        return info.getAsLong("size");
    }

    /**
     * No constructor here stores "artist_song_count", so the key exists only if the wrapped
     * ContentValues carried it; otherwise the unboxing throws.
     */
    public int getArtistSongCount() {
        return info.getAsInteger("artist_song_count");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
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
        if (!(obj instanceof ZumoSong))
            return false;
        ZumoSong other = (ZumoSong) obj;
        if (this.getFileId() != other.getFileId())
            return false;
        // Identity was already checked, so a negative id yields false for any other instance.
        if (this.getFileId() < 0) {
            // Delegate equality check to the super class if file_id is negative.
            return super.equals(other);
        }
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +
            " FileID=" + getFileId() +
            ", ServerID=" + getServerId() +
            ", FileName=" + getFileName();
    }

    /**
     * Already a song, so the conversion returns this same instance rather than a copy.
     */
    @Override
    public ZumoSong asZumoSong() {
        return this;
    }
}
