/*
 * Holds one photo or video record as a ContentValues bag that is built either from a decoded
 * server response or from stored ContentValues, and is passed between components as a Parcelable.
 * Every attribute lives in info, and fileId and serverId are copied out of it into fields so that
 * hashCode and equals can use them directly. Parceling writes only info, and CREATOR passes it
 * back through the ContentValues constructor, which reloads those two fields. The getters read
 * keys from info, and asZumoFile copies info with an added category so the same record can be
 * handled as a generic file.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoPhotoBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

public class ZumoPhoto implements ZumoPhotoBase, ZumoMedia {

    /**
     * Rebuilds a photo from the single ContentValues that writeToParcel writes, so the two must
     * stay symmetric and any extra state has to live in info to survive parceling.
     */
    public static final Parcelable.Creator<ZumoPhoto> CREATOR = new Parcelable.Creator<ZumoPhoto>() {
        public ZumoPhoto createFromParcel(Parcel in) {
            return new ZumoPhoto((ContentValues) in.readParcelable(null));
        }

        public ZumoPhoto[] newArray(int size) {
            return new ZumoPhoto[size];
        }
    };

    /**
     * Mirrors the "file_id" key of info; a negative value means there is no known file id, which
     * changes how equals behaves.
     */
    private long fileId;
    private String serverId;
    /**
     * Single store for all attributes; the setters below also write into it, so flags such as
     * file_cached travel through a parcel and into asZumoFile's copy.
     */
    private final ContentValues info;

    /**
     * Wraps the given ContentValues without copying it, so later setFileCached or setUserDownload
     * calls also change the caller's object. "file_id" must be present, because getAsLong returns
     * null for a missing key and unboxing that null into the long field throws.
     */
    public ZumoPhoto(ContentValues cv) {
        fileId = -1;
        info = cv;
        fileId = info.getAsLong("file_id");
        serverId = info.getAsString("server_id");
    }

    /**
     * Builds the record from a decoded server response. With a local server, identity, size, name
     * and modification time come from the nested "file_info" map; without one they come from
     * top-level keys, serverId stays null and last_modified stays 0. Each key that the unboxing
     * getters read is put here unconditionally.
     */
    @SuppressWarnings("unchecked")
    public ZumoPhoto(Map<String, Object> info, LocalServerInfo server) {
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
            // Server time arrives in seconds; multiplying by 1000 gives milliseconds, so
            // 1500000000 becomes 1500000000000.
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

        // Convert photo epoch time from seconds to millis.
        long timeTaken = APIHelper.getLongValue(info, "date_taken", -1);
        // Zero, negative and the -1 default all count as unknown. In the branch without a server,
        // modified is still 0, so an unknown date_taken is stored as 0 there.
        if (timeTaken > 0) {
            timeTaken = 1000L * timeTaken;

        } else {
            // In case we don't know when the photo was taken, use the last modified
            // time instead.  So we can sort by this field reliably later.
            timeTaken = modified;
        }

        this.info.put("height", APIHelper.getLongValue(info, "height", -1));
        this.info.put("width", APIHelper.getLongValue(info, "width", -1));
        this.info.put("date_taken", timeTaken);
        this.info.put("orientation", APIHelper.getLongValue(info, "orientation", -1));
        this.info.put("mime_type", APIHelper.getValue(info, "mime_type", null));
        this.info.put("author", APIHelper.getValue(info, "author", null));
        this.info.put("latitude", APIHelper.getValue(info, "latitude", null));
        this.info.put("longitude", APIHelper.getValue(info, "longitude", null));
        this.info.put("altitude", APIHelper.getValue(info, "altitude", null));
        this.info.put("camera_make", APIHelper.getValue(info, "camera_make", null));
        this.info.put("camera_model", APIHelper.getValue(info, "camera_model", null));
        this.info.put("location", APIHelper.getValue(info, "location", null));

        // The default -1 is what marks a photo: isVideo treats any length of 0 or more as video,
        // so a response that carries a length, even 0, is categorised as Video.
        this.info.put("length", APIHelper.getIntValue(info, "length", -1));
        this.info.put("drm", APIHelper.getBooleanValue(info, "drm", false));
        this.info.put("can_open", APIHelper.getBooleanValue(info, "can_open", false));
        this.info.put("album", APIHelper.getValue(info, "album", null));

        this.info.put("album_id", APIHelper.getLongValue(info, "album_id", -1));
    }

    public ZumoFile asZumoFile() {
        // Copying keeps the added "category" key out of this photo's own info; the stored ordinal
        // depends on FileCategory's declaration order.
        ContentValues zmdbInfo = new ContentValues(info);
        // Populate category so the resulting ZumoFile knows its media type.
        zmdbInfo.put("category", getCategory().ordinal());
        return new ZumoFile(zmdbInfo);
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

    /**
     * Unboxes the stored Long, so the key must exist; the Map constructor always stores it.
     */
    public long getMediaId() {
        return info.getAsLong("metadata_id");
    }

    public FileCategory getCategory() {
        return (isVideo() ? FileCategory.Video : FileCategory.Photo);
    }

    public long getLastModified() {
        return info.getAsLong("last_modified");
    }

    /**
     * Height and width are stored as Long by the Map constructor, and getAsInteger narrows them to
     * int.
     */
    public int getHeight() {
        return info.getAsInteger("height");
    }

    public int getWidth() {
        return info.getAsInteger("width");
    }

    public long getDateTaken() {
    	return info.getAsLong("date_taken");
    }
    
    public int getOrientation() {
        return info.getAsInteger("orientation");
    }

    public String getMimeType() {
        return info.getAsString("mime_type");
    }

    @Deprecated
    public String getAlbum() {
        return info.getAsString("album");
    }

    @Deprecated
    public long getAlbumId() {
        return info.getAsLong("album_id");
    }

    public String getAuthor() {
        return info.getAsString("author");
    }

    public String getLatitude() {
        return info.getAsString("latitude");
    }

    public String getLongitude() {
        return info.getAsString("longitude");
    }

    public String getLocation() {
        return info.getAsString("location");
    }

    public String getAltitude() {
        return info.getAsString("altitude");
    }

    /**
     * Kept in info rather than in a field, so the flag survives parceling.
     */
    public void setFileCached(boolean fileCached) {
        info.put("file_cached", fileCached);
    }

    /**
     * A key that was never set reads as false.
     */
    public boolean isFileCached() {
        Boolean retValue = info.getAsBoolean("file_cached");
        return (retValue == null ? false : retValue.booleanValue());
    }

    public void setUserDownload(boolean userDownload) {
        info.put("user_downloaded", userDownload);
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

    public String getCameraMake() {
    	return info.getAsString("camera_make");
    }
    
    public String getCameraModel() {
    	return info.getAsString("camera_model");
    }
    
    /**
     * A missing "length" key reads as 0 here, which isVideo counts as video; photos from the Map
     * constructor carry -1 instead.
     */
    public int getDuration() {
        Integer duration = info.getAsInteger("length");
        return (duration == null ? 0 : duration.intValue());
    }

    /**
     * Unboxes directly, unlike isDeleted, so "drm" must be present; the Map constructor always
     * stores it, as it does "can_open".
     */
    public boolean isDrmProtected() {
        return info.getAsBoolean("drm");
    }

    public boolean getCanOpen() {
        return info.getAsBoolean("can_open");
    }

    /**
     * Neither constructor stores "audio_streams" or "subtitle_streams", so these lists come only
     * from keys already present in the wrapped ContentValues.
     */
    public List<String> getAudioStreams() {
        return TypeUtils.toStringList(info.getAsString("audio_streams"));
    }

    public List<String> getSubtitleStreams() {
        return TypeUtils.toStringList(info.getAsString("subtitle_streams"));
    }

    /**
     * Decides the category: a length of 0 or more means video, and -1 (the Map constructor
     * default) means photo.
     */
    public boolean isVideo() {
        return getDuration() >= 0;
    }

    /**
     * Uses the same two identity fields as equals, so equal records hash alike.
     */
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
        if (!(obj instanceof ZumoPhoto))
            return false;
        ZumoPhoto other = (ZumoPhoto) obj;
        if (this.getFileId() != other.getFileId())
            return false;
        // Identity was already tested at the top, so for a negative id this returns false: two
        // distinct records without a file id never compare equal.
        if (this.getFileId() < 0) {
            // Delegate equality check to the super class if file_id is negative.
            return super.equals(other);
        }
        // The same file id on different servers counts as a different photo, while two null server
        // ids match.
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return info.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only info is written; fileId and serverId are recovered from it by CREATOR, so anything
        // kept outside info would be lost.
        dest.writeParcelable(info, 0);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " FileID=" + getFileId() + ", ServerID=" + getServerId() + ", FileName=" + getFileName();
    }
}
