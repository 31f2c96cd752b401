/*
 * Rebuilds the local tables of on-device music and playlists from the Android MediaStore. Each
 * intent's action picks the work: "music", "playlists", or a null action for both; any other
 * action does nothing. For music, rows written earlier with the marker server id are deleted
 * first. Genre lookups are then built so processMusicEntries can tag each song, and every audio
 * row becomes a SongInfo that is bulk-inserted in batches. Playlists follow the same
 * delete-then-rebuild pattern, saving one Playlist per MediaStore playlist, and mGenreCollections
 * is filled before it is read within the same intent.
 */
package com.elrador.droid.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.elrador.db.Database;
import com.elrador.droid.utils.Storage;
import com.elrador.file.Playlist;
import com.elrador.file.SongInfo;
import com.elrador.sync.local.GenreCollections;
import com.elrador.sync.local.PlaylistCollections;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMusicSyncService extends IntentService {
    private static final String TAG = LocalMusicSyncService.class.getSimpleName();

    /**
     * Filled by processGenreCollections and read once per song in processMusicEntries; it stays
     * null until the first music sync.
     */
    private GenreCollections mGenreCollections = null;

    /**
     * Columns requested from MediaStore; processMusicEntries looks each one up by name, so their
     * order here does not matter.
     */
    private static final String[] AUDIO_PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.COMPOSER,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM
    };


    public LocalMusicSyncService(String name) {
        super(name);
    }

    /**
     * The no-argument form lets the platform create the service; the name labels the IntentService
     * worker thread.
     */
    public LocalMusicSyncService() {
        super(LocalMusicSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            final String collection = intent.getAction();
            // Deleting before inserting keeps a repeated sync from duplicating rows, and genres
            // are built before songs because each song looks up its genre.
            if (collection == null || (collection != null && collection.equals("music"))) {
                removeExistingEntries("music");
                processGenreCollections();
                processMusicEntries();
            }

            if (collection == null || (collection != null && collection.equals("playlists"))) {
                removeExistingEntries("playlists");
                processPlaylistCollections();
            }

        } catch (Exception e) {
            // An exception ends this intent's work after printing the stack trace; later intents
            // are still handled.
            e.printStackTrace();
        }
    }

    /**
     * Deletes only rows whose server_id equals the marker that processMusicEntries and
     * processPlaylistCollections write, so rows with other server ids survive. A null collection
     * clears both tables, and without a Database instance it only logs a warning.
     */
    private void removeExistingEntries(final String collection) {
        final Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot update table in non-existent database.");
        } else {
            if (collection == null || collection.equals("music")) {
                int rowsDeleted = database.getSQLite().delete(new SongInfo().getTableName(), "server_id=?", new String[]{"FFFFFFFFFFFFFFFFFFFFFF"});
                Log.i(TAG, "Removed " + rowsDeleted + " local songs before re-sync");
            }

            if (collection == null || collection.equals("playlists")) {
                int rowsDeleted = database.getSQLite().delete(new Playlist().getTableName(), "server_id=?", new String[]{"FFFFFFFFFFFFFFFFFFFFFF"});
                Log.i(TAG, "Removed " + rowsDeleted + " local playlists before re-sync");
            }
        }
    }

    private void processMusicEntries() {
        final ContentResolver contentResolver = getContentResolver();
        final List<SongInfo> songs = new ArrayList<SongInfo>();
        // cachePath is null when no cache directory is returned; in that case every song below is
        // marked as a user download.
        final File cacheFile = Storage.getStorageDirectory(Storage.StorageType.MusicCache);
        final String cachePath = cacheFile == null ? null : cacheFile.getAbsolutePath();
        // Sorting by _ID means songs are inserted in MediaStore id order.
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, null, null, MediaStore.Audio.Media._ID);

        try {
            // A null or empty cursor inserts nothing and skips the final flush.
            if (cursor != null && cursor.moveToFirst()) {
                final int fileIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                final int artistNameColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                final int albumNameColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                final int songNameColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                final int trackNumberColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
                final int lastModifiedColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                final int fileSizeColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                final int yearColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
                final int localPathColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                final int durationColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

                do {
                    // Check to see if it is a user download.  There isn't a specific column in MediaStore, so
                    // the most reasonable check is to see if the file exists in the cached directory on the SD Card.
                    String localPath = cursor.getString(localPathColumnIndex);
                    // Keeps the text after the last slash, e.g. /sdcard/Music/a.mp3 gives a.mp3. A
                    // path with no slash is kept whole, and a null path gives an empty name.
                    String fileName = localPath == null ? "" : (localPath.lastIndexOf('/') == -1 ? localPath : localPath.substring(localPath.lastIndexOf('/') + 1));
                    int duration = 0;
                    try {
                        // The duration column is divided by 1000, so 245300 becomes 245. A value
                        // too large for int leaves duration at 0 through the caught exception.
                        duration = safeLongToInt(cursor.getLong(durationColumnIndex) / 1000);
                    } catch (IllegalArgumentException e) {
                        // Handled in default assignment of duration.
                    }
                    final int trackNumber = cursor.getInt(trackNumberColumnIndex);
                    // The track column is split as disc*1000+track, e.g. 2005 gives disc 2 and
                    // track 5; zero or negative gives 0 for both.
                    final int track = trackNumber > 0 ? trackNumber % 1000 : 0;
                    final int disc = trackNumber > 0 ? trackNumber / 1000 : 0;

                    SongInfo song = new SongInfo();
                    song.setFileId(cursor.getLong(fileIdColumnIndex));
                    // This marker server id is what removeExistingEntries matches on the next
                    // sync.
                    song.setServerId("FFFFFFFFFFFFFFFFFFFFFF");
                    song.setMediaId(cursor.getLong(fileIdColumnIndex));
                    song.setAlbumArtist("");
                    song.setArtist(cursor.getString(artistNameColumnIndex));
                    song.setAlbum(cursor.getString(albumNameColumnIndex));
                    song.setTitle(cursor.getString(songNameColumnIndex));
                    song.setFileName(fileName);
                    // Relies on processGenreCollections having run earlier in onHandleIntent;
                    // otherwise mGenreCollections is null.
                    song.setGenre(mGenreCollections.getGenre(cursor.getLong(fileIdColumnIndex)));
                    song.setDisk(disc);
                    song.setTrack(track);
                    song.setLength(duration);
                    song.setDrmProtected(false);
                    song.setAmgId("");
                    song.setLastModified(cursor.getLong(lastModifiedColumnIndex));
                    song.setFileSize(cursor.getLong(fileSizeColumnIndex));
                    song.setYear(cursor.getInt(yearColumnIndex));
                    // Set after the other fields, so createChecksum sees the fully filled-in song.
                    song.setChecksum(SongInfo.createChecksum(song));
                    song.setFileCached(true);
                    // A song counts as a user download unless its path starts with the cache
                    // directory path; a missing path or cache path also counts as a user download.
                    if (localPath == null || cachePath == null) {
                        song.setUserDownload(true);
                    } else {
                        song.setUserDownload(!localPath.startsWith(cachePath));
                    }

                    songs.add(song);
                    // Flushes every 200 songs. The call after the loop with size 1 writes any
                    // remainder, so 450 songs go in as 200, 200 and 50.
                    insertCheck(songs, 200);
                } while (cursor.moveToNext());

                insertCheck(songs, 1);
            }
        } finally {
            if (cursor != null) {
                // Closed in finally, so the cursor is released even when an insert throws.
                cursor.close();
            }
        }
    }

    private void processGenreCollections() {
        mGenreCollections = new GenreCollections(this);
        mGenreCollections.processCollection();
    }

    private void processPlaylistCollections() {
        final PlaylistCollections playlists = new PlaylistCollections(this);
        playlists.processCollection();
        // Each playlist id becomes one saved Playlist, with its name and member list looked up by
        // the same id in the two maps.
        for (Long playlistId : playlists.getCollectionMap().keySet()) {
            final Playlist playlist = new Playlist();
            playlist.setServerId("FFFFFFFFFFFFFFFFFFFFFF");
            playlist.setPlaylistId(playlistId);
            playlist.setName(playlists.getCollectionMap().get(playlistId));
            playlist.setTracks(playlists.getCollectionMembersMap().get(playlistId));
            playlist.save();
        }
    }

    /**
     * Returns l as an int, or throws when it lies outside the int range; processMusicEntries
     * catches that and keeps the duration at 0.
     */
    private static int safeLongToInt(long l) throws IllegalArgumentException {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    /**
     * Writes and clears the list once it holds at least requiredSize songs. With requiredSize 1,
     * any non-empty list is written; an empty list is left alone.
     */
    private static void insertCheck(final List<SongInfo> songs, final int requiredSize) {
        if (songs.size() >= requiredSize) {
            SongInfo.performBulkInsert(SongInfo.getInsertHelper(), songs);
            songs.clear();
        }
    }

}
