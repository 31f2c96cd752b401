package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoVideoBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.configuration.BrandSettings;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

/**
 * Represents the details for a Video. All data is stored in a ContentValues
 * object, which is also what gets parceled.
 * 
 * @see ZumoVideoBase
 * @see ZumoMedia
 * @see FileCategory
 */
public class ZumoVideo implements ZumoVideoBase, ZumoMedia {

    public static final Parcelable.Creator<ZumoVideo> CREATOR = new Parcelable.Creator<ZumoVideo>() {
        public ZumoVideo createFromParcel(Parcel input) {
            // ContentValues is a framework class, so a null class loader is enough to rebuild it.
            return new ZumoVideo((ContentValues) input.readParcelable(null));
        }

        public ZumoVideo[] newArray(int size) {
            return new ZumoVideo[size];
        }
    };

    // all data is stored here
    private final ContentValues info;

    private long fileId = -1;
    private final String serverId;

    /**
     * Simple constructor reading the file and server ids from the given data
     * 
     * @param cv
     *            ContentValues data for video
     */
    public ZumoVideo(ContentValues cv) {
        info = cv;

        // Unboxing throws if "file_id" is absent. The values must hold it, as the metadata
        // constructor always does.
        fileId = info.getAsLong("file_id");
        serverId = info.getAsString("server_id");
    }

    /**
     * Builds a {@code ContentValues} from the video's metadata map, simply
     * setting the available data.
     * 
     * @param vMetaData
     *            the video's metadata map
     * @param server
     *            the server this file resides on
     * @throws UnsupportedOperationException
     *             if the server is NULL
     */
    public ZumoVideo(Map<String, Object> vMetaData, LocalServerInfo server) {
        // Checked before any field is read, so a null server fails fast and builds no object.
        if (server == null) {
            throw new UnsupportedOperationException(BrandSettings.getZumoCastBrandName()
                    + " does not support Video Metadata");
        }

        info = new ContentValues();

        // Every file-level field below is read from the nested "file_info" map. Only the media
        // fields come from the top-level map.
        final Map<String, Object> fileInfo = (Map<String, Object>) vMetaData.get("file_info");

        serverId = APIHelper.getValue(fileInfo, "server_id", null);

        fileId = APIHelper.getLongValue(fileInfo, "local_server_file_id", -1);

        // Seconds to milliseconds, e.g. 1,500 s becomes 1,500,000 ms. A missing value stays 0.
        long lastModTime = APIHelper.getLongValue(fileInfo, "local_modified", 0) * 1000;

        info.put("file_id", fileId);
        info.put("server_id", serverId);
        info.put("last_modified", lastModTime);
        info.put("size", APIHelper.getLongValue(fileInfo, "size", 0));
        info.put("file_name", APIHelper.getValue(fileInfo, "name", null));

        info.put("metadata_id", APIHelper.getLongValue(vMetaData,
                "id", -1));
        // The metadata's own "deleted" flag wins. Without it the file_info flag is used, and
        // without both the video counts as not deleted.
        info.put("deleted",
                APIHelper.getBooleanValue(vMetaData, "deleted",
                        APIHelper.getBooleanValue(fileInfo, "deleted", false)));
        info.put("parent_id",
                APIHelper.getLongValue(vMetaData, "parent_id", -1));
        info.put("relative_path",
                APIHelper.getValue(vMetaData, "relative_path", null));

        long dateTaken = APIHelper.getLongValue(vMetaData, "date_taken", -1);
        // A value of zero or less counts as absent. The fallback is already in milliseconds, so it
        // is not multiplied again.
        if (dateTaken > 0) {
            dateTaken *= 1000; // date taken is seconds not milliseconds
        } else {
            // try from file
            dateTaken = lastModTime;
        }

        info.put("height",
                APIHelper.getIntValue(vMetaData, "height", -1));
        info.put("width",
                APIHelper.getIntValue(vMetaData, "width", -1));
        info.put("date_taken", dateTaken);
        info.put("length",
                APIHelper.getIntValue(vMetaData, "length", 0));
        info.put("drm",
                APIHelper.getBooleanValue(vMetaData, "drm", false));
        info.put("can_open",
                APIHelper.getBooleanValue(vMetaData, "can_open", false));
        info.put("num_children",
                APIHelper.getIntValue(vMetaData, "num_children", 0));
        info.put("album",
                APIHelper.getValue(vMetaData, "album", null));
        // -1 by default
        info.put("album_id",
                APIHelper.getLongValue(vMetaData, "album_id", -1));
    }

