package com.elrador.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.LocalContent;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoNode {
    /**
     * Only these columns are fetched, so getZumoVideo has no width or height to read and stores 0
     * for both.
     */
    private static final String[] mProjections = new String[] {
        Video.VideoColumns._ID,             //0
        Video.VideoColumns.DISPLAY_NAME,    //1
        Video.VideoColumns.DURATION,        //2
        Video.VideoColumns.DATE_TAKEN,      //3
        Video.VideoColumns.SIZE,            //4
        Video.VideoColumns.DATE_MODIFIED,   //5
    };

    public static List<ZumoVideo> getAllVideos(Context context, int size, int offset) {
        // LIMIT and OFFSET ride on the sort order so the provider returns one page, e.g. size 20
        // and offset 40 give rows 41 to 60, newest first.
        final String sortOrder = Video.VideoColumns.DATE_MODIFIED + " DESC LIMIT " + size + " OFFSET " + offset;
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(
                Video.Media.EXTERNAL_CONTENT_URI,
                mProjections,
                null,
                null,
                sortOrder);

        // Stays empty when the cursor is null or has no rows.
        List<ZumoVideo> videos = new ArrayList<ZumoVideo>();

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        videos.add(getZumoVideo(c));
                    } while (c.moveToNext());
                }
            }
            finally {
                c.close();
            }
        }
        return videos;
    }

    public static ZumoVideo getById(Context context, long id) {
        ZumoVideo video = null;

        final ContentResolver cr = context.getContentResolver();
        // The id is concatenated into the selection, so no selection arguments are passed.
        final String where = Video.VideoColumns._ID + "=" + id;

        Cursor c = cr.query(
                Video.Media.EXTERNAL_CONTENT_URI,
                mProjections,
                where,
                null,
                null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    video = getZumoVideo(c);
                }
            }
            finally {
                c.close();
            }
        }
        return video;
    }

    public static List<IndexCount> getVideoIndexCounts(Context context) {
        // Each result row holds the uppercased first character of the display name as
        // section_index and the number of videos sharing it.
        final String[] projections = new String[] {
                "substr(upper(" + Video.VideoColumns.DISPLAY_NAME + "),1,1) AS section_index",
                "count(*) AS count",
        };
        final ContentResolver cr = context.getContentResolver();
        // The always-true selection closes the parenthesis the provider places around it and opens
        // a new one, turning the query into a GROUP BY on section_index; the sort order then
        // orders the groups by that character.
        Cursor c = cr.query(
                Video.Media.EXTERNAL_CONTENT_URI,
                projections,
                Video.VideoColumns._ID + "=" + Video.VideoColumns._ID + ") GROUP BY (section_index",
                null,
                "section_index");

        final List<IndexCount> indexCounts = new ArrayList<IndexCount>();

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    // Counts for every digit section are summed into a single "#" entry.
                    int numberCount = 0;
                    do {
                        DatabaseUtils.cursorRowToContentValues(c, values);
                        String sectionIndex = values.getAsString("section_index");
                        int count = values.getAsInteger("count");
                        // Example: groups 1:2, 7:3 and A:5 yield A:5 followed by #:5, because the
                        // digit total is appended after the loop.
                        if (sectionIndex.charAt(0) >= '0' && sectionIndex.charAt(0) <= '9') {
                            numberCount += count;
                        }
                        else {
                            indexCounts.add(new IndexCount(sectionIndex, count));
                        }
                        // The same ContentValues is reused for every row, so it is cleared before
                        // the next one.
                        values.clear();
                    } while (c.moveToNext());
                    if (numberCount > 0) {
                        indexCounts.add(new IndexCount("#", numberCount));
                    }
                }
            }
            finally {
                c.close();
            }
        }
        return indexCounts;
    }

    public static String getVideoStreamURI(Context context, ZumoFile video) {
        // Returns null unless LocalContent.isLocal accepts the server id and the video table has a
        // row for the file id.
        String path = null;

        //Any local video file is streamed from local
        if (LocalContent.isLocal(video.getServerId())) {
            //Get actual path in file system
            String[] projections = new String[] {
                Video.VideoColumns._ID,
                Video.VideoColumns.DATA,
            };
            String where = Video.VideoColumns._ID + "=" + video.getFileId();
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(
                    Video.Media.EXTERNAL_CONTENT_URI,
                    projections,
                    where,
                    null,
                    null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        ContentValues vals = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, vals);
                        String origPath = vals.getAsString(Video.VideoColumns.DATA);
                        // Uri.encode with "/" allowed keeps path separators while escaping other
                        // characters, e.g. a space becomes %20.
                        path = "file://" + Uri.encode(origPath, "/");
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        return path;
    }

    private static ZumoVideo getZumoVideo(final Cursor c) {
        ContentValues vals = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, vals);

        ContentValues values = new ContentValues();
        // id, file_id and metadata_id all take the MediaStore row id, whereas LocalPhotoInfo
        // stores -1 as id.
        long id = vals.getAsLong(Video.VideoColumns._ID);
        String fileName = vals.getAsString(Video.VideoColumns.DISPLAY_NAME);
        // Example: "7 Days.mp4" gives "#" and "holiday.mp4" gives "H", the same sections
        // getVideoIndexCounts reports.
        String sectionIndex = fileName.charAt(0) >= '0' && fileName.charAt(0) <= '9' ?
            "#" : fileName.substring(0,1).toUpperCase();

        values.put("id", id);
        values.put("file_id", id);
        values.put("metadata_id", id);
        values.put("server_id", "FFFFFFFFFFFFFFFFFFFFFF");
        values.put("file_name", fileName);
        values.put("length", vals.getAsInteger(Video.VideoColumns.DURATION));
        values.put("width", 0);
        values.put("height", 0);
        values.put("can_open", true);
        values.put("audio_streams", (String) null);
        values.put("subtitle_streams", (String) null);
        values.put("date_taken", vals.getAsLong(Video.VideoColumns.DATE_TAKEN));
        values.put("drm", false);
        values.put("size", vals.getAsLong(Video.VideoColumns.SIZE));
        // DATE_MODIFIED is in seconds, so multiplying by 1000 gives milliseconds, as in
        // LocalPhotoInfo.
        values.put("last_modified", vals.getAsLong(Video.VideoColumns.DATE_MODIFIED) * 1000);
        values.put("section_index", sectionIndex);

        values.put("file_cached", true);
        values.put("user_downloaded", true);

        return new ZumoVideo(values);
    }

    public static long getTotalVideos(Context context) {
        // The aggregate projection makes the provider return one row holding the number of
        // distinct video ids; count stays 0 without a cursor or row.
        String[] projections = new String[] {"COUNT(DISTINCT(_ID))"};
        long count = 0;
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projections, null, null, null);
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
}
