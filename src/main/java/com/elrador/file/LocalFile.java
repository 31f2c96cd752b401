/*
 * Presents the Android MediaStore "external" files table as a browsable folder tree of ZumoFile
 * objects. Fixed negative ids stand for nodes that have no MediaStore row: -5 is the top node,
 * whose only child is -30, whose children are the Downloads shortcut -33, the internal storage
 * node -31 and the removable storage node -32; any other id is treated as a MediaStore _ID. The
 * listing, counting, parent and URI methods first check for these ids, and for the storage nodes
 * they rewrite the parent filter before querying the content resolver. getFile turns each cursor
 * row into a ZumoFile, while getExtSdCardPath and getDownloadDirPath supply the storage roots that
 * those filters and URIs use.
 */
package com.elrador.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.util.Log;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.MotoUtils;
import com.elrador.droid.utils.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalFile {

    private static final String TAG = LocalFile.class.getSimpleName();
    /**
     * The MediaStore files table of the "external" volume; every query and delete in this class
     * targets it.
     */
    private static final Uri EXTERNAL_CONTENT_URI = Files.getContentUri("external");

    /**
     * A quoted SQL LIKE literal for any path under the primary external storage directory,
     * computed once at class load; with a root of /sdcard it is '/sdcard/%'.
     */
    private static final String INTERNAL_SDCARD_PATTERN = "'" + Environment.getExternalStorageDirectory().getPath() + "/%'";			
    /**
     * The same root without quotes or wildcard, which getParentId uses as a plain substring test.
     */
    private static final String SDCARD = Environment.getExternalStorageDirectory().getPath();

    // 12289 is the MTP format code of a folder
    private static final String[] mFileProjections = 
        {Files.FileColumns._ID, 
         Files.FileColumns.PARENT,
         Files.FileColumns.DISPLAY_NAME, 
         Files.FileColumns.DATA,
         Files.FileColumns.SIZE,
         Files.FileColumns.MEDIA_TYPE,
         Files.FileColumns.DATA,
         Files.FileColumns.DATE_MODIFIED,
         Files.FileColumns.FORMAT,
         "(" + Files.FileColumns.FORMAT + "==12289) AS is_dir"
        };

    /**
     * Builds the top node: id -5 with parent -9, named from the tabs_home string resource. Listing
     * and counting methods give id -5 exactly one child, the node from getServerRoot.
     */
    public static ZumoFile getSuperRoot() {

        ContentValues vals = new ContentValues();
        vals.put("id", -5L);
        vals.put("file_id", -5L);
        vals.put("server_id", "");
        vals.put("parent_id", -9L);	   
        vals.put("parent_file_id", -9L);	   
        vals.put("file_name", ZumoDroid.getInstance().getResources().getString(R.string.tabs_home));	
        vals.put("type", "folder");

        return new ZumoFile(vals);	
    }

    /**
     * Builds node -30, the child of -5. Listing and counting give it exactly three children: the
     * Downloads shortcut and the internal and removable storage nodes.
     */
    public static ZumoFile getServerRoot() {

        ContentValues vals = new ContentValues();
        vals.put("platform", "Android");
        vals.put("id", -30L);
        vals.put("file_id", -30L);
        vals.put("server_id", "FFFFFFFFFFFFFFFFFFFFFF");
        vals.put("parent_id", -5L);	   
        vals.put("parent_file_id", -5L);	   
        vals.put("file_name", ZumoDroid.getInstance().getResources().getString(R.string.Device2Cloud));
        vals.put("type", "folder");

        return new ZumoFile(vals);	
    }

    /**
     * Resolves any id the tree can hand out. The five fixed ids are built directly with no query;
     * any other id is looked up as one MediaStore row. Returns null when the cursor is null or has
     * no matching row.
     */
    public static ZumoFile getFileById(Context context, long fileId) {

        ZumoFile file = null;
        ContentResolver cr = null;
        Cursor c = null;
        String where = null;

        if (fileId == -30L)
        {
            file = getServerRoot();
        }
        else if (fileId == -5L)
        {
            file = getSuperRoot();
        }
        else if (fileId == -31L)
        {	
            file = getInternalSDCard();
        }
        else if (fileId == -32L)
        {
            file = getExternalSDCard();
        }
        else if (fileId == -33L)
        {
            file = getDownloadDirShortcut();
        }
        else 
        {
            where =  Files.FileColumns._ID + "=" + fileId;
            cr = context.getContentResolver();

            c = cr.query(EXTERNAL_CONTENT_URI,	mFileProjections, where, null, null);
            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        // -100: parent unknown, derive it from the row
                        file = getFile(c, -100L);
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return file;
    }

    /**
     * Checks the node's own id first, so -30 gets the top node and each of the three storage nodes
     * gets -30. Only then does it look at the parent id. A parent of -31, -32 or -33 returns that
     * node, because rows listed under the storage nodes carry those ids as their parent. Any other
     * parent id goes through getFileById.
     */
    public static ZumoFile getParent(Context context, ZumoFile file){

        ZumoFile parent = null;

        long id = file.getFileId();		
        long pid = file.getParentFileId();

        if (id == -30L)
        {	
            parent = getSuperRoot();
        }
        else if (id == -31L 
                || id == -32L
                || id == -33L) 
        {
            parent = getServerRoot();
        }
        else if (pid == -31L)
        {
            parent = getInternalSDCard();
        }
        else if (pid == -32L)
        {
            parent = getExternalSDCard();
        }
        else if (pid == -33L)
        {
            parent = getDownloadDirShortcut();
        }
        else
        {
            parent = getFileById(context, pid);		
        }

        return parent;
    }

    /**
     * Returns 1 for -5 and 3 for -30 without a query. For other ids it counts the matching rows.
     */
    public static long getChildCount(Context context, ZumoFile parent){

        long id = parent.getFileId();
        long total = 0;

        // For nodes -5 and -30, the counts must stay equal to the number of nodes that
        // listWithType and pagedList add for them.
        if(id == -5L)
        {
            total = 1; // Server section
        }
        else if(id == -30L)
        {
            total = 3; // shortcut to Download dir, internal sdcard, external sdcard
        }	
        else
        {
            ContentResolver cr = null;
            String where = null;
            Cursor c = null;
            String[] projections = { 
                    Files.FileColumns.PARENT, 
                    Files.FileColumns.DATA}; 

            String likePattern = "";
            // MediaStore rows at the top of a volume have parent 0. The storage node's id is
            // therefore swapped for 0, and a path prefix keeps only that volume's rows.
            if (id == -31L)
            {
                id = 0; 
                likePattern = " AND " + Files.FileColumns.DATA + " LIKE " + INTERNAL_SDCARD_PATTERN;
            }
            else if (id == -32L) 
            {
                id = 0;
                String extSDCardPath = getExtSdCardPath(true);
                likePattern = " AND " + Files.FileColumns.DATA + " LIKE " + "'" + extSDCardPath + "/%'";
            }
            else if (id == -33L)
            {
                // The Downloads shortcut maps to the MediaStore row of the real Downloads
                // directory. A result of -1 means that path has no row, so the count stays 0.
                id = getIdFromPath(context, getDownloadDirPath());
                if (id == -1)
                    return total;
            }

            where = Files.FileColumns.PARENT + "=" + id + likePattern + " AND " + Files.FileColumns.DATA + " NOT LIKE '%/.%'";

            cr = context.getContentResolver();
            c = cr.query(
                    EXTERNAL_CONTENT_URI, 
                    projections, 
                    where, 
                    null, 
                    null
                    );

            try {
                if (c != null) {
                    // The count is taken only after moveToFirst succeeds, so a null or empty
                    // cursor leaves total at 0.
                    if (c.moveToFirst()) {

                        total = c.getCount();
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return total;
    }

    /**
     * Convenience overload that lists by the node's file id.
     */
    public static List<ZumoFile> listWithType(Context context, ZumoFile parent, int category){
        return listWithType(context, parent.getFileId(), category);
    }

    /**
     * Lists the children of a node whose MediaStore media type matches the category. Nodes -5 and
     * -30 return their fixed children only for FileCategory.Other, so asking them for Photo, Music
     * or Video gives an empty list.
     */
    public static List<ZumoFile> listWithType(Context context, long parentId, int category){

        long id = parentId;
        List<ZumoFile> files = new ArrayList<ZumoFile>();
        Cursor c = null;

        if(id == -5L)
        {
            // The category is compared as an ordinal, so callers must pass FileCategory ordinals,
            // not media-type constants.
            if (category == FileCategory.Other.ordinal())
            {
                files.add(getServerRoot());
            }
        }
        else if (id == -30L)
        {
            if (category == FileCategory.Other.ordinal())
            {
                files.add(getDownloadDirShortcut());
                files.add(getInternalSDCard());
                files.add(getExternalSDCard());
            }
        }
        else
        {
            ContentResolver cr = null;
            String where = null;
            String likePattern = "";
            if (id == -31L)
            {
                id = 0;
                likePattern = " AND " + Files.FileColumns.DATA + " LIKE " + INTERNAL_SDCARD_PATTERN;
            }
            else if (id == -32L)
            {
                id = 0;
                String extSDCardPath = getExtSdCardPath(true);
                likePattern = " AND " + Files.FileColumns.DATA + " LIKE " + "'" + extSDCardPath + "/%'";
            }
            else if (id == -33L)
            {
                id = getIdFromPath(context, getDownloadDirPath());
                if (id == -1)
                    return files;
            }
            where = Files.FileColumns.PARENT + "=" + id + " AND " + Files.FileColumns.MEDIA_TYPE + "=" + getMediaType(category) + likePattern + " AND " + Files.FileColumns.DATA + " NOT LIKE '%/.%'"; 
            cr = context.getContentResolver();
            c = cr.query(
                    EXTERNAL_CONTENT_URI, 
                    mFileProjections, 
                    where, 
                    null, 
                    "is_dir DESC, lower(_data)"
                    );
            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            // The original parentId is passed, not the rewritten id. Children of
                            // -31, -32 or -33 therefore keep that node as their parent, instead of
                            // 0 or the Downloads row id, and getParent can lead back to the node.
                            files.add(getFile(c, parentId));
                        } while (c.moveToNext());
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return files;
    }

    /**
     * Same tree rules as listWithType but with no media-type filter, returning one page of the
     * sorted children. For -5 and -30 the fixed children are returned whatever limit and offset
     * are.
     */
    public static List<ZumoFile> pagedList(Context context, ZumoFile parent, int limit, int offset) {

        long id = parent.getFileId();
        // Keeps the unrewritten id, so that rows listed under a storage node record that node as
        // their parent.
        long pid = id;

        List<ZumoFile> files = new ArrayList<ZumoFile>();
        Cursor c = null;

        if(id == -5L)
        {
            files.add(getServerRoot());
        }
        else if (id == -30L)
        {
            files.add(getDownloadDirShortcut());
            files.add(getInternalSDCard());
            files.add(getExternalSDCard());	
        }
        else
        {

            ContentResolver cr = null;
            String where = null;
            String likePattern = "";
            if (id == -31L)
            {
                id = 0; 
                likePattern = " AND " + Files.FileColumns.DATA + " LIKE " + INTERNAL_SDCARD_PATTERN;
            }
            else if (id == -32L)
            {
                id = 0;
                String extSDCardPath = getExtSdCardPath(true);
                likePattern = " AND " + Files.FileColumns.DATA + " LIKE " + "'" + extSDCardPath + "/%'";
            }
            else if (id == -33L)
            {
                id = getIdFromPath(context, getDownloadDirPath());
                if (id == -1)
                    return files;
            }
            where = Files.FileColumns.PARENT + "=" + id + likePattern + " AND " + Files.FileColumns.DATA + " NOT LIKE '%/.%'"; 

            // LIMIT and OFFSET are appended to the sort order so they follow ORDER BY in the
            // resolver's SQL. With limit 50 and offset 100, the page holds rows 101 to 150 of the
            // sorted children.
            String order = "is_dir DESC, lower(_data) " + " LIMIT " + limit + " OFFSET " + offset; 
            cr = context.getContentResolver();
            c = cr.query(
                    EXTERNAL_CONTENT_URI, 
                    mFileProjections, 
                    where, 
                    null, 
                    order
                    );
            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            files.add(getFile(c, pid));
                        } while (c.moveToNext());
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }	
        return files;
    }

    public static Uri getUriFromFileId(Context context, long id) {

        Uri uri = null; 

        if (id == -5L)
        {
            uri = Uri.parse("file:///");
        } 
        else  if (id == -30L)
        {
            uri = Uri.parse("file:///mnt");
        }
        else if (id == -31L)
        {
            uri = Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath());
        } 
        else if (id == -32L)
        {
            uri = Uri.parse("file://" + getExtSdCardPath(true));
        }
        else if (id == -33L)
        {
            uri = Uri.parse("file://" + getDownloadDirPath());			
        }	
        else
        {
            String[] projections = { 
                    Files.FileColumns._ID,
                    Files.FileColumns.DATA
            };

            String where = Files.FileColumns._ID + "=" + id;

            ContentResolver cr = context.getContentResolver();

            Cursor c = cr.query(
                    EXTERNAL_CONTENT_URI, 
                    projections, 
                    where, 
                    null, 
                    null
                    );


            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        ContentValues vals = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, vals);

                        String data = vals.getAsString(Files.FileColumns.DATA);
                        uri = Uri.parse("file://" + Uri.encode(data, "/"));
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return uri;
    }

    public static Uri getUriFromFile(Context context, ZumoFile file) {

        return getUriFromFileId(context, file.getFileId());

    }

    /**
     * Finds the MediaStore _ID whose _data equals the path exactly. The path is bound as a
     * selection argument. Returns -1 for a null path or no match, and the first row if several
     * match.
     */
    public static long getIdFromPath(Context context, String filePath) {

        long id = -1;

        if (filePath != null) {
            String[] projections = { 
                    Files.FileColumns._ID,
                    Files.FileColumns.DATA
            };

            String where = Files.FileColumns.DATA + "=?";
            String[] whereArgs = {filePath};

            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(
                    EXTERNAL_CONTENT_URI, 
                    projections, 
                    where, 
                    whereArgs, 
                    null
                    );

            try {
                if (c != null) {
                    if (c.moveToFirst()) {	
                        id = c.getLong(c.getColumnIndex(Files.FileColumns._ID));
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return id;
    }

    /**
     * Deletes only the rows whose _data equals the path exactly and returns how many were deleted.
     * Unlike removeFromMediaStore, it does not match entries below a directory.
     */
    public static int removeEntry(Context context, String filePath) {

        String selection = Files.FileColumns.DATA + "=?";
        String[] selectionArgs = {filePath};
        ContentResolver cr = context.getContentResolver();
        int count = cr.delete(EXTERNAL_CONTENT_URI, selection, selectionArgs);
        return count;
    }

    /**
     * Converts the cursor's current row without moving the cursor. Both id and file_id are the
     * MediaStore _ID. A parentFileId of -100 means the parent is taken from the row through
     * getParentId.
     */
    private static ZumoFile getFile(Cursor c, long parentFileId) {

        ZumoFile file = null;
        ContentValues vals = new ContentValues();

        DatabaseUtils.cursorRowToContentValues(c, vals);
        long id = vals.getAsLong(Files.FileColumns._ID);

        ContentValues insVals = new ContentValues();
        long parentId = (parentFileId == -100) ? getParentId(vals) : parentFileId;
        insVals.put("id", id);
        insVals.put("file_id", id);
        insVals.put("server_id", "FFFFFFFFFFFFFFFFFFFFFF");
        insVals.put("parent_id", parentId);
        insVals.put("parent_file_id", parentId);
        insVals.put("file_name", getFileName(vals));
        insVals.put("type", getFileType(vals));		
        // A missing size column reads as 0 through getAsLong.
        insVals.put("size", getAsLong(vals, Files.FileColumns.SIZE));
        insVals.put("category", getCategory(vals));		
        insVals.put("digest", (String)null);		
        insVals.put("preview_type", (String)null);		
        insVals.put("preview_url", (String)null);		
        // DATE_MODIFIED is stored in seconds and is multiplied to milliseconds, so 1000 becomes
        // 1000000. The same value fills last_fetched.
        insVals.put("last_modified", getAsLong(vals, Files.FileColumns.DATE_MODIFIED) * 1000);		
        insVals.put("last_fetched", getAsLong(vals, Files.FileColumns.DATE_MODIFIED) * 1000);		
        insVals.put("file_cached", true);
        insVals.put("preview_cached", false);
        insVals.put("thumbnail_cached", false);
        insVals.put("user_downloaded", true);

        file = new ZumoFile(insVals);

        return file;

    }

    /**
     * Prefers the display name. When that is null or empty, it falls back to the last segment of
     * _data, so /sdcard/Music/a.mp3 gives a.mp3.
     */
    private static String getFileName(ContentValues vals) {

        String fn = vals.getAsString(Files.FileColumns.DISPLAY_NAME);

        if (fn == null || fn.isEmpty()) { 
            fn = vals.getAsString(Files.FileColumns.DATA);
            String[] filePaths = fn.split("/");
            fn = filePaths[filePaths.length-1];
        }	
        return fn;
    }

    /**
     * A row is a folder only when its format is 12289. A missing format reads as 0, which gives
     * "file".
     */
    private static String getFileType(ContentValues vals) {

        String type = "file";
        int format = getAsInteger(vals, Files.FileColumns.FORMAT);
        if(format == 12289)
        {
            type = "folder";
        }
        return type;
    }
    /**
     * Maps the image, audio and video media types to Photo, Music and Video. Every other media
     * type, including a missing one read as 0, becomes Other.
     */
    private static int getCategory(ContentValues vals) {

        int category = FileCategory.Other.ordinal();
        int mediaType = getAsInteger(vals, Files.FileColumns.MEDIA_TYPE);
        switch(mediaType) {
        case Files.FileColumns.MEDIA_TYPE_IMAGE:
            category = FileCategory.Photo.ordinal();
            break;
        case Files.FileColumns.MEDIA_TYPE_AUDIO:
            category = FileCategory.Music.ordinal();
            break;
        case Files.FileColumns.MEDIA_TYPE_VIDEO:
            category = FileCategory.Video.ordinal();
            break;
        default:
            break;
        }
        return category;	
    }

    /**
     * The reverse of getCategory. Photo, Music and Video map to their media types, and any other
     * category value maps to MEDIA_TYPE_NONE.
     */
    private static int getMediaType(int category) {

        int mediaType = Files.FileColumns.MEDIA_TYPE_NONE;
        if (category == FileCategory.Photo.ordinal()) 
        {
            mediaType = Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        else if (category == FileCategory.Music.ordinal()) 
        {
            mediaType = Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        else if (category == FileCategory.Video.ordinal())
        {
            mediaType = Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return mediaType;
    }

    /**
     * Reads the value as a string and parses it, so a null column gives 0. For example, "12289"
     * gives 12289.
     */
    private static int getAsInteger(ContentValues vals, String key) {

        int num = 0;
        String str = vals.getAsString(key);
        if (str != null) {
            num = Integer.valueOf(str);
        }
        return num;
    }

    /**
     * Reads the value as a string and parses it as a long, returning 0 when the column is null.
     */
    private static long getAsLong(ContentValues vals, String key) {

        long num = 0;
        String str = vals.getAsString(key);
        if (str != null)
            num = Long.valueOf(str);
        return num;
    }

    /**
     * Parent 0 marks a row at the top of a volume, and it is turned into a storage node id. A path
     * containing the primary storage root gives -31; anything else, such as a path under
     * /storage/sdcard1, gives -32.
     */
    private static long getParentId(ContentValues vals)
    {

        long parentId = vals.getAsLong(Files.FileColumns.PARENT); 
        if (parentId == 0) {
            String pathName = vals.getAsString(Files.FileColumns.DATA);	
            if (pathName != null && pathName.contains(SDCARD)) {
                parentId = -31L;
            } else {
                parentId = -32L;
            }
        }
        return parentId;
    }

    /**
     * Builds the internal storage node -31 under -30, with the same fields getFile sets. Its size
     * and times are 0 and user_downloaded is false.
     */
    private static ZumoFile getInternalSDCard() {

        ContentValues vals = new ContentValues();
        vals.put("id", -31L);
        vals.put("file_id", -31L);
        vals.put("server_id", "FFFFFFFFFFFFFFFFFFFFFF");
        vals.put("parent_id", -30L);	   
        vals.put("parent_file_id", -30L);	   
        vals.put("file_name", ZumoDroid.getInstance().getResources().getString(R.string.internal_sdcard));	
        vals.put("type", "folder");
        vals.put("size", 0);		
        vals.put("category", FileCategory.Other.ordinal());		
        vals.put("digest", (String)null);		
        vals.put("preview_type", (String)null);		
        vals.put("preview_url", (String)null);		
        vals.put("last_modified", 0);		
        vals.put("last_fetched", 0);		
        vals.put("file_cached", true);
        vals.put("preview_cached", false);
        vals.put("thumbnail_cached", false);
        vals.put("user_downloaded", false);

        return new ZumoFile(vals);	
    }

    /**
     * Builds the removable storage node -32 under -30, with the same field set as the internal
     * storage node.
     */
    private static ZumoFile getExternalSDCard() {

        ContentValues vals = new ContentValues();
        vals.put("id", -32L);
        vals.put("file_id", -32L);
        vals.put("server_id", "FFFFFFFFFFFFFFFFFFFFFF");
        vals.put("parent_id", -30L);	   
        vals.put("parent_file_id", -30L);	   
        vals.put("file_name", ZumoDroid.getInstance().getResources().getString(R.string.external_sdcard));	
        vals.put("type", "folder");
        vals.put("size", 0);		
        vals.put("category", FileCategory.Other.ordinal());		
        vals.put("digest", (String)null);		
        vals.put("preview_type", (String)null);		
        vals.put("preview_url", (String)null);		
        vals.put("last_modified", 0);		
        vals.put("last_fetched", 0);		
        vals.put("file_cached", true);
        vals.put("preview_cached", false);
        vals.put("thumbnail_cached", false);
        vals.put("user_downloaded", false);

        return new ZumoFile(vals);	
    }

    /**
     * Builds the Downloads shortcut -33 under -30. Queries on it are redirected to the MediaStore
     * row of getDownloadDirPath.
     */
    private static ZumoFile getDownloadDirShortcut(){

        ContentValues vals = new ContentValues();

        vals.put("id", -33L);
        vals.put("file_id", -33L);
        vals.put("server_id", "FFFFFFFFFFFFFFFFFFFFFF");
        vals.put("parent_id", -30L);	   
        vals.put("parent_file_id", -30L);	   
        vals.put("file_name", ZumoDroid.getInstance().getResources().getString(R.string.shortcut_to_ondevice_downloads));	
        vals.put("type", "folder");
        vals.put("size", 0);		
        vals.put("category", FileCategory.Other.ordinal());		
        vals.put("digest", (String)null);		
        vals.put("preview_type", (String)null);		
        vals.put("preview_url", (String)null);		
        vals.put("last_modified", 0);		
        vals.put("last_fetched", 0);		
        vals.put("file_cached", true);
        vals.put("preview_cached", false);
        vals.put("thumbnail_cached", false);
        vals.put("user_downloaded", false);

        return new ZumoFile(vals);		
    }

    /**
     * Return the path of the external (removable) storage card.
     * 
     * @param required - true returns the alternate external storage even when it is not mounted,
     *                   and falls back to a default path when no card is found.
     * @return the path, or null if none was found and required is false
     */
    public static String getExtSdCardPath(boolean required)
    { 
        String path = null;

        // The alternate storage from MotoUtils is tried first. It is accepted if it exists and is
        // either required or currently mounted.
        File externalAltStorageDir = MotoUtils.getExternalAltStorageDirectory(); 
        if (externalAltStorageDir != null 
               && (required || Environment.MEDIA_MOUNTED.equals(MotoUtils.getExternalAltStorageState()))  
            ) 
        {   // equipped with alternate external storage
            path = externalAltStorageDir.getAbsolutePath();
            return path;
        }

        // The primary storage path is read here so the mount scan can skip it.
        String path0 = Environment.getExternalStorageDirectory().getPath();
        if (required) {
            path = "/storage/sdcard1"; // default place
        }
        BufferedReader br;
        try {
            // If /proc/mounts cannot be opened, the result is null, or the default path when
            // required is true.
            br = new BufferedReader(new FileReader("/proc/mounts"));
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Fails to open /proc/mounts file");
            return path;
        }

        String line;
        try {
            while((line = br.readLine()) != null) {
                // Each /proc/mounts line lists the device, then the mount point, separated by
                // spaces. Only block devices mounted under /mnt/ or /storage/ are considered.
                String[] blocks = line.split(" ");
                if (blocks[0].startsWith("/dev/block/")) {
                    if (blocks[1].startsWith("/mnt/") || blocks[1].startsWith("/storage/")) {
                        // Splitting /storage/sdcard1 gives "", "storage" and "sdcard1", three
                        // parts. So only mount points one level deep match, and
                        // /storage/emulated/0 (four parts) is skipped.
                        String[] str = blocks[1].split("/");
                        // skip the primary external storage path
                        if (str.length == 3 && !blocks[1].equals(path0)) { 
                            // it is the path of external storage card
                            path = blocks[1];
                            // The first matching mount point wins, and the remaining lines are not
                            // read.
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On a read error, any path already chosen, or the default, is still returned.
            Log.w(TAG, "Fails to read /proc/mounts file");
        }

        try {
            // Failures while closing the reader are ignored, so they cannot change the result.
            br.close();
        } catch (IOException e) {
        }
        return path;
    }

    /**
     * The user setting decides whether the Downloads directory comes from alternate storage.
     */
    public static String getDownloadDirPath() {
        return Storage.getMediaStorageDirectory(UserSettings.getShouldUseAltStorageForDownload(), Storage.StorageType.Downloads).getAbsolutePath();
    }
    
    public static void removeFromMediaStore(String fileName) {
		// Uses the application instance's resolver, so no Context parameter is needed.
		ContentResolver cr = ZumoDroid.getInstance().getContentResolver();
		StringBuilder selection = new StringBuilder(1024);
		// Backslash is escaped first, so the backslashes added for % and _ are not doubled. This
		// makes the characters match literally under ESCAPE '\'; for example, /sdcard/my_dir
		// becomes /sdcard/my\_dir/%.
		selection.append(fileName.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")).append("/%");
		String[] selectionArgs = new String[] { fileName, selection.toString() };
		// Matches the row whose path equals fileName and every row under it, since callers pass
		// a directory whose contents were deleted.
		int count = cr.delete(EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ? OR "
				+ MediaStore.Images.Media.DATA + " like ? ESCAPE '\\' ",
				selectionArgs);
		// Only the number of deleted rows is logged; nothing is returned to the caller.
		Log.i(TAG, "rows in media store deleted = " + count);
	}
}
