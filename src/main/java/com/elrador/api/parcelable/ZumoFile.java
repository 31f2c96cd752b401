/*
 * Represents a file or folder backed by a ContentValues map, with the file id and server id cached
 * in fields and an optional list of ancestor ZumoFiles. It can be built from a JSON save response,
 * which maps API keys to ContentValues keys and recurses into ancestors, or directly from
 * ContentValues. It can also be built from a Parcel, which carries the ContentValues first and
 * then the ancestors as a typed list. Getters read ContentValues keys, static helpers recognise
 * special negative ids for root and auto-upload folders, and equality is based on the file id and
 * server id.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains JSON information about a file on the server or in upload tasks.
 */
public class ZumoFile implements Parcelable, ZumoFileBase {
    private ContentValues info;
    /**
     * -1 when the id is unknown. Other negative ids mark special folders: -5 is the super root, -6
     * the downloads root, and -100 and -101 are auto-upload folders.
     */
    private long fileId = -1;
    private String serverId;
    private List<ZumoFile> ancestors;

    public static final Parcelable.Creator<ZumoFile> CREATOR = new Parcelable.Creator<ZumoFile>() {
        public ZumoFile createFromParcel(Parcel in) {
            // The read order mirrors writeToParcel: the ContentValues first, then the ancestors,
            // each rebuilt recursively through this same CREATOR.
            final ContentValues cv = (ContentValues) in.readParcelable(null);
            ArrayList<ZumoFile> ancestors = new ArrayList<ZumoFile>();
            in.readTypedList(ancestors, ZumoFile.CREATOR);
            return new ZumoFile(cv, ancestors);
        }

        public ZumoFile[] newArray(int size) {
            return new ZumoFile[size];
        }
    };

    /**
     * Constructor for a ZumoFile
     */
    public ZumoFile(ContentValues info, List<ZumoFile> ancestors) {
        this.info = info;
        // getAsLong returns null for a missing file_id, and unboxing that null into the long field
        // throws NullPointerException, so file_id must be present.
        this.fileId = info.getAsLong("file_id");
        this.serverId = info.getAsString("server_id");

        this.ancestors = ancestors;
    }

    /**
     * Constructor for a ZumoFile
     */
    public ZumoFile(Map<String, Object> saveResponse) {
        this.info = new ContentValues();

        // Whether server_id is present selects the id keys: null uses real_id and real_parent_id,
        // otherwise the local_server_ keys are used.
        this.serverId = (String) saveResponse.get("server_id");
        String FileIdKey;
        String ParentIdKey;
        if (this.serverId == null) {
            FileIdKey = "real_id";
            ParentIdKey = "real_parent_id";
        } else {
            FileIdKey = "local_server_file_id";
            ParentIdKey = "local_server_parent_id";
        }
        this.fileId = APIHelper.getLongValue(saveResponse, FileIdKey, -1);
        info.put("file_id", this.fileId);
        info.put("server_id", this.serverId);
        // Prefers local_modified, falls back to content_last_mod and then to 0, and stores the
        // value times 1000; for example, 1500 is stored as 1500000.
        info.put("last_modified", 1000 * APIHelper.getLongValue(saveResponse, "local_modified", APIHelper.getLongValue(saveResponse, "content_last_mod", 0)));
        info.put("size", APIHelper.getLongValue(saveResponse, "size", 0));
        info.put("file_name", APIHelper.<String>getValue(saveResponse, "name", null));
        // A missing category defaults to the ordinal of FileCategory.Other.
        info.put("category", APIHelper.getIntValue(saveResponse, "category", FileCategory.Other.ordinal()));
        info.put("type", APIHelper.<String>getValue(saveResponse, "type", null));
        info.put("parent_file_id", APIHelper.getLongValue(saveResponse, ParentIdKey, -1));
        info.put("digest", APIHelper.<String>getValue(saveResponse, "digest", null));
        info.put("preview_type", APIHelper.<String>getValue(saveResponse, "preview_type", null));
        info.put("preview_url", APIHelper.<String>getValue(saveResponse, "preview_url", null));

        // Ancestors are set only when the key is present, so otherwise they stay null. Each
        // ancestor map goes through this same constructor, including its own ancestors.
        if (saveResponse.containsKey("ancestors")) {
            final List<Map<String, Object>> ancestors = (List<Map<String, Object>>) saveResponse.get("ancestors");
            this.ancestors = new ArrayList<ZumoFile>(ancestors.size());
            for (Map<String, Object> m : ancestors) {
                this.ancestors.add(new ZumoFile(m));
            }
        }
    }

