/*
 * Stores one cached thumbnail image of a file at a given width and height as a row of the
 * "thumbnail" table, keyed by file id and server id. The static lookups fetch one size, all sizes
 * of a file, the total cached size, or the least recently accessed rows. getForFile looks a row up
 * and, if none exists, creates and saves it, all under one class-wide lock. Deleting a
 * preview-sized thumbnail first marks the file's photo info and album items as no longer cached.
 * The storage path is built from the server id, then one directory per digit of the file id, then
 * the file id as the base name.
 */
package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.constants.FileCategory;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.Storage;
import com.elrador.droid.utils.ThumbnailHelper;
import com.elrador.file.PhotoAlbumItem;
import com.elrador.file.PhotoInfo;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * entity 'thumbnail' in database
 */
public class Thumbnail extends ArbitraryThumbnail {
    private static final String TAG = Thumbnail.class.getSimpleName();

    /**
     * Returns null when there is no database; otherwise the result is never null, because a
     * missing row is created and saved at once.
     */
    public static Thumbnail getForFile(ZumoFileBase file, int width, int height) {
        Thumbnail thumb = null;
        Database database = Database.getInstance();

        if (database == null) {
            Log.w(TAG, "Cannot invoke getForFile() for non-existent database.");
        } else {
            String serverId = file.getServerId();
            // Normalising a null server id to the empty string matches how the constructor stores
            // it, so the lookup finds rows this method created.
            if (serverId == null)
                serverId = ""; // We will never store null values in the db.

            // The lookup and the insert share one lock so that two callers asking for the same
            // file and size cannot both miss and insert duplicate rows.
            synchronized (Thumbnail.class) {
                thumb = database.getRecord(Thumbnail.class,
                        SQL.THUMBNAIL_GET_BY_FILE_ID_AND_DIM,
                        file.getFileId(), serverId, width, height);
                if (thumb == null) {
                    thumb = new Thumbnail(file, width, height);
                    thumb.save();
                }
            }
        }

        return thumb;
    }

    public static List<Thumbnail> getAllForFile(ZumoFileBase file) {
        List<Thumbnail> thumb = null;
        Database database = Database.getInstance();
        
        if( database == null ) {
            Log.w(TAG, "Cannot invoke getAllForFile() for non-existent database.");
            thumb = Collections.emptyList();
        }
        else {
            String serverId = file.getServerId();
            if( serverId == null ) {
                serverId = ""; // We will never store null values in the db.
            }
            
            thumb = database.getList(Thumbnail.class, 
                    SQL.THUMBNAIL_GET_ALL_BY_FILE_ID_WITH_SIZE, 
                    file.getFileId(), serverId);
        }

        return thumb;
    }

    /**
     * Returns -1 when there is no database; otherwise it returns the sum reported by the size
     * query.
     */
    public static long getTotalCacheSize() {
        long size = -1;
        Database database = Database.getInstance();

        if (database == null) {
            Log.w(TAG, "Cannot invoke getTotalCacheSize() for non-existent database.");
        } else {
            size = database.getRecord(Long.class, SQL.THUMBNAIL_GET_TOTAL_SIZE);
        }

        return size;
    }

    /**
     * The limit caps the number of rows returned; the order comes from the access-ordered query,
     * so callers can evict the oldest entries first.
     */
    public static List<Thumbnail> getOldest(int limit) {
        List<Thumbnail> list = null;
        Database database = Database.getInstance();

        if( database == null ) {
            Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
            list = Collections.emptyList();
        }
        else {
            list = database.getList(Thumbnail.class, 
                    SQL.THUMBNAIL_GET_ALL_ORDER_ACCESS, limit);            
        }
        
        return list;
    }

    /** Default constructor. */
    public Thumbnail() {
    }

    /**
     * Used only by getForFile; the server id passes through defaultString, so a null server id is
     * stored as the empty string.
     */
    private Thumbnail(ZumoFileBase file, int width, int height) {
        this();
        setWidth(width);
        setHeight(height);
        setServerId(StringUtils.defaultString(file.getServerId()));
        setFileId(file.getFileId());
    }

    @Override
    public String getTableName() {
        return "thumbnail";
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();

        values.put("id", getId());
        values.put("width", getWidth());
        values.put("height", getHeight());
        values.put("last_accessed", getLastAccessed());
        values.put("size", getSize());
        values.put("path", getPath());
        values.put("server_id", getServerId());
        values.put("file_id", getFileId());

        return values;
    }

    @Override
    protected int initFromCursor(Cursor c) {
        int ix = 0;

        setId(c.getLong(ix++));
        setWidth(c.getInt(ix++));
        setHeight(c.getInt(ix++));
        setLastAccessed(c.getLong(ix++));
        setSize(c.getLong(ix++));
        setPath(c.getString(ix++));
        setServerId(c.getString(ix++));
        setFileId(c.getLong(ix++));

        return ix;
    }

    @Override
    public void delete() {
        final int preview = ThumbnailHelper.getThumbnailSizeValue(
                FileCategory.Photo, ThumbnailSize.preview());
        // Only a square thumbnail whose side equals the photo preview size counts as the cached
        // copy of the photo, so other sizes are deleted without touching photo state.
        if (getHeight() == preview && getWidth() == preview) {
            // The anonymous identifiable exposes this row's server and file ids so that the photo
            // lookups can find the matching records.
            ZumoIdentifiable file = new ZumoIdentifiable() {
                public String getServerId() {
                    return serverId;
                }

                public long getFileId() {
                    return fileId;
                }
            };

            PhotoInfo photo = PhotoInfo.getByFile(file);
            if (photo != null) {
                photo.setFileCached(false);
                photo.save();
            }
            
            List<PhotoAlbumItem> photoAlbumItems = PhotoAlbumItem.getByFile(file);
            if (photoAlbumItems != null) {
            	for (PhotoAlbumItem photoAlbumItem : photoAlbumItems) {
            		photoAlbumItem.setIsDownloaded(false);
            		photoAlbumItem.save();
            	}
            }
        }

        // The row is removed only after the dependent photo flags have been saved.
        super.delete();
    }

    private String serverId;
    private long fileId;

    /** @return the server for this file, or "ZD" for default server */
    private String getDisplayServerId() {
        return StringUtils.isEmpty(serverId) ? "ZD" : serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    @Override
    protected Storage.StorageType getStorageType() {
        return Storage.StorageType.Thumbnail;
    }

    /**
     * Level 0 is the server directory; each further level n is the nth digit of the file id. For
     * file id 4821, level 0 gives the server id (or "ZD" if it is empty), level 1 gives "4", level
     * 4 gives "1", and level 5 gives null, which ends the path.
     */
    @Override
    protected String getSubtree(int level) {
        if (level == 0) {
            return getDisplayServerId();
        } else {
            level--;
            String path = Long.toString(getFileId());
            if ((level >= 0) && (level < path.length())) {
                return path.substring(level, level + 1);
            }
        }
        return null;
    }

    @Override
    protected String getBaseName() {
        return Long.toString(getFileId());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The xor of the high and low 32 bits folds the whole long file id into the hash.
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Equality adds the file id and server id to the superclass fields, so rows for different
        // files never compare equal.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof Thumbnail))
            return false;
        Thumbnail other = (Thumbnail) obj;
        if (fileId != other.fileId)
            return false;
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }

}
