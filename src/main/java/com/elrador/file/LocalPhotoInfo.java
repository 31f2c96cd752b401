package com.elrador.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.collections.ZumoPhotoAlbum;
import com.elrador.constants.LocalContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//refer to Android MediaProvider for column details

public class LocalPhotoInfo {

    //
    // Private members
    //
    private static final String[] mProjections = new String[] {
        MediaStore.Files.FileColumns._ID,                   //0
        MediaStore.Files.FileColumns.TITLE,                 //1
        MediaStore.Files.FileColumns.DISPLAY_NAME,          //2
        MediaStore.Images.Media.LATITUDE,                   //3
        MediaStore.Images.Media.LONGITUDE,                  //4
        MediaStore.Images.Media.ORIENTATION,                //5
        MediaStore.Images.Media.WIDTH,                      //6
        MediaStore.Images.Media.HEIGHT,                     //7
        MediaStore.Images.Media.DATE_TAKEN,                 //8
        MediaStore.Images.Media.MIME_TYPE,                  //9
        MediaStore.Images.Media.BUCKET_ID,                  //10
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,        //11
        MediaStore.Files.FileColumns.DATE_MODIFIED,         //12
        MediaStore.Files.FileColumns.SIZE,                  //13
        MediaStore.Images.Media.ORIENTATION,                //14
        MediaStore.Images.Media.MIME_TYPE,                  //15
    };

