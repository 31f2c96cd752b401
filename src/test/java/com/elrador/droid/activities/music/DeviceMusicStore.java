/*
 * Stands in for the platform media provider in tests, backed by an in-memory SQLite database that
 * onCreate builds. The audio, images and video tables share one column set, a file view exposes
 * the images, and the artists and albums views are grouped from audio. Genres and playlists each
 * have a member table. install() registers the provider under the media authority, and addSong and
 * addPhoto fill rows through insert. Every query, insert, delete and update maps the URI to a
 * table and row filter with target() and merges the caller's selection with where().
 */
package com.elrador.droid.activities.music;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test double for the device's MediaStore (authority "media") as the music screens read it: audio
 * rows with their artists and albums, genres and playlists with members, and image and video rows;
 * the files table (external/file) holds the images.
 * Like the platform provider it wraps the selection in parentheses, so a selection may close them
 * to group rows.
 */
public class DeviceMusicStore extends ContentProvider {
    /**
     * In-memory database set up by onCreate; the provider must be created before any query.
     */
    private SQLiteDatabase db;

    public static DeviceMusicStore install() {
        // Builds and creates the provider under authority media, so content URIs of that authority
        // reach this instance.
        return Robolectric.buildContentProvider(DeviceMusicStore.class).create("media").get();
    }

    /** Adds a song whose file lies at path; returns its MediaStore id. */
    public long addSong(String path, String artist, String album, String title, int track) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, path);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.TRACK, track);
        // Duration, size and type are the same for every song; only the path and tags vary per
        // call.
        v.put(MediaStore.Audio.Media.DURATION, 200000);
        v.put(MediaStore.Audio.Media.SIZE, 1000);
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        // insert returns the row URI with the new id appended, which parseId reads back.
        return ContentUris.parseId(insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
    }

    /** Adds a picture as the media scanner does: bucket id and name from its folder; returns its id. */
    public long addPhoto(File file, long taken) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getPath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        v.put(MediaStore.Images.Media.TITLE, file.getName());
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.SIZE, file.length());
        v.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        // The column holds seconds, while File.lastModified gives milliseconds.
        v.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        // The bucket id is the hash of the lower-cased parent path, so pictures in one folder
        // share a bucket, as do folders whose paths differ only in case.
        v.put(MediaStore.Images.Media.BUCKET_ID, file.getParent().toLowerCase().hashCode());
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        v.put(MediaStore.Images.Media.ORIENTATION, 0);
        return ContentUris.parseId(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
    }

    @Override
    public boolean onCreate() {
        // A null path makes SQLite keep the database in memory, so every provider instance starts
        // empty.
        db = SQLiteDatabase.create(null);
        // One column set serves all three media tables, so any media projection can query any of
        // them.
        String media = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, title TEXT,"
                + " duration INTEGER, composer TEXT, track INTEGER, year INTEGER, artist TEXT, album TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, width INTEGER, height INTEGER, orientation INTEGER,"
                + " latitude REAL, longitude REAL)";
        db.execSQL("CREATE TABLE audio " + media);
        db.execSQL("CREATE TABLE images " + media);
        db.execSQL("CREATE TABLE video " + media);
        // The file view exposes only image rows, so external/file queries see photos and never
        // audio or video.
        db.execSQL("CREATE VIEW file AS SELECT * FROM images");
        // Each artist row takes the lowest song id of that artist as its _id; one artist with two
        // songs on two albums gives number_of_tracks 2 and number_of_albums 2.
        db.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist, COUNT(*) AS number_of_tracks,"
                + " COUNT(DISTINCT album) AS number_of_albums FROM audio GROUP BY artist");
        // Albums group by name only, so songs with a NULL album form one group; with a single MIN
        // aggregate, SQLite takes the bare artist column from the lowest-id row.
        db.execSQL("CREATE VIEW albums AS SELECT MIN(_id) AS _id, album, artist, NULL AS album_art FROM audio GROUP BY album");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genres_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** Table and row filter of external/{audio,images,video}/media[/id], external/file, audio/{artists,albums,genres,playlists}[/id/members]. */
    private String[] target(Uri uri) {
        // Path segments start after the authority: external/audio/media/7 gives [external, audio,
        // media, 7].
        List<String> p = uri.getPathSegments();
        // Under audio, a third segment other than media names the table (artists, albums, genres,
        // playlists); otherwise the second segment is the table: audio/media gives audio, and
        // external/file gives file without reading a third segment.
        String table = p.get(1).equals("audio") && !p.get(2).equals("media") ? p.get(2) : p.get(1);
        // Five segments mean external/audio/<genres|playlists>/<id>/members: the member table
        // filtered by owner, e.g. playlists/3/members gives playlists_members with owner=3.
        if (p.size() == 5) {
            return new String[] {table + "_members", "owner=" + Long.parseLong(p.get(3))};
        }
        // Four segments carry a row id; shorter paths have no filter. parseLong throws on a
        // non-numeric id, so only a number reaches the SQL.
        return new String[] {table, p.size() == 4 ? "_id=" + Long.parseLong(p.get(3)) : null};
    }

    /**
     * With only a selection the result is (b); with both it is a AND (b); with neither it is null,
     * meaning all rows. Wrapping b in parentheses is what lets a selection that closes them group
     * rows.
     */
    private static String where(String a, String b) {
        return a == null ? (b == null ? null : "(" + b + ")") : b == null ? a : a + " AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] t = target(uri);
        // No group-by or having; sort goes to SQLite unchanged as the ORDER BY.
        return db.query(t[0], projection, where(t[1], selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        if (t[0].endsWith("_members")) {
            // Member rows take their owner from the URI's id segment, so callers need not put it
            // in values.
            values.put("owner", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = db.insert(t[0], null, values);
        // Observers registered on this URI are told of the new row.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        int n = db.delete(t[0], where(t[1], selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri);
        // Unlike insert and delete, update sends no change notification.
        return db.update(t[0], values, where(t[1], selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
