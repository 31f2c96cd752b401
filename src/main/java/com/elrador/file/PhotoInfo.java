/*
 * Maps one row of the photos table to an object holding the metadata for one media file, found by
 * its fileId and serverId pair. Static lookups fetch one record, a batch in the order of the
 * requested ids, or a page of an album. updateFromServer merges a ZumoPhoto into the stored
 * record: it deletes the record for a tombstone and drops thumbnails that may be stale. Rows are
 * read by position in initFromCursor and bulk-inserted by position in performBulkInsert, so both
 * must follow the table's column order; getValues writes by column name instead. Equality and
 * hashing depend only on the row id.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.interfaces.ZumoPhotoBase;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.file.cache.Thumbnail;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This holds the metadata on a media file as determined by the server
 *
 */
public class PhotoInfo extends DBRow implements ZumoPhotoBase {

    private static final String TAG = PhotoInfo.class.getSimpleName();

    /**
     * Together with serverId this identifies the file; every lookup in this class matches on both.
     */
    private long fileId;

    private String serverId;

    private String fileName;
    /**
     * Stored in the metadata_id column, not a column named after the field.
     */
    private long mediaId;
    private String album;
    private long albumId;
    private String author;
    private int orientation;
    private boolean drmProtected;

    private int width;

    private int height;

    private long dateTaken;

    private String mimeType;

    private String latitude;

    private String longitude;

    private String location;

    private String altitude;

    private long fileSize;
    private long lastModified;

    private String cameraMake;

    private String cameraModel;

    /**
     * Stored in the length column.
     */
    private int duration;

    private boolean canOpen;

    /**
     * Kept in the table as one string built by TypeUtils.joinStrings and split back by
     * TypeUtils.toStringList when read; subtitleStreams is handled the same way.
     */
    private List<String> audioStreams;

    private List<String> subtitleStreams;

    /**
     * fileCached and userDownload are never taken from the server in updateFromServer; they keep
     * their stored values and are copied onto the ZumoPhoto instead.
     */
    private boolean fileCached;
    private boolean userDownload;

    /**
     * Get the photo metadata for a photo by a ZumoPhoto
     *
     * @param photo
     * @return null if photo is null
     */
    public static PhotoInfo getByFile(ZumoIdentifiable photo) {

        // Only the fileId and serverId of the argument are used, so any ZumoIdentifiable can be
        // looked up this way.
        PhotoInfo record;

        if (photo == null) {
            record = null;
        } else {
            long fileId = photo.getFileId();
            String serverId = photo.getServerId();
            record = getByFileId(fileId, serverId);
        }

        return (record);
    }

    /**
     * Get the photo metadata for a photo by the photo's serverId and fileId.
     * A null serverId is looked up as an empty string.
     *
     * @param fileId
     * @param serverId
     * @return
     */
    public static PhotoInfo getByFileId(long fileId, String serverId) {

        PhotoInfo record;

        Database database = Database.getInstance();
        // With no database this returns a fresh PhotoInfo with default field values rather than
        // null, so callers that test for null will not see a missing database.
        if (database == null) {
            Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
            record = new PhotoInfo();
        } else {
            // Rows are looked up with an empty string in place of a null serverId, so null and
            // empty serverIds find the same record.
            if (serverId == null) {
                serverId = "";
            }

            record = database.getRecord(
                PhotoInfo.class, SQL.PHOTO_GET_BY_FILE_ID, fileId, serverId);
        }

        return (record);
    }

    private static List<PhotoInfo> getByFileIds(
            String serverId, String concatenatedFileIds) {

        List<PhotoInfo> records;

        if (serverId == null) {
            serverId = "";
        }

        Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getByFileIds() for non-existent database.");
            records = Collections.emptyList();
        } else {
            // The joined id text is spliced into the SQL as it is, while serverId is bound as a
            // parameter; the IN list must therefore already be valid SQL.
            String sql = "SELECT * FROM photos WHERE photos.server_id=? AND photos.file_id IN"
                + " (" + concatenatedFileIds + ")";

            records = database.getList(PhotoInfo.class, sql, serverId);
        }

