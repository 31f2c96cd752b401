/*
 * Stands in for the platform media provider in Robolectric tests: onCreate builds seven tables in
 * a private in-memory SQLite database. Every query, insert, delete and update first turns its
 * content URI into a table and an optional row filter through target, then hands the rest to
 * SQLite. The URI's filter is joined with the caller's selection by and, so a caller can narrow an
 * id or owner filter but never widen it. install must run before any resolver call can reach the
 * provider.
 */
package com.elrador.droid.autoupload;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test double for the device's MediaStore (authority "media"): images, video and audio rows,
 * genres and playlists with their members, kept in an in-memory SQLite database. Selections and
 * sort orders go to SQLite as given; inserts and deletes notify observers of the table's URI.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Created in onCreate and used by every operation; it lives only as long as this provider, so
     * each install starts with empty tables.
     */
    private SQLiteDatabase db;

    /** Registers a fresh store as the "media" provider. */
    public static FakeMediaStore install() {
        // create("media") attaches the provider to the "media" authority and runs onCreate, so
        // resolver calls on MediaStore URIs land here.
        return Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // One column list shared by the images, video and audio tables; AUTOINCREMENT keeps SQLite
        // from reusing the id of a deleted row.
        String media = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, datetaken INTEGER,"
                + " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, title TEXT, artist TEXT,"
                + " album TEXT, composer TEXT, track INTEGER, year INTEGER, duration INTEGER)";
        db.execSQL("CREATE TABLE images " + media);
        db.execSQL("CREATE TABLE video " + media);
        db.execSQL("CREATE TABLE audio " + media);
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genres_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** Table and row filter for external/{images,video,audio}/media[/id] and audio/{genres,playlists}[/id/members]. */
    private String[] target(Uri uri) {
        List<String> p = uri.getPathSegments();
        // Chooses the table from the segment after "external"; for audio, the next segment chooses
        // genres or playlists unless it is "media". For example,
        // external/audio/playlists/4/members gives playlists, and external/images/media gives
        // images; p.get(2) is read only when p.get(1) is "audio".
        String table = p.get(1).equals("audio") && !p.get(2).equals("media") ? p.get(2) : p.get(1);
        if (p.size() == 5) {
            // Five segments mean an .../id/members URI, so the example above yields
            // playlists_members and "owner=4". Parsing means only a number reaches the filter, and
            // a non-numeric segment throws NumberFormatException.
            return new String[] {table + "_members", "owner=" + Long.parseLong(p.get(3))};
        }
        // Four segments carry a row id, as in external/audio/media/9 giving "_id=9"; three
        // segments give no filter and the whole table is used.
        return new String[] {table, p.size() == 4 ? "_id=" + Long.parseLong(p.get(3)) : null};
    }

    private static String and(String a, String b) {
        // Null on both sides gives null, so SQLite gets no WHERE clause; otherwise each side is
        // wrapped so an OR stays inside its group, e.g. "_id=3" and "a=1 OR b=2" give "(_id=3) AND
        // (a=1 OR b=2)".
        return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] t = target(uri);
        // The URI filter has no ? placeholders, so args still bind in order to the caller's
        // selection.
        return db.query(t[0], projection, and(t[1], selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        if (t[0].endsWith("_members")) {
            // Member rows take their owner from the URI, overwriting any owner in values; the
            // caller's ContentValues object is changed.
            values.put("owner", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = db.insert(t[0], null, values);
        // Observers of this URI, and of an ancestor URI watched with descendants included, hear of
        // the new row.
        getContext().getContentResolver().notifyChange(uri, null);
        // If SQLite rejects the row, db.insert returns -1 and that is what gets appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        int n = db.delete(t[0], and(t[1], selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = target(uri);
        // Returns SQLite's count of changed rows; no change notification is sent from here.
        return db.update(t[0], values, and(t[1], selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