    @Override
    public int describeContents() {
        return this.info.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.info, 0);
        dest.writeTypedList(this.ancestors);
    }

    /**
     * Gets the folder that automatically uploaded files should be placed in. This creates a
     * folder id on the fly for the given server.
     *
     * @param serverId  The server the folder belongs to
     * @param type  The category of the uploaded files
     * @return  Null if there is no folder, or a ZumoFile object if there is a valid folder
     */
    public static ZumoFile getAutoUploadFolder(String serverId, FileCategory type) {
        // 0 marks a category with no folder. Photo and Video share -100, Music uses -101, and
        // every other category returns null.
        long fileId = 0;
        switch (type) {
        case Photo:
        case Video:
            // photo and video auto upload folder
            fileId = -100L;
            break;
        case Music:
            // audio auto upload folder
            fileId = -101L;
            break;
        }

        if (fileId == 0)
            return null;

        ContentValues cv = new ContentValues();
        cv.put("file_id", fileId);
        cv.put("server_id", serverId);

        // The result carries only file_id and server_id, with no parent, name, size or type keys.
        return new ZumoFile(cv);
    }

    /**
     * Gets whether this target is the user downloads root folder.
     */
    public static boolean isUserDownloadedRoot(ZumoIdentifiable info) {
        // A server id that is null or empty counts as having no server; the same rule applies in
        // isSuperRoot.
        return info != null && info.getFileId() == -6L &&
                (info.getServerId() == null || info.getServerId().equals(""));
    }

    /**
     * Gets whether this target is a root folder.
     */
    public static boolean isRoot(ZumoFile info) {
        // -5 is the super root's file id
        return info != null && (isSuperRoot(info) || info.getParentFileId() == -5L);
    }

    /**
     * Gets whether this target is a super root folder
     */
    public static boolean isSuperRoot(ZumoFile info) {
        return info != null && info.getFileId() == -5L &&
                (info.getServerId() == null || info.getServerId().equals(""));
    }

    /**
     * Creates a ZumoFile from the given values, without ancestors.
     *
     * @param info  The values describing the file
     */
    public ZumoFile(ContentValues info) {
        this(info,null);
    }

    @Override
    public long getFileId() {
        return this.fileId;
    }

    @Override
    public String getServerId() {
        return this.serverId;
    }

    public String getFileName() {
        // Object getters return null for a missing key. The primitive getters (getLastModified,
        // getParentFileId, getFileSize) unbox getAsLong and throw NullPointerException when their
        // key is absent.
        return this.info.getAsString("file_name");
    }

    public long getLastModified() {
        return this.info.getAsLong("last_modified");
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.getFileType(this.info.getAsInteger("category"));
    }

    public long getParentFileId() {
        return this.info.getAsLong("parent_file_id");
    }

    public boolean isDirectory() {
        return StringUtils.equals(this.getType(), "folder");
    }

    public String getType() {
        return this.info.getAsString("type");
    }

    @Override
    public long getFileSize() {
        return this.info.getAsLong("size");
    }

    public String getDigest() {
        return this.info.getAsString("digest");
    }

    public String getPreviewURL() {
        return this.info.getAsString("preview_url");
    }

    public String getPreviewType() {
        return this.info.getAsString("preview_type");
    }

    public String getServerPlatform() {
        return this.info.getAsString("platform");
    }

    public boolean hasSetServerPlatform() {
        return this.info.containsKey("platform");
    }

    public List<ZumoFile> getAncestors() {
        return this.ancestors;
    }

    @Override
    public boolean isFileCached() {
        // A missing flag reads as false. None of the constructors here set the four cached or
        // downloaded flags, so they only appear when the ContentValues came from elsewhere.
        Boolean b = this.info.getAsBoolean("file_cached");
        if (b == null)
            b = false;
        return b;
    }

    public boolean isPreviewCached() {
        Boolean b = this.info.getAsBoolean("preview_cached");
        if (b == null)
            b = false;
        return b;
    }

    public boolean isThumbnailCached() {
        Boolean b = this.info.getAsBoolean("thumbnail_cached");
        if (b == null)
            b = false;
        return b;
    }

    public boolean isUserDownload() {
        Boolean b = this.info.getAsBoolean("user_downloaded");
        if (b == null)
            b = false;
        return b;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves, then mixes in the
        // server id hash; a null server id contributes 0.
        result = prime * result + (int) (this.getFileId() ^ (this.getFileId() >>> 32));
        result = prime * result + ((this.serverId == null) ? 0 : this.serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj)
            result = true;
        else if (obj == null)
            result = false;
        else if (!(obj instanceof ZumoFile))
            result = false;
        else {
            ZumoFile other = (ZumoFile) obj;
            // Different ids are never equal. Negative ids fall back to Object identity, so two
            // distinct objects for the same special folder are unequal even though their hash
            // codes match.
            if (this.getFileId() != other.getFileId())
                result = false;
            else if (this.getFileId() < 0)
                result = super.equals(other);
            else if (this.serverId == null) {
                if (other.serverId != null)
                    result = false;
            } else if (!this.serverId.equals(other.serverId))
                result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        // parent_file_id is read as a Long here rather than through getParentFileId, so a missing
        // parent prints null instead of throwing.
        return this.getClass().getSimpleName() + " FileID=" + this.getFileId() + ", ServerID=" + this.getServerId() + ", FileName=" + this.getFileName() + ", ParentID=" + this.info.getAsLong("parent_file_id");
    }
}