        return (records);
    }

    public static List<PhotoInfo> getByFileIds(String serverId, List<Long> fileIds) {

        // Unboxing each Long throws NullPointerException for a null element, and a null list fails
        // on size().
        long[] ids = new long[fileIds.size()];

        for (int k = 0; k < fileIds.size(); k++) {
            ids[k] = fileIds.get(k);
        }

        List<PhotoInfo> records = getByFileIds(serverId, ids);

        return (records);
    }

    /**
     * Get the photo metadata for the photos with the given fileIds, in the
     * order of fileIds. A null serverId is looked up as an empty string.
     *
     * @param fileIds
     * @param serverId
     * @return
     */
    public static List<PhotoInfo> getByFileIds(String serverId, long[] fileIds) {

        // One query fetches all rows, and their order is then rebuilt below.
        String concatenatedFileIds = TypeUtils.joinStrings(fileIds);

        List<PhotoInfo> records = getByFileIds(serverId, concatenatedFileIds);
        List<PhotoInfo> sortedRecords = new ArrayList<PhotoInfo>(records.size());

        // Run through fileIds again to get things in the same order in
        // sortedRecords as fileIds lists them.

        for (long fileId : fileIds) {
            // For each requested id, the first returned row with that id is taken. Example:
            // fileIds [7, 3, 9] with rows for 3 and 7 yields [7, 3]; 9 has no row and is dropped.
            // A repeated id adds the same record again. The nested scan costs the number of ids
            // times the number of rows.
            for (PhotoInfo record : records) {
                if (record.getFileId() == fileId) {
                    sortedRecords.add(record);
                    break;
                }
            }
        }

        return (sortedRecords);
    }

    /**
     * This gets the photos in an album.
     *
     * @param viewFilter
     *
     * @param album
     * @param startIndex
     *            : this serves as the offset in a sql query
     * @param maxFileCount
     *            : this serves as the limit in a sql query
     * @return
     */
    public static List<PhotoInfo> getByAlbum(
            ZumoPhotoAlbum album, int startIndex, int maxFileCount, ViewFilter viewFilter) {

        List<PhotoInfo> records;

        // A missing database gives an empty immutable list here, unlike getByFileId, which returns
        // a blank record.
        Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getByAlbum() for non-existent database.");
            records = Collections.emptyList();
        } else {
            String viewFilterClause = "";

            // The query template gets exactly one format argument. An empty string leaves the
            // album query unfiltered; the local view filter limits it to downloaded album items.
            if (ViewFilter.isLocalViewFilter(viewFilter)) {
                // Show downloaded items only.
                viewFilterClause = "AND photo_album_items.downloaded = 1";
            }
            String query = SQL.PHOTO_GET_PHOTOS_BY_ALBUM_ID.getQuery();
            query = String.format(query, viewFilterClause);

            // Parameter order is album id, server id, offset, limit. Example: startIndex 40 and
            // maxFileCount 20 ask for the twenty rows after the first forty. A null album throws
            // once a database exists.
            records = database.getList(PhotoInfo.class, query, album.getAlbumId(),
                album.getServerId(), startIndex, maxFileCount);
        }

        return (records);
    }

    public static PhotoInfo updateFromServer(ZumoPhoto photo, boolean saveNewEntries) {

        // No new record should get created for tombstones, and the photo record
        // for a tombstone should get deleted.

        PhotoInfo record;

        long fileId = photo.getFileId();
        String serverId = photo.getServerId();

        // The serverId is normalized here as well, so the value written below is never null.
        if (serverId == null) {
            serverId = "";
        }

        record = getByFileId(fileId, serverId);

        // A tombstone never creates a record and always returns null, even when nothing was
        // stored.
        if (photo.isDeleted()) {
            if (record != null) {
                record.delete();
            }
            record = null;
        } else {
            if (record == null) {
                record = new PhotoInfo();
            } else {
                // A change in either lastModified or file size counts as a changed file. Example:
                // stored size 1000 and server size 1200 deletes every thumbnail for the file, even
                // if the date is unchanged.
                boolean dateOrSizeChanged = (photo.getLastModified() != record.getLastModified())
                    || (photo.getFileSize() != record.getFileSize());

                if (dateOrSizeChanged) {
                    // Destroy any thumbnails for this photo, thereby avoiding
                    // the
                    // display of obsolete thumbnails for a photo that changed.
                    List<Thumbnail> thumbs = Thumbnail.getAllForFile(record);
                    for (Thumbnail thumb : thumbs) {
                        thumb.delete();
                    }
                }
            }

            // Every server field is overwritten, including ones the server may report as null;
            // fileCached and userDownload are left alone.
            record.setFileId(fileId);
            record.setServerId(serverId);
            record.setMediaId(photo.getMediaId());
            record.setFileName(photo.getFileName());
            record.setAlbum(photo.getAlbum());
            record.setAlbumId(photo.getAlbumId());
            record.setAltitude(photo.getAltitude());
            record.setAuthor(photo.getAuthor());
            record.setDateTaken(photo.getDateTaken());
            record.setHeight(photo.getHeight());
            record.setWidth(photo.getWidth());
            record.setLastModified(photo.getLastModified());
            record.setLatitude(photo.getLatitude());
            record.setLongitude(photo.getLongitude());
            record.setLocation(photo.getLocation());
            record.setMimeType(photo.getMimeType());
            record.setOrientation(photo.getOrientation());
            record.setFileSize(photo.getFileSize());
            record.setCameraMake(photo.getCameraMake());
            record.setCameraModel(photo.getCameraModel());

            // Video-specific metadata.
            record.setDuration(photo.getDuration());
            record.setCanOpen(photo.getCanOpen());
            record.setAudioStreams(photo.getAudioStreams());
            record.setSubtitleStreams(photo.getSubtitleStreams());

            record.setDrmProtected(photo.isDrmProtected());

            // Existing records are always updated; new records are only
            // added when saveNewEntries is set.

            if (!record.isNewRecord() || saveNewEntries) {
                record.save();
            }

            // Local state flows back onto the incoming ZumoPhoto. For a new record both flags are
            // still false, since nothing set them.
            photo.setFileCached(record.isFileCached());
            photo.setUserDownload(record.isUserDownload());
        }

        return (record);
    }

    public String getFileName() {

        return (fileName);
    }

    public void setFileName(String fileName) {

        this.fileName = fileName;
    }

    public void setServerId(String serverId) {

        this.serverId = serverId;
    }

    public int getHeight() {

        return (height);
    }

    public void setHeight(int height) {

        this.height = height;
    }

    public int getWidth() {

        return (width);
    }

    public void setWidth(int width) {

        this.width = width;
    }

    public long getDateTaken() {

        return (dateTaken);
    }

    public void setDateTaken(long dateTaken) {

        this.dateTaken = dateTaken;
    }

    public int getOrientation() {

        return (orientation);
    }

    public void setOrientation(int orientation) {

        this.orientation = orientation;
    }

    public String getMimeType() {

        return (mimeType);
    }

    public void setMimeType(String mimeType) {

        this.mimeType = mimeType;
    }

    public long getAlbumId() {

        return (albumId);
    }

    public void setAlbumId(long albumId) {

        this.albumId = albumId;
    }

    public String getAuthor() {

        return (author);
    }

    public void setAuthor(String author) {

        this.author = author;
    }

    public String getLatitude() {

        return (latitude);
    }

    public void setLatitude(String latitude) {

        this.latitude = latitude;
    }

    public String getLongitude() {

        return (longitude);
    }

    public void setLongitude(String longitude) {

        this.longitude = longitude;
    }

    public String getLocation() {

        return (location);
    }

    public void setLocation(String location) {

        this.location = location;
    }

    public String getAltitude() {

        return (altitude);
    }

    public void setAltitude(String altitude) {

        this.altitude = altitude;
    }

    @Override
    public long getFileSize() {

        return (fileSize);
    }

    public void setFileSize(long fileSize) {

        this.fileSize = fileSize;
    }

    public String getCameraMake() {

        return (cameraMake);
    }

    public void setCameraMake(String cameraMake) {

        this.cameraMake = cameraMake;
    }

    public String getCameraModel() {

        return (cameraModel);
    }

    public void setCameraModel(String cameraModel) {

        this.cameraModel = cameraModel;
    }

    @Override
    public long getMediaId() {

        return (mediaId);
    }

    public void setMediaId(long mediaId) {

        this.mediaId = mediaId;
    }

    public boolean isDrmProtected() {

        return (drmProtected);
    }

    public void setDrmProtected(boolean drmProtected) {

        this.drmProtected = drmProtected;
    }

    public int getDuration() {

        return (duration);
    }

    public void setDuration(int duration) {

        this.duration = duration;
    }

    public boolean getCanOpen() {

        return (canOpen);
    }

    public void setCanOpen(boolean canOpen) {

        this.canOpen = canOpen;
    }

    public List<String> getAudioStreams() {

        return (audioStreams);
    }

    public void setAudioStreams(List<String> audioStreams) {

        this.audioStreams = audioStreams;
    }

    public List<String> getSubtitleStreams() {

        return (subtitleStreams);
    }

    public void setSubtitleStreams(List<String> subtitleStreams) {

        this.subtitleStreams = subtitleStreams;
    }

    @Override
    public boolean isFileCached() {
        return (fileCached);
    }

    public void setFileCached(boolean fileCached) {
        this.fileCached = fileCached;
    }

    public boolean isUserDownload() {
        return userDownload;
    }

    public void setUserDownload(boolean userDownload) {
        this.userDownload = userDownload;
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Returns Photo for every record, whatever its mime type or video fields.
     */
    @Override
    public FileCategory getCategory() {

        return (FileCategory.Photo);
    }

    @Override
    public String getTableName() {
        // Must name the same table that the SQL queries, getInsertHelper and initFromCursor use.
        return ("photos");
    }

    @Override
    public ContentValues getValues() {

        // The DBRow save path goes through here, with useEmptyStrings set to true; asZumoPhoto
        // passes false instead.
        return (getValues(true));
    }

    public ContentValues getValues(boolean useEmptyStrings) {

        ContentValues values = new ContentValues();

        // Values are keyed by column name, so their order here need not match the table, unlike
        // initFromCursor and performBulkInsert.
        values.put("id", getId());
        values.put("file_id", getFileId());
        values.put("metadata_id", getMediaId());
        values.put("server_id", valueForString(getServerId(), useEmptyStrings));
        values.put("file_name", valueForString(getFileName(), useEmptyStrings));
        values.put("latitude", valueForString(getLatitude(), useEmptyStrings));
        values.put("longitude", valueForString(getLongitude(), useEmptyStrings));
        values.put("altitude", valueForString(getAltitude(), useEmptyStrings));
        values.put("author", valueForString(getAuthor(), useEmptyStrings));
        values.put("orientation", getOrientation());
        values.put("width", getWidth());
        values.put("height", getHeight());
        values.put("date_taken", getDateTaken());
        values.put("mime_type", valueForString(getMimeType(), useEmptyStrings));
        values.put("album_id", getAlbumId());
        values.put("album", valueForString(getAlbum(), useEmptyStrings));
        values.put("last_modified", getLastModified());
        values.put("size", getFileSize());
        values.put("location", valueForString(getLocation(), useEmptyStrings));
        values.put("camera_make", valueForString(getCameraMake(), useEmptyStrings));
        values.put("camera_model", valueForString(getCameraModel(), useEmptyStrings));

        // Video-specific metadata.

        values.put("length", getDuration());
        values.put("can_open", getCanOpen());
        // The stream lists are flattened to one string each, matching what initFromCursor splits
        // back into lists.
        values.put("audio_streams", valueForString(TypeUtils.joinStrings(getAudioStreams()),
            useEmptyStrings));
        values.put("subtitle_streams", valueForString(TypeUtils.joinStrings(getSubtitleStreams()),
            useEmptyStrings));
        values.put("drm", isDrmProtected());
        values.put("file_cached", isFileCached());
        values.put("user_downloaded", isUserDownload());

        return (values);
    }

    public ZumoPhoto asZumoPhoto() {

        // Builds the ZumoPhoto from the same column-keyed values used for storage, with
        // useEmptyStrings false.
        ContentValues values = getValues(false);
        ZumoPhoto photo = new ZumoPhoto(values);
        return photo;
    }

    /**
     * Columns are read by position, so this order must match the photos table, starting with id.
     * Adding a column to the table means adding a read here at the same position and a bind in
     * performBulkInsert.
     */
    @Override
    protected int initFromCursor(Cursor cursor) {

        // This must get used to read all the columns of the photos table.

        int i = 0;

        // The counter ends at 28 after the id, the 20 other metadata columns and the 7 video and
        // local-state columns. That count is returned as the number of columns this row consumed.
        setId(cursor.getLong(i++));

        setFileId(cursor.getLong(i++));
        setServerId(cursor.getString(i++));
        setFileName(cursor.getString(i++));
        setHeight(cursor.getInt(i++));
        setWidth(cursor.getInt(i++));
        setDateTaken(cursor.getLong(i++));
        setOrientation(cursor.getInt(i++));
        setMimeType(cursor.getString(i++));
        setAlbum(cursor.getString(i++));
        setAlbumId(cursor.getLong(i++));
        setAuthor(cursor.getString(i++));
        setLatitude(cursor.getString(i++));
        setLongitude(cursor.getString(i++));
        setAltitude(cursor.getString(i++));
        setLastModified(cursor.getLong(i++));
        setFileSize(cursor.getLong(i++));
        setCameraMake(cursor.getString(i++));
        setCameraModel(cursor.getString(i++));
        setLocation(cursor.getString(i++));
        setMediaId(cursor.getLong(i++));

        // Video-specific metadata.

        setDuration(cursor.getInt(i++));
        // Booleans are stored as integers and converted back with TypeUtils.getBooleanValue.
        setCanOpen(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setAudioStreams(TypeUtils.toStringList(cursor.getString(i++)));
        setSubtitleStreams(TypeUtils.toStringList(cursor.getString(i++)));
        setDrmProtected(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setFileCached(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setUserDownload(TypeUtils.getBooleanValue(cursor.getInt(i++)));

        return (i);
    }

    public static DatabaseUtils.InsertHelper getInsertHelper() {
        DatabaseUtils.InsertHelper insertHelper;

        // Returns null when no database exists; performBulkInsert accepts that null and falls back
        // to saving one record at a time.
        Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot create insert helper for non-existent database.");
            insertHelper = null;
        } else {
            insertHelper = new DatabaseUtils.InsertHelper(database.getSQLite(), "photos");
        }

        return insertHelper;
    }

    /**
     * Each record is either saved through its own save() or inserted through the helper, depending
     * on whether a helper was supplied.
     */
    public static void performBulkInsert(DatabaseUtils.InsertHelper insertHelper, List<PhotoInfo> records) {
        if (insertHelper == null) {
            // Without an insert helper, insert the records one at a time.

            for (PhotoInfo record : records) {
                record.save();
            }
        } else {
            boolean emptyStringsAllowed = true;
            for (PhotoInfo record : records) {

                // Column 1 is the id, which the insert assigns.
                insertHelper.prepareForInsert();
                // Binding starts at 2 and then follows the same positions as initFromCursor,
                // ending at 28 with user_downloaded. A misordered bind puts values in the wrong
                // columns without any error.
                int i = 2;

                insertHelper.bind(i++, record.getFileId());
                // Text columns go through valueForString with the same true flag that getValues()
                // uses on the save path, so bulk-inserted rows store text as save() would.
                insertHelper.bind(i++, valueForString(record.getServerId(), emptyStringsAllowed));
                insertHelper.bind(i++, valueForString(record.getFileName(), emptyStringsAllowed));
                insertHelper.bind(i++, record.getHeight());
                insertHelper.bind(i++, record.getWidth());
                insertHelper.bind(i++, record.getDateTaken());
                insertHelper.bind(i++, record.getOrientation());
                insertHelper.bind(i++, valueForString(record.getMimeType(), emptyStringsAllowed));
                insertHelper.bind(i++, valueForString(record.getAlbum(), emptyStringsAllowed));
                insertHelper.bind(i++, record.getAlbumId());

                insertHelper.bind(i++, valueForString(record.getAuthor(), emptyStringsAllowed));

                insertHelper.bind(i++, valueForString(record.getLatitude(), emptyStringsAllowed));

                insertHelper.bind(i++, valueForString(record.getLongitude(), emptyStringsAllowed));

                insertHelper.bind(i++, valueForString(record.getAltitude(), emptyStringsAllowed));

                insertHelper.bind(i++, record.getLastModified());
                insertHelper.bind(i++, record.getFileSize());

                insertHelper.bind(i++,
                    valueForString(record.getCameraMake(), emptyStringsAllowed));

                insertHelper.bind(i++,
                    valueForString(record.getCameraModel(), emptyStringsAllowed));

                insertHelper.bind(i++,
                    valueForString(record.getLocation(), emptyStringsAllowed));

                insertHelper.bind(i++, record.getMediaId());

                // Video-specific metadata.

                insertHelper.bind(i++, record.getDuration());
                insertHelper.bind(i++, record.getCanOpen());
                insertHelper.bind(i++,
                    valueForString(TypeUtils.joinStrings(record.getAudioStreams()),
                        emptyStringsAllowed));
                insertHelper.bind(i++,
                    valueForString(TypeUtils.joinStrings(record.getSubtitleStreams()),
                        emptyStringsAllowed));

                insertHelper.bind(i++, record.isDrmProtected());
                insertHelper.bind(i++, record.isFileCached());
                insertHelper.bind(i++, record.isUserDownload());

                // InsertHelper.execute returns the new row id, or -1 if the insert failed; either
                // value is stored on the record as it is.
                long id = insertHelper.execute();
                record.setIdDuringInsert(id);
            }
        }
    }

    @Override
    public String toString() {

        // The output includes every stored column, built through getValues().
        return (super.toString() + " " + getValues());
    }

    @Override
    public boolean equals(Object o) {

        boolean result;

        if (this == o) {

            result = true;
        } else if (!(o instanceof PhotoInfo)) {

            result = false;
        } else {

            // Two PhotoInfo objects with the same row id are equal even if their other fields
            // differ.
            result = (getId() == ((PhotoInfo) o).getId());
        }

        return (result);
    }

    @Override
    public int hashCode() {

        // Hash codes stay consistent with equals because both use only the id. Example: id
        // 2147483650 gives 2147483650 % 2147483647 = 3; a negative id gives a negative hash.
        return ((int) (getId() % Integer.MAX_VALUE));
    }
}