    //
    // Public members
    //
    public static ZumoPhoto getByFileId(Context context, long fileId) {
        // Returns null when the cursor is null or no row has this id; otherwise the first matching
        // row is mapped through getPhoto.
        ZumoPhoto photo = null;
        // The id is a long concatenated straight into the selection, so no selection arguments are
        // passed.
        final String where = MediaStore.Files.FileColumns._ID + "=" + fileId;

        final ContentResolver cr = context.getContentResolver();
        // Queries the external files table rather than the images table, using the projection
        // whose columns getPhoto reads by name.
        final Cursor c = cr.query(
                MediaStore.Files.getContentUri("external"),
                mProjections,
                where,
                null,
                null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    photo = getPhoto(c);
                }
            }
            finally {
                // Closing in finally frees the cursor even if getPhoto throws while reading the
                // row.
                c.close();
            }
        }
        return photo;
    }

    public static List<ZumoPhoto> getByFileIds(Context context, long[] ids) {
        // Builds one IN list for all ids, e.g. {5, 2, 9} gives "_id IN (5,2,9)", so a single query
        // fetches every row.
        String where = MediaStore.Files.FileColumns._ID + " IN (" + longsToString(ids) + ")";

        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(
                MediaStore.Files.getContentUri("external"),
                mProjections,
                where,
                null,
                null);
        // ids.length is an upper bound on the rows; they come back in provider order, not in the
        // order of ids.
        List<ZumoPhoto> photos = new ArrayList<ZumoPhoto>(ids.length);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        // Each row is mapped before the cursor advances, since getPhoto reads the
                        // current row.
                        photos.add(getPhoto(c));
                    } while (c.moveToNext());
                }
            }
            finally {
                c.close();
            }
        }

        // Resort photos so they match in the same order as in the playlist (param "ids")
        List<ZumoPhoto> sorted = new ArrayList<ZumoPhoto>(photos.size());
        // For each requested id the first photo with that file id is taken, so ids with no row are
        // dropped and a repeated id yields the same photo again. Rows returned as 2, 5, 9 for ids
        // {5, 2, 9} give 5, 2, 9. The nested scan costs ids times rows comparisons.
        for (long id : ids) {
            for (ZumoPhoto photo : photos) {
                if (photo.getFileId() == id) {
                    sorted.add(photo);
                    break;
                }
            }
        }
        return sorted;
    }

    public static List<ZumoPhoto> getByAlbum(
            Context context,
            ZumoPhotoAlbum album,
            int size,
            int offset) {
        // Pages through the album's stored photo id list and loads those ids. An album with no id
        // list, or whose server id LocalContent.isLocal rejects, gives an empty list.
        List<ZumoPhoto> photos;
        List<Long> photoIdList = album.getPhotos();
        if (photoIdList != null && LocalContent.isLocal(album.getServerId())) {
            // An offset at or past the end of the id list gives an empty page without querying.
            if (offset >= photoIdList.size()) {
                photos = Collections.emptyList();
            }
            else {
                // A negative offset starts at the first id.
                if(offset < 0){
                    offset = 0;
                }
                // A negative size asks for the whole id list.
                if(size < 0){
                    size = photoIdList.size(); 
                }
                // Example: ten ids, offset 2 and size 3 copy the ids at positions 2, 3 and 4. The
                // loop stops at the end of the list or after size ids, whichever comes first.
                long [] ids = new long[size];
                int counter = 0;
                for(int i=offset;i<photoIdList.size() && counter < size; i++, counter++){
                    ids[counter] = photoIdList.get(i);
                }
                // getByFileIds returns the photos in the order of this array.
                photos = LocalPhotoInfo.getByFileIds(context, ids);
            }
        }
        else {
            photos = Collections.emptyList();
        }
        return photos;
    }

    public static String getPhotoURI(Context context, ZumoPhoto photo) {
        // Returns null unless LocalContent.isLocal accepts the photo's server id and the images
        // table has a row for its file id.
        String path = null;
        if (LocalContent.isLocal(photo.getServerId())) {
            String[] projections = new String[] { MediaStore.MediaColumns.DATA };
            long id = photo.getFileId();
            // This lookup uses the images table, while getByFileId queries the files table.
            String where = MediaStore.Images.ImageColumns._ID + "=" + id;
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projections,
                    where,
                    null,
                    null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int idx = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                        path = "file://" + Uri.encode(c.getString(idx), "/");
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        return path;
    }

    public static long getTotalPhotos(Context context) {
        // The projection is an aggregate, so the provider returns one row whose first column is
        // the number of distinct image ids.
        String[] projections = new String[] {"COUNT(DISTINCT(_ID))"};
        long count = 0;
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, null, null, null);
        if (c != null) {
            try {
                if(c.moveToFirst()){
                    // count stays 0 when there is no cursor or no row.
                    count = c.getLong(0);
                }
            }
            finally {
                c.close();
            }
        }
        return count;
    }

    public static long getTotalPhotosForAlbum(
            Context context,
            ZumoPhotoAlbum album,
            ViewFilter viewFilter) {
        // Counts images whose bucket id equals the album id. The count comes from the provider's
        // current bucket, not from the album's stored id list that getByAlbum pages through.
        String[] projections = new String[] {"COUNT(DISTINCT(_ID))"};
        String where = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
        long count = 0;
        final ContentResolver cr = context.getContentResolver();
        // The album id is bound as a selection argument rather than concatenated.
        final Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, where, new String[]{String.valueOf(album.getAlbumId())}, null);
        if (c != null) {
            try {
                if(c.moveToFirst()){
                    count = c.getLong(0);
                }
            }
            finally {
                c.close();
            }
        }
        return count;
    }

    //
    // Private methods
    //
    private static ZumoPhoto getPhoto(final Cursor c) {
        // Copies the whole row into ContentValues so columns are read by name, not by projection
        // index.
        ContentValues vals = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, vals);
        long id = vals.getAsLong(MediaStore.Files.FileColumns._ID);
        ContentValues values = new ContentValues();
        // Fixed values mark the photo as a device file: id -1, the same fixed server id string
        // that LocalPlaylist and LocalVideoNode use, cached and downloaded flags true, and no
        // author, altitude or stream data.
        values.put("id", -1L);
        // file_id and metadata_id both take the MediaStore row id, which the lookups in this class
        // use to find the row again.
        values.put("file_id", id);
        values.put("metadata_id", id);
        values.put("server_id", "FFFFFFFFFFFFFFFFFFFFFF");
        values.put("file_name", vals.getAsString(MediaStore.Files.FileColumns.DISPLAY_NAME));
        values.put("latitude", vals.getAsString(MediaStore.Images.Media.LATITUDE));
        values.put("longitude", vals.getAsString(MediaStore.Images.Media.LONGITUDE));
        values.put("altitude", (String) null);
        values.put("author", (String) null);
        values.put("orientation", vals.getAsInteger(MediaStore.Images.Media.ORIENTATION));
        values.put("width", vals.getAsInteger(MediaStore.Images.Media.WIDTH));
        values.put("height", vals.getAsInteger(MediaStore.Images.Media.HEIGHT));
        values.put("date_taken", vals.getAsLong(MediaStore.Images.Media.DATE_TAKEN));
        values.put("mime_type", vals.getAsString(MediaStore.Images.Media.MIME_TYPE));
        values.put("album_id", vals.getAsLong(MediaStore.Images.Media.BUCKET_ID));
        values.put("album", vals.getAsString(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        // MediaStore DATE_MODIFIED is in seconds, so it is scaled to milliseconds, e.g. 1500000000
        // becomes 1500000000000, matching date_taken, which the provider keeps in milliseconds.
        values.put("last_modified", vals.getAsLong(MediaStore.Files.FileColumns.DATE_MODIFIED) * 1000);
        values.put("size", vals.getAsLong(MediaStore.Files.FileColumns.SIZE));
        values.put("location", (String) null);

        values.put("camera_make", (String) null);
        values.put("camera_model", (String) null);
        // A still image has no playback length, so -1 is stored.
        values.put("length", -1);

        values.put("can_open", true);
        values.put("audio_streams", (String) null);
        values.put("subtitle_streams", (String) null);
        values.put("drm", false);
        values.put("file_cached", true);
        values.put("user_downloaded", true);

        return new ZumoPhoto(values);
    }
    
    private static String longsToString(long[] vals) {
        // Joins the ids with commas and no spaces, e.g. {3, 7, 9} gives "3,7,9"; an empty array
        // gives an empty string.
        String ids = "";
        for (int i = 0; i < vals.length; i++) {
            if (i > 0) {
                ids += ",";
            }
            ids += String.valueOf(vals[i]);
        }
        return ids;
    }

}