    @Override
    public int describeContents() {
        return info.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the values are written. The file and server ids are read back from them in the
        // ContentValues constructor.
        dest.writeParcelable(info, 0);
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public String getFileName() {
        return info.getAsString("file_name");
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Video;
    }

    /**
     * Gets the metadata ID, this corresponds to the "id" key in the raw
     * metadata map
     */
    @Override
    public long getMediaId() {
        // Stored under "metadata_id", not "id", so it does not clash with the file id key.
        return info.getAsLong("metadata_id");
    }

    /**
     * Gets the local timestamp for the video this object is meant to
     * represent
     */
    public long getLastModified() {
        return info.getAsLong("last_modified");
    }

    /**
     * Used for browsing
     * 
     * @return TRUE if is a container, no valid height/width
     */
    public boolean isNode() {
        // A container has both dimensions negative, which is the -1 default when metadata lacks
        // them. A single valid dimension makes it a leaf.
        return getWidth() < 0 && getHeight() < 0;
    }

    /**
     * Used for browsing
     * 
     * @return TRUE if is not a container but the actual video file
     */
    public boolean isLeaf() {
        return !isNode();
    }

    public boolean isVideo() {
        return isLeaf();
    }

    /**
     * Gets the video's duration
     * 
     * @return how long the video plays
     */
    public int getDuration() {
        // Unboxing throws if "length" was never put. The metadata constructor always sets it,
        // defaulting to 0.
        return info.getAsInteger("length");
    }

    public int getHeight() {
        return info.getAsInteger("height");
    }

    public int getWidth() {
        return info.getAsInteger("width");
    }

    public long getDateTaken() {
        return info.getAsLong("date_taken");
    }

    public String getRelativePath() {
        return info.getAsString("relative_path");
    }

    /**
     * Returns the list of Audio track names
     * 
     * @return List of Audio stream names
     */
    public List<String> getAudioStreams() {
        return TypeUtils.toStringList(info.getAsString("audio_streams"));
    }

    /**
     * Returns the list of Subtitle names
     * 
     * @return List of Subtitle names
     */
    public List<String> getSubtitleStreams() {
        return TypeUtils.toStringList(info.getAsString("subtitle_streams"));
    }

    /**
     * Returns if the video stream is DRM protected
     * 
     * @return TRUE if it is, false otherwise
     */
    public boolean isDrmProtected() {
        return info.getAsBoolean("drm");
    }

    public void setFileCached(boolean isCached) {
        info.put("file_cached", isCached);
    }

    @Override
    public boolean isFileCached() {
        // A missing key means the flag was never set, which is treated as not cached.
        final Boolean retValue = info.getAsBoolean("file_cached");
        return (retValue == null) ? false : retValue;
    }

    public void setUserDownload(final boolean isUserAdded) {
        info.put("user_downloaded", isUserAdded);
    }

    public boolean isUserDownload() {
        // Unset means not a user download.
        final Boolean retValue = info.getAsBoolean("user_downloaded");
        return (retValue == null) ? false : retValue;
    }

    /**
     * Returns the number of children, zero if unknown
     */
    public int getNumChildren() {
        final Integer numChildren = info.getAsInteger("num_children");
        return (numChildren == null) ? 0 : numChildren;
    }

    /**
     * Gets the "deleted" status of this file
     * 
     * @return "deleted" mark, false if unknown
     */
    public boolean isDeleted() {
        final Boolean retValue = info.getAsBoolean("deleted");
        return (retValue == null) ? false : retValue;
    }

    @Override
    public long getFileSize() {
        return info.getAsLong("size");
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " FileID=" + getFileId() + ", ServerID="
                + getServerId() + ", FileName=" + getFileName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XORing its high and low halves.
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
        if (!(obj instanceof ZumoVideo)) {
            return false;
        }

        final ZumoVideo other = (ZumoVideo) obj;
        // Different file ids are never equal, whatever the server.
        if (this.getFileId() != other.getFileId()) {
            return false;
        }
        // we need them equal otherwise
        else if (this.getFileId() < 0) {
            // A negative file id is the "unknown" default. With no real id, only the very same
            // instance is equal, which stays consistent with hashCode.
            return super.equals(other);
        } else if (this.serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId)) {
            return false;
        }
        return true;
    }

    public ZumoFile toBasicZumoFile() {
        // This writes the category into this video's own values before they are handed over, so
        // the key stays set on this object afterwards.
        info.put("category", FileCategory.Video.ordinal());
        return new ZumoFile(info);
    }
}
