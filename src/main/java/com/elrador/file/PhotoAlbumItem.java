/*
 * Maps rows of the photo_album_items table, each tying a file to a numbered position in an album
 * for a given server, and tracks whether any field changed so unchanged rows are not written. The
 * static lookups fetch the shared Database instance, turn a null server id into an empty string
 * and bind it with the other arguments to SQL statements, returning null or zero when no database
 * exists. update finds the row at an album position, copies a photo's fields onto it and saves it
 * only when a setter reported a change. Bulk loading calls getInsertHelper and then
 * performBulkInsert, which falls back to one save per item when no helper could be made.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.utils.TypeUtils;

import java.util.List;

public class PhotoAlbumItem extends DBRow implements ZumoIdentifiable {

    private static final String TAG = PhotoAlbumItem.class.getSimpleName();

    private static final String TABLE_NAME = "photo_album_items";

    private String serverId;

    private long albumId;

    private long fileId;

    private long position;

    private boolean downloaded;

    /**
     * Each setter sets this to true when its new value differs from the stored one, and nothing in
     * this class resets it, so it reports any change since the object was created.
     */
    private boolean hasChanges = false;

    public static List<Long> getIdsForAlbum(String serverId, long albumId) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getIdsForAlbum for non-existent database.");
            return null;
        }

        // A null server id is stored and queried as "", so lookups here match the rows that update
        // writes for photos without a server id.
        if (serverId == null) {
            serverId = "";
        }

        return db.getList(Long.class,
                          SQL.PHOTO_ALBUM_ITEM_GET_IDS_BY_ALBUM,
                          serverId,
                          albumId);
    }

    public static List<PhotoAlbumItem> getByFile(ZumoIdentifiable file) {
        return getByFile(file.getServerId(), file.getFileId());
    }

    public static List<PhotoAlbumItem> getByFile(String serverId, long fileId) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getIdsForAlbum for non-existent database.");
            return null;
        }

        if (serverId == null) {
            serverId = "";
        }

        return db.getList(PhotoAlbumItem.class,
                          SQL.PHOTO_ALBUM_ITEM_GET_BY_FILE_ID,
                          serverId,
                          fileId);
    }

    public static PhotoAlbumItem getByAlbumPosition(String serverId, long albumId, long position) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getByAlbumPosition for non-existent database.");
            return null;
        }

        if (serverId == null) {
            serverId = "";
        }

        return db.getRecord(PhotoAlbumItem.class,
                            SQL.PHOTO_ALBUM_ITEM_GET_BY_ALBUM_POSITION,
                            serverId,
                            albumId,
                            position);
    }

    public static int getNumDownloaded(String serverId, long albumId) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getNumDownloaded for non-existent database.");
            return 0;
        }

        if (serverId == null) {
            serverId = "";
        }

        // The count comes back as a boxed Long and is narrowed to int, so a count above
        // Integer.MAX_VALUE would wrap.
        return (int)(long)db.getRecord(Long.class,
                                       SQL.PHOTO_ALBUM_ITEM_GET_NUM_DOWNLOADED,
                                       serverId,
                                       albumId);
    }

    public static int getNumPhotos(String serverId, long albumId) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getNumPhotos for non-existent database.");
            return 0;
        }

        if (serverId == null) {
            serverId = "";
        }

        return (int)(long)db.getRecord(Long.class,
                                       SQL.PHOTO_ALBUM_ITEM_GET_NUM_PHOTOS,
                                       serverId,
                                       albumId);
    }

    /**
     * Local view filters count only downloaded items. For example, an album with 10 items of which
     * 3 are downloaded gives 3 under a local filter and 10 otherwise.
     */
    public static long getTotalPhotosForAlbum(
            ZumoPhotoAlbum album, ViewFilter viewFilter) {

        return ViewFilter.isLocalViewFilter(viewFilter) ?
                getNumDownloaded(album.getServerId(), album.getAlbumId()) :
                    getNumPhotos(album.getServerId(), album.getAlbumId());
    }

    public static void deleteExcessRows(String serverId, long albumId, long totalPhotos) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke deleteExcessRows for non-existent database.");

            return;
        }

        if (serverId == null) {
            serverId = "";
        }

        // The three arguments bind in this order: server id, album id, then total photo count.
        // Which rows count as excess is decided by the SQL constant.
        db.executeQuery(SQL.PHOTO_ALBUM_ITEM_DELETE_EXCESS_ROWS, serverId, albumId, totalPhotos);
    }

    public static PhotoAlbumItem update(
            PhotoInfo photo, long albumId, long position, boolean insertOnUpdateFail) {

        if (photo == null) {
            return null;
        }

        String serverId = photo.getServerId();
        if (serverId == null) {
            serverId = "";
        }
        // Reusing the row already at this album position means a re-sync overwrites that slot
        // instead of adding a second row for it.
        PhotoAlbumItem albumItem = PhotoAlbumItem.getByAlbumPosition(
                serverId, albumId, position);
        if (albumItem == null) {
            albumItem = new PhotoAlbumItem();
        }
        albumItem.setServerId(serverId);
        albumItem.setAlbumId(albumId);
        albumItem.setFileId(photo.getFileId());
        albumItem.setPosition(position);
        albumItem.setIsDownloaded(photo.isFileCached());

        // A fresh item always reports changes here, because setServerId moves its server id from
        // null to a string. An existing row reports changes only if a copied field differs.
        if (albumItem.hasChanges()) {
            // A new record is saved only when insertOnUpdateFail is true. Otherwise the unsaved
            // item is still returned to the caller.
            if (!albumItem.isNewRecord() || insertOnUpdateFail) {
                albumItem.save();
            }
        }

        return albumItem;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        // The strings are compared by reference, so an equal string held in a different object
        // still marks the item as changed.
        if (this.serverId != serverId) {
            hasChanges = true;
            this.serverId = serverId;
        }
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        if (this.albumId != albumId) {
            hasChanges = true;
            this.albumId = albumId;
        }
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        if (this.fileId != fileId) {
            hasChanges = true;
            this.fileId = fileId;
        }
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        if (this.position != position) {
            hasChanges = true;
            this.position = position;
        }
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setIsDownloaded(boolean downloaded) {
        if (this.downloaded != downloaded) {
            hasChanges = true;
            this.downloaded = downloaded;
        }
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();

        // The row id goes into the values together with the data columns, so a save writes the id
        // as well.
        values.put("id", getId());
        values.put("server_id", getServerId());
        values.put("album_id", getAlbumId());
        values.put("file_id", getFileId());
        values.put("position", getPosition());
        values.put("downloaded", isDownloaded());

        return values;
    }

    public static DatabaseUtils.InsertHelper getInsertHelper() {
        DatabaseUtils.InsertHelper insertHelper = null;

        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot create insert helper for non-existent database.");
        } else {
            insertHelper = new DatabaseUtils.InsertHelper(db.getSQLite(), TABLE_NAME);
        }

        return insertHelper;
    }

    public static void performBulkInsert(DatabaseUtils.InsertHelper insertHelper,
            List<PhotoAlbumItem> items) {
        // Without a helper, each item goes through its own save, one statement per item.
        if (insertHelper == null) {
            // Fall back on single inserts if the bulk insert helper cannot be
            // created.
            for (PhotoAlbumItem item : items) {
                item.save();
            }
        } else {
            for (PhotoAlbumItem item : items) {
                // Each row must be prepared before its values are bound, or the binds would not
                // belong to a new insert.
                insertHelper.prepareForInsert();

                // Column 1 is the id; data columns start at 2.
                int index = 1;

                // The pre-increment means the first bind uses column 2. The bind order must follow
                // the table's column order: server_id, album_id, file_id, position, downloaded.
                insertHelper.bind(++index, item.getServerId());
                insertHelper.bind(++index, item.getAlbumId());
                insertHelper.bind(++index, item.getFileId());
                insertHelper.bind(++index, item.getPosition());
                insertHelper.bind(++index, item.isDownloaded());

                // execute returns the new row id, or -1 if the insert failed. That value is handed
                // to the item, which matters because equals and hashCode depend only on the id.
                long id = insertHelper.execute();
                item.setIdDuringInsert(id);
            }
        }
    }

    @Override
    protected int initFromCursor(Cursor cursor) {
        // Starting at -1 and pre-incrementing reads columns 0 to 5 in table order. The method
        // returns 6, the first column this row did not read.
        int index = -1;

        setId(cursor.getLong(++index));
        // The setters fill the fields, so loading a row also raises hasChanges whenever a value
        // differs from the field defaults.
        setServerId(cursor.getString(++index));
        setAlbumId(cursor.getLong(++index));
        setFileId(cursor.getLong(++index));
        setPosition(cursor.getLong(++index));
        // downloaded is stored as an integer and converted to a boolean here.
        setIsDownloaded(TypeUtils.getBooleanValue(cursor.getInt(++index)));

        return ++index;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = true;

        if (this == o) {
            equals = true;
        } else if (!(o instanceof PhotoAlbumItem)) {
            equals = false;
        } else {
            PhotoAlbumItem item = (PhotoAlbumItem) o;
            // Two items are equal exactly when their row ids match; no other field is compared.
            if (this.getId() != item.getId()) {
                equals = false;
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // The hash uses the same id that equals compares, so it stays consistent with equals. For
        // example, id 5 gives 5, and id Integer.MAX_VALUE + 3 gives 3.
        return (int) (getId() % Integer.MAX_VALUE);
    }
}
