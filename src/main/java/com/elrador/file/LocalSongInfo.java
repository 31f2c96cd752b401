package com.elrador.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LruCache;

import com.elrador.api.interfaces.ZumoSongBase;
import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.constants.FileCategory;
import com.elrador.constants.MusicSort;
import com.elrador.droid.utils.IndexUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.sync.local.GenreCollections;
import com.elrador.utils.TypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Contains the file attribute information on a song in storage.
 *
 * For the local phone, this is all done relative to the MediaStore database.
 *
 * The specific projection we hit MediaStore with is defined below, with all
 * of the information we need for providing specific song info, and we otherwise
 * leave it to the query routines for task-specific info (e.g.: genres).
 */
public class LocalSongInfo implements ZumoSongBase {

    private static final String TAG = LocalSongInfo.class.getSimpleName();

    /* Constant values for the purpose of grabbing music properties from Media Store. */
    private static final String AUDIO_PROJECTION[] = new String[] {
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

    /* Hold onto the values we pulled from the sources above. */
    private ContentValues mValues = new ContentValues();

    /*
     * This is a small cache of list requests based on the parameters that were passed in.
     * Retrieving items from the cache takes constant time.
     *
     * Note: This cache is cleared by clearCaches().
     */
    private static LruCache<RequestKey, List<LocalSongInfo>> mRequestCache =
            new LruCache<RequestKey, List<LocalSongInfo>>(10);

    /*
     * This is a small cache of index count requests based on the parameters that were
     * passed in.
     *
     * Note: This cache is cleared by clearCaches().
     */
    private static LruCache<RequestKey, List<IndexCount>> mIndexRequestCache =
            new LruCache<RequestKey, List<IndexCount>>(4);


    /* Cached genre collections, built on first use. */
    private static GenreCollections mGenreCollectionsCache = null;

    /**
     * Returns a list of songs based on the passed-in parameters.
     *
     * @param context Context in which to get the song list.
     * @param artist Name of artist to filter the song list on (null for all artists).
     * @param album Name of album to filter the song list on (null for all albums).
     * @param genre Name of genre to filter the song list on (null for all
     *                genres).
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @param limit Max number of songs to return in the list (-1 for no limit).
     * @param offset Number of songs to skip in the list (-1 for 0).
     * @param sorting Methods to sort the songs by (null for default sort).
     * @return List of songs ordered by the given 'sorting' parameter.
     */
    public static List<LocalSongInfo> getSongs(final Context context,
                                               final String artist,
                                               final String album,
                                               final String genre,
                                               final ViewFilter viewFilter,
                                               final int limit,
                                               final int offset,
                                               final MusicSort sorting) {
        return getSongsInternal(context,
                                artist,
                                album,
                                genre,
                                viewFilter,
                                limit,
                                offset,
                                sorting);
    }

    /**
     * Returns a list of the song counts grouped by song title index.
     */
    public static List<IndexCount> getSongCountsByTitleIndex(final Context context,
                                                             final String artist,
                                                             final String album,
                                                             final String genre,
                                                             final ViewFilter viewFilter) {
        // Check in the caches, return results from there if they exist. Otherwise, retrieve the
        // counts the normal way and add them to the cache that is appropriate before returning it.
        return getSongsCountsByIndexInternal(context,
                                             artist,
                                             album,
                                             genre,
                                             viewFilter,
                                             Type.TITLE);
    }

    /**
     * Returns a list that contains just the artist names and dummy song info
     * for all the artists that meet the given criteria.
     *
     * @param context Current context in which to get the key list.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @param limit Max number of entries to return in the list (-1 for no limit).
     * @param offset Number of entries to skip in the list (-1 for none).
     * @return List of artist names.
     */
    public static List<LocalSongInfo> getArtistInfos(final Context context,
                                                     final ViewFilter viewFilter,
                                                     final int limit,
                                                     final int offset) {
        return getInfosInternal(context,
                                null,           // Artist (not needed in this case)
                                viewFilter,
                                limit,
                                offset,
                                Type.ARTIST);
    }

    /**
     * Returns a list of the artist counts grouped by title index.
     *
     * @param context Current context in which to get the key list.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Set of counts for each title index.
     */
    public static List<IndexCount> getArtistCountsByTitleIndex(final Context context,
                                                               final ViewFilter viewFilter) {
        // Check in the caches, return results from there if they exist. Otherwise, retrieve the
        // counts the normal way and add them to the cache that is appropriate before returning it.
        return getSongsCountsByIndexInternal(context,
                                             null,          // Artist (not needed here)
                                             null,          // Album (not needed here)
                                             null,          // Genre (not needed here)
                                             viewFilter,
                                             Type.ARTIST);
    }

    /**
     * Returns a list that contains just the album names and dummy song info
     * for all the albums that meet the given criteria.
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of the artist to get the album names for.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @param limit Max number of entries to return in the list (-1 for no limit).
     * @param offset Number of entries to skip in the list (-1 for none).
     * @return List of album names.
     */
    public static List<LocalSongInfo> getAlbumInfos(final Context context,
                                                    final String artist,
                                                    final ViewFilter viewFilter,
                                                    final int limit,
                                                    final int offset){
        return getInfosInternal(context,
                                artist,
                                viewFilter,
                                limit,
                                offset,
                                Type.ALBUM);
    }

    /**
     * Returns a list of the album counts grouped by title index for the given artist.
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of the artist to get the album counts for.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Set of album counts for each title index.
     */
    public static List<IndexCount> getAlbumCountsByTitleIndex(final Context context,
                                                              final String artist,
                                                              final ViewFilter viewFilter) {
        // Check in the caches, return results from there if they exist. Otherwise, retrieve the
        // counts the normal way and add them to the cache that is appropriate before returning it.
        return getSongsCountsByIndexInternal(context,
                                             artist,
                                             null, // Album (not needed here)
                                             null, // Genre (not needed here)
                                             viewFilter,
                                             Type.ALBUM);
    }

    /**
     * Returns the total count of all the songs in the library.
     *
     * @param context Current context in which to get the key list.
     * @return Total song count.
     */
    public static long getTotalSongs(final Context context) {
        return getTotalSongs(context, ViewFilter.getUnfilteredViewFilter());
    }

    /**
     * Returns the total count of all the songs in the library.
     *
     * @param context Current context in which to get the key list.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Total song count.
     */
    public static long getTotalSongs(final Context context, final ViewFilter viewFilter) {
        return getTotalSongs(context,
                             null,      // Artist (not needed here)
                             null,      // Album (not needed here)
                             viewFilter);
    }

    /**
     * Returns the total count of all the songs in the library.
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of artist to filter the song list on (null for all
     *               artists).
     * @param album Name of album to filter the song list on (null for all
     *              albums).
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Total song count.
     */
    public static long getTotalSongs(final Context context,
                                     final String artist,
                                     final String album,
                                     final ViewFilter viewFilter) {
        // Get the song count for the selected items.
        return getTotalSongs(context, artist, album, null, viewFilter);
    }

    /**
     * Returns the total count of all the songs in the library.
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of artist to filter the song list on (null for all artists).
     * @param album Name of album to filter the song list on (null for all albums).
     * @param genre Name of genre to filter the song list on (null for all
     *                genres).
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Total song count.
     */
    public static long getTotalSongs(final Context context,
                                     final String artist,
                                     final String album,
                                     final String genre,
                                     final ViewFilter viewFilter) {
        return getSongsCountInternal(context, artist, album, genre, viewFilter);
    }

    /**
     * Returns the full length (in seconds) of all the songs in the library.
     *
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Total song length
     */
    public static long getTotalSongDuration(final ViewFilter viewFilter) {
        // TODO: Not implemented.
        return 0;
    }

    /**
     * Returns the total count of all the artists in the library.
     *
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Total artist count.
     */
    public static long getTotalArtists(final Context context,
                                       final ViewFilter viewFilter) {

        // The count is the number of grouped artist rows with no limit or offset. It shares the
        // cached list with a getArtistInfos call that passes -1 for both.
        long tot = 0;
        List<LocalSongInfo> list = getInfosInternal(context,
                                                    null,           // Artist (not needed here)
                                                    viewFilter,
                                                    -1,             // no limit
                                                    -1,             // no offset
                                                    Type.ARTIST);
        if(list != null) {
            tot = list.size();
        }
        return tot;
    }

    /**
     * Returns the total count of all the albums in the library.
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of artist to filter the album list on (null for all
     *                artists).
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Total album count.
     */
    public static long getTotalAlbums(final Context context,
                                      final String artist,
                                      final ViewFilter viewFilter) {

        // The count is the number of grouped album rows for the artist with no limit or offset. It
        // shares the cached list with an unpaged getAlbumInfos call for the same artist.
        long tot = 0;
        List<LocalSongInfo> list = getInfosInternal(context,
                                                    artist,
                                                    viewFilter,
                                                    -1,             // no limit
                                                    -1,             // no offset
                                                    Type.ALBUM);
        if(list != null) {
            tot = list.size();
        }
        return tot;
    }

    /**
     * Returns the list genre counts grouped by genre name index.
     *
     * @param context Current context in which to get the key list.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Set of counts for each song genre index.
     */
    public static List<IndexCount> getGenreCountsByTitleIndex(final Context context,
                                                              final ViewFilter viewFilter){
        return getGenreCountsByIndexInternal(context, viewFilter);
    }

    /**
     * Returns a list that contains just the genre names (cast in LocalSongInfo
     * objects).
     *
     * @param context Current context in which to get the key list.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return List of genres (initialized only with the genre name).
     */
    public static List<LocalSongInfo> getGenres(final Context context,
                                                final ViewFilter viewFilter,
                                                final int limit,
                                                final int offset) {
        return getGenresInternal(context, viewFilter, limit, offset);
    }

    /**
     * Returns the total count of all the genres in the library.
     *
     * @param context Current context in which to get the key list.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Total genre count.
     */
    public static long getTotalGenres(final Context context,
                                      final ViewFilter viewFilter) {
        // Limit -1 and offset 0 give the same key as getGenreCountsByIndexInternal, so the total
        // and the index counts come from one cached list.
        return getGenresInternal(context, viewFilter, -1, 0).size();
    }

    /**
     * Returns whatever song information is available for the given file ID.
     *
     * @param context Current context in which to get the song info.
     * @param fileId ID of the file to get info for.
     * @return Set of attributes for the given song (null if file does not exist).
     */
    public static LocalSongInfo getSongById(final Context context,
                                            final long fileId) {
        List<LocalSongInfo> songs =
            getSongsByIdsInternal(context, new long[] { fileId });
        // Returns null unless exactly one row matched.
        return (songs != null && songs.size() == 1 ? songs.get(0) : null);
    }

    /**
     * Returns whatever song information is available for the given file IDs.
     *
     * @param context Current context in which to get the song info.
     * @param fileIds IDs of the files to get info for.
     * @return List of attributes for the found songs.
     */
    public static List<LocalSongInfo> getSongsByIds(final Context context,
                                                    final long[] fileIds) {
        return getSongsByIdsInternal(context, fileIds);
    }

    /**
     * Clears both request caches and the shared genre collections. No other code here removes
     * entries, so call this when MediaStore contents change.
     */
    public static void clearCaches() {
        // Clear the caches so we can start fresh without stale data.
        mRequestCache.evictAll();
        mIndexRequestCache.evictAll();
        mGenreCollectionsCache = null;
    }

    /**
     * Gets the file-ID for this endpoint.
     *
     * @return the file-ID.
     */
    @Override
    public long getFileId() {
        // getAsLong returns an object that is unboxed here, so reading a key that was never put
        // throws a NullPointerException. Entries from getInfosInternal set only file ID, server
        // ID, artist, album and, for artists, the counts. Genre entries set only genre, file ID
        // and server ID.
        return mValues.getAsLong("file_id");
    }

    /**
     * Sets the file-ID for this endpoint.
     *
     * @param fileId File-ID for this endpoint.
     */
    public void setFileId(long fileId) {
        mValues.put("file_id", fileId);
    }

    /* (non-Javadoc)
     * @see com.elrador.api.interfaces.ZumoSongBase#getServerId()
     */
    @Override
    public String getServerId() {
        return mValues.getAsString("server_id");
    }

    /**
     * Sets the unique ID corresponding to the server for this endpoint.
     *
     * @param serverId ID corresponding to the server for this endpoint.
     */
    public void setServerId(String serverId) {
        mValues.put("server_id", serverId);
    }

    /**
     * Sets the last modification time of this song.
     *
     * @param lastModified Last time this song was modified.
     */
    public void setLastModified(long lastModified) {
        mValues.put("last_modified", lastModified);
    }

    /**
     * Indicates whether or not this song is DRM protected.
     *
     * @return true if DRM protected.
     */
    @Override
    public boolean isDrmProtected() {
        // Same unboxing rule as getFileId; only entries from getSongs set this flag.
        return mValues.getAsBoolean("drm");
    }

    /**
     * Sets a flag indicating whether or not the file is protected with DRM.
     *
     * @param drmProtected True if DRM protected.
     */
    public void setDrmProtected(boolean drmProtected) {
        mValues.put("drm", drmProtected);
    }

    /**
     * Gets the 'genre' field of the song metadata.
     *
     * @return Name of the genre.
     */
    public String getGenre() {
        return mValues.getAsString("genre");
    }

    /**
     * Sets the 'genre' field of the song metadata.
     *
     * @param genre Name of the genre.
     */
    public void setGenre(String genre) {
        mValues.put("genre", genre);
    }

    /**
     * Sets the 'album_artist' field of the song metadata.
     *
     * @param albumArtist Name of the album artist.
     */
    public void setAlbumArtist(String albumArtist) {
        mValues.put("album_artist", albumArtist);
    }

    /**
     * Sets the 'artist' field of the song metadata.
     *
     * @param artist Name of the artist.
     */
    public void setArtist(String artist) {
        mValues.put("artist", artist);
    }

    /**
     * Gets the 'artist' field of the song metadata.
     *
     * @return the artist
     */
    @Override
    public String getArtist() {
        return mValues.getAsString("artist");
    }

    /**
     * Sets the 'album' field of the song metadata.
     *
     * @param album Name of the album.
     */
    public void setAlbum(String album) {
        mValues.put("album", album);
    }

    /**
     * Gets the 'album' field of the song metadata.
     *
     * @return album Name of the album.
     */
    @Override
    public String getAlbum() {
        return mValues.getAsString("album");
    }

    /**
     * Sets the 'title' field of the song metadata.
     *
     * @param title Title of the song.
     */
    public void setTitle(String title) {
        mValues.put("title", title);
    }

    /**
     * Gets the 'title' field of the song metadata.
     *
     * @return title Title of the song.
     */
    @Override
    public String getTitle() {
        return mValues.getAsString("title");
    }

    /**
     * Sets the 'disk' field of the song metadata.
     *
     * @param disk Disk number in which the track is grouped with.
     */
    public void setDisk(int disk) {
        mValues.put("disk", disk);
    }

    /**
     * Sets the 'track' field of the song metadata.
     *
     * @param track Index of the track.
     */
    public void setTrack(int track) {
        mValues.put("track", track);
    }

    /**
     * Gets the 'length' field of the song metadata.
     *
     * @return length Length of the song in seconds.
     */
    @Override
    public int getLength() {
        // Same unboxing rule as getFileId; only entries from getSongs set the length.
        return mValues.getAsInteger("length");
    }

    /**
     * Sets the 'length' field of the song metadata.
     *
     * @param length Length of the song in seconds.
     */
    public void setLength(int length) {
        mValues.put("length", length);
    }

    /**
     * Sets the 'year' field of the song metadata.
     *
     * @param year Year when the song was recorded/produced.
     */
    public void setYear(int year) {
        mValues.put("year", year);
    }

    /**
     * Sets the 'fileName' field of the song.
     *
     * @param fileName Name of the file for this song.
     */
    public void setFileName(String fileName) {
        mValues.put("file_name", fileName);
    }

    /**
     * Gets the 'checksum' field of the song.
     *
     * @return Checksum.
     */
    public String getChecksum() {
        return mValues.getAsString("checksum");
    }

    /**
     * Sets the 'checksum' field of the song.
     *
     * @param checksum Checksum.
     */
    public void setChecksum(String checksum) {
        mValues.put("checksum", checksum);
    }

    /**
     * Gets the 'size' field of the song - this indicates the number of
     * bytes of storage space the file occupies.
     *
     * @return Size of the file in bytes.
     */
    @Override
    public long getFileSize() {
        // Same unboxing rule as getFileId; only entries from getSongs set the size.
        return mValues.getAsLong("size");
    }

    /**
     * Sets the 'size' of the song - this indicates the number of
     * bytes of storage space the file will occupy.
     *
     * @param size Size of the file in bytes.
     */
    public void setFileSize(long size) {
        mValues.put("size", size);
    }

    /**
     * Sets the 'amgId' of the song.
     *
     * @param amgId the AMG ID of the song metadata.
     */
    public void setAmgId(String amgId) {
        mValues.put("amg_id", amgId);
    }

    /**
     * Gets the 'mediaId' associated with the file (as seen in the mediastore).
     *
     * @return Media ID for the file.
     */
    @Override
    public long getMediaId() {
        // Same unboxing rule as getFileId; only entries from getSongs set the media ID.
        return mValues.getAsLong("metadata_id");
    }

    /**
     * Sets the 'mediaId' associated with the file (as seen in MediaStore).
     *
     * @param mediaId ID associated with the file in MediaStore.
     */
    public void setMediaId(long mediaId) {
        mValues.put("metadata_id", mediaId);
    }

    /**
     * Checks whether or not the file is cached.
     */
    @Override
    public boolean isFileCached() {
        // Same unboxing rule as getFileId; only entries from getSongs set this flag.
        return mValues.getAsBoolean("file_cached");
    }

    /**
     * Sets the flag indicating whether or not the file has been cached.
     */
    public void setFileCached(boolean fileCached) {
        mValues.put("file_cached", fileCached);
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Music;
    }

    /**
     * Sets a boolean indicating whether or not the user explicitly downloaded the song.
     * This is used to differentiate between user-downloaded and auto-cached files.
     *
     * @param download Boolean indicating whether the user downloaded the song.
     */
    public void setUserDownload(boolean download) {
        mValues.put("user_downloaded", download);
    }

    /**
     * Sets the total number of albums the artist has.
     *
     * @param numAlbums Count of number of albums by artist.
     */
    public void setAlbumCount(int numAlbums) {
        mValues.put("artist_album_count", numAlbums);
    }

    /**
     * Sets the total number of songs the artist has.
     *
     * @param numSongs Count of number of songs by artist.
     */
    public void setSongCount(int numSongs) {
        mValues.put("artist_song_count", numSongs);
    }

    @Override
    public String toString() {
        return super.toString()
            + " File=("
            + getServerId()
            + ", "
            + getFileId()
            + "), Artist="
            + getArtist()
            + ", Album="
            + getAlbum()
            + ", Title="
            + getTitle()
            + ", Checksum="
            + getChecksum();
    }

    /**
     * Returns this song as a ZumoSong built from its values.
     */
    @Override
    public ZumoSong asZumoSong() {
        // The ZumoSong is built from this entry's stored values.
        return new ZumoSong(mValues);
    }

    /**
     * Returns a list of Zumo songs that correspond to the passed-in set.
     *
     * @param list Set of songs to return as Zumo songs.
     * @return List of ZumoSongs that correspond to the passed-in LocalSongInfo
     *         objects.
     */
    public static List<ZumoSong> asZumoSongList(final List<LocalSongInfo> list) {
        List<ZumoSong> zumoList = null;

        // A null list gives an empty list, so callers never get null back.
        if(list == null) {
            zumoList = new ArrayList<ZumoSong>();
        } else {
            zumoList = new ArrayList<ZumoSong>(list.size());

            for(LocalSongInfo song : list) {
                zumoList.add(song.asZumoSong());
            }
        }
        return zumoList;
    }

    /* (non-javadoc)
     * A simple struct class to hold the selection, its arguments and the sort order
     * for a content provider query.
     */
    private static final class Selection {
        /** The selection statement for the query */
        String mSelection = "1=1 ";

        /** The set of arguments for the selection */
        String[] mSelectionArg = null;

        /** The sort specification for the query */
        String mSorting = null;

        /**
         * Builds the selection, its arguments and the sort order.
         *
         * For non-title requests the selection is closed with ") GROUP BY (<column>" so that the
         * provider's enclosing parentheses turn it into a GROUP BY clause.
         */
        void process(final String artist,
                     final String album,
                     final ViewFilter viewFilter,
                     final int limit,
                     final int offset,
                     final MusicSort sorting,
                     final Type requestType) {

            // Arguments are collected in the same order as their '?' placeholders are appended.
            List<String> args = new ArrayList<String>();

            // If the artist or album has been given, then we need to include the
            // names in the selection.
            if(artist != null) {
                mSelection = mSelection + " AND ";
                mSelection = "artist = ?";
                args.add(artist);
            }

            if(album != null) {
                mSelection = mSelection + " AND ";
                mSelection += MediaStore.Audio.Media.ALBUM + " = ?";
                args.add(album);
            }

            // For non-title types, closes the selection with ") GROUP BY (" plus the type's column
            // and leaves the last parenthesis open. The provider wraps the selection in
            // parentheses, so the query ends up grouped, with one row per distinct value of that
            // column. Any text added to mSelection after this point lands inside the GROUP BY, so
            // filters must be appended before it.
            if(requestType != Type.TITLE) {
                mSelection += ") GROUP BY (" +
                    requestType.getColumn();
            }

            // Pick the column to sort on.
            String sortColumn = null;
            // An explicit sorting takes priority. With null sorting the request type picks the
            // column, and TITLE requests fall back to title, as does NATURAL.
            if(sorting == MusicSort.ALBUM ||
               (sorting == null && Type.ALBUM == requestType)) {

                sortColumn = MediaStore.Audio.Media.ALBUM;
            } else if(sorting == MusicSort.ARTIST ||
                      (sorting == null && Type.ARTIST == requestType)) {

                sortColumn = MediaStore.Audio.Media.ARTIST;
            } else if(sorting == MusicSort.TITLE ||
                      (sorting == MusicSort.NATURAL) ||
                      (sorting == null)) {

                sortColumn = MediaStore.Audio.Media.TITLE;
            }

            // Orders first by the initial letter of the sort column, with A to Z ranked 0 to 25
            // and anything else ranked 99, then by the full value. For example "Beatles" ranks 1
            // and "50 Cent" ranks 99, so names starting with a digit or symbol come after every
            // letter. The index counting loops rely on this order to keep each index letter in one
            // contiguous run.
            mSorting = String.format("CASE UPPER(SUBSTR(%s,1,1)) WHEN 'A' THEN 0 WHEN 'B' THEN 1 WHEN 'C' THEN 2 WHEN 'D' THEN 3 WHEN 'E' THEN 4 WHEN 'F' THEN 5 WHEN 'G' THEN 6 WHEN 'H' THEN 7 WHEN 'I' THEN 8 WHEN 'J' THEN 9 WHEN 'K' THEN 10 WHEN 'L' THEN 11 WHEN 'M' THEN 12 WHEN 'N' THEN 13 WHEN 'O' THEN 14 WHEN 'P' THEN 15 WHEN 'Q' THEN 16 WHEN 'R' THEN 17 WHEN 'S' THEN 18 WHEN 'T' THEN 19 WHEN 'U' THEN 20 WHEN 'V' THEN 21 WHEN 'W' THEN 22 WHEN 'X' THEN 23 WHEN 'Y' THEN 24 WHEN 'Z' THEN 25 ELSE 99 END, %s",
                                     sortColumn,
                                     sortColumn);

            // If there is an album in the filter, then order by track num
            // ascending so that tracks are arranged properly.
            if(sorting == MusicSort.NATURAL && album != null) {
                // With NATURAL sorting inside an album, the track number becomes the primary sort
                // key and the letter ordering only breaks ties. Other sortings do not use the
                // track.
                mSorting = MediaStore.Audio.Media.TRACK +
                    ", " + mSorting;
            }

            // Append the limit to the sort order.
            if(limit != -1) {
                // The provider appends the sort order after ORDER BY, so LIMIT and OFFSET are
                // added to the end of it. -1 means none; a limit of 10 with offset 20 gives "...
                // LIMIT 10 OFFSET 20".
                mSorting += " LIMIT " + limit;
            }

            // Set the offset here if needed.
            if(offset != -1) {
               if(limit == -1) {
                   mSorting += " LIMIT -1";
               }
               mSorting += " OFFSET " + offset;
            }

            // Bind the arguments.
            mSelectionArg = args.toArray(new String[args.size()]);
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "where: " + mSelection + " [" + Arrays.toString(mSelectionArg) + "] "
                    + "sort:" + mSorting;
        }
    }

    /**
     * This class provides a simple comparator for Local file entries.
     */
    private static abstract class SongComparator implements Comparator<LocalSongInfo> {
        static final String FOOTER = String.valueOf('#');

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(final LocalSongInfo e1, final LocalSongInfo e2) {
            // Entries whose index character equals FOOTER ('#') sort after all others. When both
            // or neither are footers, the raw fields are compared ignoring case. getField is
            // called again for that comparison, so it must return the same value on every call.
            final String e1Idx = IndexUtils.getIndexChar(getField(e1));
            final String e2Idx = IndexUtils.getIndexChar(getField(e2));

            return e1Idx.equals(FOOTER) && !e2Idx.equals(FOOTER)
                        ?  1
                    : !e1Idx.equals(FOOTER) && e2Idx.equals(FOOTER)
                            ? -1
                            : getField(e1).compareToIgnoreCase(getField(e2));
        }

        /**
         * Gets the 'field' to use in the comparison.
         *
         * @param e Song entry.
         * @return Field value of the entry.
         */
        public abstract String getField(final LocalSongInfo e);
    }

    /**
     * This comparator compares Local file entries by genre.
     */
    private static SongComparator GENRE_COMPARATOR = new SongComparator() {
        /* (non-Javadoc)
         * @see com.elrador.file.LocalSongInfo.SongComparator#getField(com.elrador.file.LocalSongInfo)
         */
        @Override
        public String getField(final LocalSongInfo entry) {
            return stringForSortColumn(entry.getGenre());
        }
    };

    /**
     * Song and album totals for one artist, both 0 until filled from the Artists table.
     */
    static final class Counts {
        int numSongs = 0;
        int numAlbums = 0;
    }

    /**
     * Request types are used to distinguish a set of songs and the index
     * counts for which the caches may be used to return previously-retrieved
     * sets.  
     */
    private enum Type {
        /**
         * All types query the external audio table and differ only in the column. GENRE has no
         * column and is used here only as a cache-key type, never passed to Selection.process.
         */
        TITLE(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
              MediaStore.Audio.Media.TITLE),

        ARTIST(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
               MediaStore.Audio.Media.ARTIST),

        ALBUM(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
              MediaStore.Audio.Media.ALBUM),

        GENRE(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
              null);

        /** Uri for the given type */
        private final Uri mUri;

        /** Column in the DB corresponding to the given type */
        private final String mColumn;

        /**
         * Construct a new song request type.
         *
         * @param uri Uri corresponding to the DB containing the data
         * @param column Column that defines the data type
         */
        Type(final Uri uri, final String column) {
            mUri = uri;
            mColumn = column;
        }

        /**
         * Gets the column for the given type.
         */
        public String getColumn() {
            return mColumn;
        }

        /**
         * Gets the Uri for the given type.
         */
        public Uri getUri() {
            return mUri;
        }

    }

    /**
     * A simple struct to hold request parameters passed into a
     * request for items.  This is used as the key of the request caches.
     */
    static final class RequestKey {

        /**
         * Tags the kind of request, since song lists, genre lists and info lists share
         * mRequestCache and would otherwise build matching keys.
         */
        public static int SONGS_REQUEST_TYPE = 0;

        public static int GENRE_REQUEST_TYPE = 1;

        public static int SONGS_INDEX_COUNTS_REQUEST_TYPE = 2;

        public static int SONG_INFOS_REQUEST_TYPE = 3;

        private String artist;
        private String album;
        private String genre;
        private Integer requestType;
        private Integer limit;
        private Integer offset;
        private Type type;
        private MusicSort sorting;

        public RequestKey(String artist, String album, String genre, int requestType,
                        int limit, int offset, Type type) {
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.requestType = requestType;
            this.limit = limit;
            this.offset = offset;
            this.type = type;
        }

        @Override
        public int hashCode() {
            // The hash comes from the fields joined with ':', with null fields written as "null".
            // An unpaged, unfiltered song list key reads "null:null:null:0:-1:-1:TITLE".
            // requestType keeps song lists, genre lists, index counts and info lists apart even
            // though they share the two caches.
            final StringBuilder sb = new StringBuilder(128);
            sb.append(this.artist);
            sb.append(":");
            sb.append(this.album);
            sb.append(":");
            sb.append(this.genre);
            sb.append(":");
            sb.append(this.requestType);
            sb.append(":");
            sb.append(this.limit);
            sb.append(":");
            sb.append(this.offset);
            sb.append(":");
            sb.append(this.type);
            return sb.toString().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = true;
            if (this == obj) {
                result = true;
            } else if (obj == null) {
                result = false;
            } else if (!(obj instanceof RequestKey)) {
                result = false;
            } else if (this.hashCode() != obj.hashCode()) {
                result = false;
            } else {
                final RequestKey other = (RequestKey) obj;
                result = same(artist, other.artist) && same(album, other.album)
                        && same(genre, other.genre) && same(requestType, other.requestType)
                        && same(limit, other.limit) && same(offset, other.offset)
                        && type == other.type && sorting == other.sorting;
            }
            return result;
        }

        private static boolean same(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    static final class RequestKeyFactory {
        /**
         * Return a RequestKey instance for a request for a set of songs.
         *
         * @param artist The artist to filter the request. Pass null to not filter.
         * @param album The album to filter the request. Pass null to not filter.
         * @param genre The genre to filter the request. Pass null to not filter.
         * @param limit The limit value. Pass -1 to not limit.
         * @param offset The offset value. Pass -1 to not offset.
         * @return A RequestKey instance for the given parameters.
         */
        static RequestKey getSongListRequestKey(final String artist,
                                                final String album,
                                                final String genre,
                                                final int limit,
                                                final int offset,
                                                Type type) {
            return new RequestKey(artist, album, genre,
                    RequestKey.SONGS_REQUEST_TYPE, limit, offset, type);
        }
    
        /**
         * Return a RequestKey instance for a request for a set of genres.
         *
         * @param limit The limit value. Pass -1 to not limit.
         * @param offset The offset value. Pass -1 to not offset.
         * @return A RequestKey instance for the given parameters.
         */
        static RequestKey getGenreListRequestKey(final int limit,
                                                 final int offset) {
            return new RequestKey(null, null, null,
                    RequestKey.GENRE_REQUEST_TYPE, limit, offset, null);
        }

        /**
         * Index count keys always use -1 for limit and offset, since these results are never
         * paged.
         */
        static RequestKey getSongIndexCountsRequestKey(final String artist,
                                                       final String album,
                                                       final String genre,
                                                       Type type) {
            return new RequestKey(artist, album, genre,
                    RequestKey.SONGS_INDEX_COUNTS_REQUEST_TYPE, -1, -1, type);
        }

        static RequestKey getSongInfosRequestKey(final String artist,
                                                 final int limit,
                                                 final int offset,
                                                 Type type) {
            return new RequestKey(artist, null, null,
                    RequestKey.SONG_INFOS_REQUEST_TYPE, limit, offset, type);
        }

    }

    /**
     * Returns the songs with the given MediaStore IDs.
     *
     * @param context Current context in which to get the songs.
     * @param ids MediaStore IDs of the songs.
     * @return List of the found songs.
     */
    private static List<LocalSongInfo> getSongsByIdsInternal(final Context context,
                                                             final long[] ids) {
        // Looks up exact MediaStore rows with no sort order, so results come in the provider's
        // default order rather than the order of ids. These results are not cached.
        Selection selection = new Selection();
        selection.mSelection = "_id IN (" + TypeUtils.joinStrings(ids) + ")";
        selection.mSelectionArg = null;
        List<LocalSongInfo> songs = getSongs(context, selection);
        return songs;
    }

    /**
     * Returns a list of all the songs matching the parameters passed in.
     * Results are cached by artist, album, genre, limit, offset and sorting.
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of artist to filter the song list on (null for all artists).
     * @param album Name of album to filter the song list on (null for all albums).
     * @param genre Name of genre to filter the song list on (null for all
     *                genres).
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @param limit Max number of songs to return in the list.
     * @param offset Number of songs to skip in the list.
     * @param sorting Methods to sort the songs by (null for default sort).
     * @return List of songs ordered by the given 'sorting' parameter.
     */
    private static List<LocalSongInfo> getSongsInternal(final Context context,
                                                        final String artist,
                                                        final String album,
                                                        final String genre,
                                                        final ViewFilter viewFilter,
                                                        final int limit,
                                                        final int offset,
                                                        final MusicSort sorting) {

        RequestKey requestKey = RequestKeyFactory.getSongListRequestKey(artist, album, genre,
                                        limit, offset, Type.TITLE);
        requestKey.sorting = sorting;

        // Sorting is part of the key. viewFilter is not, as it does not change the query. The
        // returned list is the
        // cached object itself, so a caller that changes it changes what later calls get.
        List<LocalSongInfo> songs = mRequestCache.get(requestKey);

        if(songs == null) {
            GenreCollections genreCollections = getGenreCollections(context);
            genreCollections.getCollectionMembersMap().get(genre);

            songs = new ArrayList<LocalSongInfo>();

            Selection selection = new Selection();
            selection.process(artist, album, viewFilter, limit, offset, sorting, Type.TITLE);
            // A genre replaces the whole selection with its member IDs.
            if (genre != null) {
                // A genre replaces the whole selection, so artist, album and the GROUP BY are all
                // dropped and only the genre's member IDs filter the rows. The sort order, limit
                // and offset built by process() still apply because mSorting is kept.
                selection.mSelection = "_id IN (" + TypeUtils.joinStrings(
                    new ArrayList<Long>(genreCollections.getGenreMembers(genre))) + ")";
                selection.mSelectionArg = null;
            }

            songs = getSongs(context, selection);
            mRequestCache.put(requestKey, songs);
        }
        return songs;
    }

    /**
     * Runs the query with the full audio projection and builds one fully populated entry per row.
     * A null or empty cursor gives an empty list, and the cursor is closed in every case.
     */
    private static List<LocalSongInfo> getSongs(final Context context,
                                                final Selection selection) {

        List<LocalSongInfo> retval = new ArrayList<LocalSongInfo>();

        final File cacheMusicDir = Storage.getStorageDirectory(Storage.StorageType.MusicCache);
        final String cache = (cacheMusicDir == null ? null : cacheMusicDir.getAbsolutePath());

        Cursor c = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        AUDIO_PROJECTION,
                        selection.mSelection,
                        selection.mSelectionArg,
                        selection.mSorting);

        try {
            if (c != null && c.moveToFirst()) {
                final int idIdx = c.getColumnIndex(MediaStore.Audio.Media._ID);
                final int artistIdx = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                final int albumIdx = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                final int titleIdx = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                final int trackIdx = c.getColumnIndex(MediaStore.Audio.Media.TRACK);
                final int dateIdx = c.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                final int sizeIdx = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
                final int yearIdx = c.getColumnIndex(MediaStore.Audio.Media.YEAR);
                final int pathIdx = c.getColumnIndex(MediaStore.Audio.Media.DATA);
                final int durationIdx = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                do {
                    // Extract the filename from the local system path.
                    final String path = c.getString(pathIdx);
                    // Keeps only the part after the last '/'. For example "/sdcard/Music/a.mp3"
                    // gives "a.mp3", a path with no '/' is kept whole, and a null path gives "".
                    final String name = (path == null
                                            ? ""
                                            : path.lastIndexOf('/') == -1
                                                ? path
                                                : path.substring(path.lastIndexOf('/') + 1));

                    // Media Store reports length in milliseconds; convert to seconds.
                    long length = c.getLong(durationIdx) / 1000;
                    // Stays 0 when the seconds value does not fit in an int, because safeLongToInt
                    // throws and the exception is discarded. A normal value converts directly;
                    // 245,000 ms becomes 245 s.
                    int lengthInt = 0;
                    try {
                        lengthInt = safeLongToInt(length);
                    } catch (IllegalArgumentException e) {
                        // Discard any exceptions
                    }

                    LocalSongInfo song = new LocalSongInfo();
                    // For local songs the file ID and the media ID both take the MediaStore _ID.
                    song.setFileId(c.getLong(idIdx));
                    // The same fixed server ID string is given to every entry built in this class.
                    song.setServerId("FFFFFFFFFFFFFFFFFFFFFF");
                    song.setMediaId(c.getLong(idIdx));
                    song.setAlbumArtist("");
                    song.setArtist(c.getString(artistIdx));
                    song.setAlbum(c.getString(albumIdx));
                    song.setTitle(c.getString(titleIdx));
                    song.setFileName(name);
                    // Looks up the genre by MediaStore ID in the shared genre collections, which
                    // are built here on first use.
                    song.setGenre(getGenreCollections(context).getGenre(c.getLong(idIdx)));
                    // Local rows always get disk 1, no DRM, an empty album artist, AMG ID and
                    // checksum, and are marked as cached.
                    song.setDisk(1);
                    song.setTrack(c.getInt(trackIdx));
                    song.setLength(lengthInt);
                    song.setDrmProtected(false);
                    song.setAmgId("");
                    song.setLastModified(c.getLong(dateIdx));
                    song.setFileSize(c.getLong(sizeIdx));
                    song.setYear(c.getInt(yearIdx));
                    song.setChecksum("");

                    song.setFileCached(true);
                    // When the file path or the music cache directory is unknown, the song counts
                    // as user-downloaded. Otherwise it counts as auto-cached only when its path
                    // starts with the cache directory's absolute path, which is a plain
                    // string-prefix test.
                    if (path == null || cache == null) {
                        song.setUserDownload(true);
                    } else {
                        song.setUserDownload(!path.startsWith(cache));
                    }

                    retval.add(song);
                } while (c.moveToNext());
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return retval;
    }

    /**
     * Gets the count of songs meeting the given criteria.
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of artist to filter the song list on (null for all artists).
     * @param album Name of album to filter the song list on (null for all albums).
     * @param genre Name of genre to filter the song list on (null for all genres).
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return Number of songs passing the given filters; 0 if none.
     */
    private static long getSongsCountInternal(final Context context,
                                              final String artist,
                                              final String album,
                                              final String genre,
                                              final ViewFilter viewFilter) {
        long retval = 0;
        Selection selection = new Selection();
        // Limit and offset of -1 add nothing to the sort order, so the cursor spans the whole
        // filtered set and its row count is the result.
        selection.process(artist, album, viewFilter, -1, -1, null, Type.TITLE);

        if (genre == null) {
            Cursor c = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Audio.Media._ID },
                            selection.mSelection,
                            selection.mSelectionArg,
                            selection.mSorting);
            try {
                if(c != null) {
                    retval = c.getCount();
                }
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        } else {
            // Builds and processes a fresh GenreCollections on every call instead of using the
            // shared one, so this count reads MediaStore at call time. Only the genre's member
            // count is returned; artist and album play no part here.
            GenreCollections genreCollections =
                                                new GenreCollections(context);
            genreCollections.processCollection();
            retval = genreCollections.getGenreMembers(genre).size();
        }
        return retval;
    }

    /**
     * Gets the counts of entries for each title index meeting the given
     * criteria.
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of artist to filter the song list on (null for all artists).
     * @param album Name of album to filter the song list on (null for all albums).
     * @param genre Name of genre to filter the song list on (null for all genres).
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @param type Type whose column is indexed.
     * @return List of counts for each title index passing the given filters.
     */

    private static List<IndexCount> getSongsCountsByIndexInternal(final Context context,
                                                                  final String artist,
                                                                  final String album,
                                                                  final String genre,
                                                                  final ViewFilter viewFilter,
                                                                  final Type type) {
        RequestKey requestKey = RequestKeyFactory.getSongIndexCountsRequestKey(artist, album, genre,
                                        type);

        // Check to see if the key exists in the cache.
        List<IndexCount> result = mIndexRequestCache.get(requestKey);

        // On a miss, query and fill the cache.
        if(result == null) {
            result = new ArrayList<IndexCount>();

            // Start building up the selection for same.
            Selection selection = new Selection();
            selection.process(artist, album, viewFilter, -1, -1, null, type);

            // A genre replaces the whole selection with its member IDs.
            if(genre != null) {
                // Like getSongsCountInternal, uses a fresh GenreCollections rather than the shared
                // cached one.
                GenreCollections genreCollections =
                                                    new GenreCollections(context);
                genreCollections.processCollection();
                selection.mSelection = "_id IN (" + TypeUtils.joinStrings(
                                            new ArrayList<Long>(genreCollections.getGenreMembers(genre))) + ")";
                selection.mSelectionArg = null;
            }

            // Only the type's column is fetched, because only its first character is counted.
            Cursor c = context.getContentResolver().query(
                                        type.getUri(),
                            new String [] { type.getColumn() },
                            selection.mSelection,
                            selection.mSelectionArg,
                            selection.mSorting);

            // Walk the cursor and count the entries per index.
            try {
                // Buckets are formed from runs of equal index characters in cursor order, so this
                // depends on the sort from process() placing equal indexes next to each other. For
                // example titles starting A, A, B give (A,2) then (B,1). A null or empty cursor
                // adds nothing, and an empty list is cached.
                if(c != null && c.moveToFirst()) {
                    // Reference the index as needed.
                    final int idx = c.getColumnIndex(type.getColumn());

                    // Track the entries per index for all song entries.
                    int count = 0;
                    String index = null;
                    String value = null;
                    do {
                        // Values whose first character is not an upper-case letter get '~' in
                        // front before the index character is taken.
                        value = IndexUtils.getIndexChar(
                                        stringForSortColumn(
                                                c.getString(idx)));

                        // Set the next index if none is available.
                        if(index == null) {
                            // The first row opens the first bucket.
                            index = value;
                        }

                        // If the value matches the index bucket, then bump the
                        // current count.
                        if(value.compareTo(index) == 0) {
                            ++count;
                        } else {
                            // We've hit the next bucket; add the index information
                            // to the set and reset the count.
                            result.add(new IndexCount(index, count));

                            // Reset the index and bucket count (one since this is a
                            // new "bucket" anyway).
                            index = value;
                            // The row that starts a new bucket counts as its first member.
                            count = 1;
                        }
                    } while(c.moveToNext());

                    // Add the last bucket.
                    result.add(new IndexCount(index, count));
                }
            } finally {
                if(c != null) {
                    c.close();
                }
            }

            // Update the corresponding cache, even if the list is empty.
            mIndexRequestCache.put(requestKey, result);
        }
        return result;
    }

    /**
     * Gets a list that contains just LocalSongInfo objects that encode the entries for
     * each at that level (e.g.: artist or album name).
     *
     * @param context Current context in which to get the key list.
     * @param artist Name of artist to filter the key list on.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @param limit Max number of entries to return in the list.
     * @param offset Number of entries to skip in the list.
     * @param type ARTIST or ALBUM use (as appropriate).
     */
    private static List<LocalSongInfo> getInfosInternal(final Context context,
                                                        final String artist,
                                                        final ViewFilter viewFilter,
                                                        final int limit,
                                                        final int offset,
                                                        final Type type) {

        // Album keys carry only the artist, limit, offset and type. Info lists share mRequestCache
        // with song and genre lists, so its ten slots are split among all of them.
        RequestKey requestKey = RequestKeyFactory.getSongInfosRequestKey(artist,
                                        limit, offset, type);

        List<LocalSongInfo> infos = mRequestCache.get(requestKey);
        if(infos == null) {
            // Stays an empty map for album requests, so no artist counts are read for them.
            Map<String, Counts> counts = Collections.emptyMap();

            // If we are searching by artist (as opposed to album), capture the
            // song/album counts in a map indexed by the artist name.
            if(type == Type.ARTIST) {
                counts = getArtistSongAlbumCounts(context);
            }

            Selection selection = new Selection();
            // The GROUP BY gives one row per artist or album. The _ID and the other name column
            // come from one song in each group.
            selection.process(artist, null, viewFilter, limit, offset, null, type);

            infos = new ArrayList<LocalSongInfo>();

            // Execute the query on MediaStore.
            Cursor c = context.getContentResolver().query(
                                    type.getUri(),
                        new String[] { MediaStore.Audio.Media.ARTIST,
                                       MediaStore.Audio.Media.ALBUM,
                                       MediaStore.Audio.Media._ID },
                        selection.mSelection,
                        selection.mSelectionArg,
                        selection.mSorting);
            try {
                if (c != null && c.moveToFirst()) {
                    final int idIdx = c.getColumnIndex(MediaStore.Audio.Media._ID);
                    final int artistIdx = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    final int albumIdx = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);

                    if(c.moveToFirst()) {
                        do {
                            LocalSongInfo song = new LocalSongInfo();
                            song.setFileId(c.getLong(idIdx));
                            song.setServerId("FFFFFFFFFFFFFFFFFFFFFF");
                            song.setAlbum(c.getString(albumIdx));
                            song.setArtist(c.getString(artistIdx));

                            // Bind the artist counts based on the counts grabbed above.
                            if(Type.ARTIST == type) {
                                // Artists missing from the Artists table get a blank Counts, so
                                // their album and song counts read 0. Names must match exactly as
                                // MediaStore reports them.
                                Counts artistCount = counts.get(song.getArtist());
                                if (artistCount == null) {
                                    artistCount = new Counts();
                                }

                                song.setAlbumCount(artistCount.numAlbums);
                                song.setSongCount(artistCount.numSongs);
                            }

                            infos.add(song);
                        } while (c.moveToNext());
                    }
                }
            } finally {
                if(c != null) {
                    c.close();
                }
            }

            // Update the cache with the result set.
            mRequestCache.put(requestKey, infos);
        }
        return infos;
    }

    /**
     * Returns the value unchanged when it lies within the int range and throws
     * IllegalArgumentException otherwise, so the cast never wraps silently.
     */
    private static int safeLongToInt(long l) throws IllegalArgumentException {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
          throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    /**
     * Gets a list of the genres as LocalSongInfo objects, sorted by genre name.
     *
     * @param context Current context in which to get the key list.
     * @param limit Limit value used in the cache key.
     * @param offset Offset value used in the cache key.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     * @return List of genres.
     */
    private static List<LocalSongInfo> getGenresInternal(final Context context,
                                                         final ViewFilter viewFilter,
                                                         final int limit,
                                                         final int offset) {
        RequestKey requestKey = RequestKeyFactory.getGenreListRequestKey(
                                        limit, offset);

        // Check to see if the key exists in the cache.
        List<LocalSongInfo> result = mRequestCache.get(requestKey);

        // Limit and offset only form the cache key; the full sorted genre list is always built.
        if(result == null) {
            GenreCollections genreCollections =
                                        getGenreCollections(context);

            List<LocalSongInfo> songs =
                                    new ArrayList<LocalSongInfo>();

            // Run through all the genres filling in that field and
            // leaving the rest empty.
            for(String genre : genreCollections.getGenres()) {
                // Only take genres that have members.
                if(genreCollections.getGenreMembers(genre) != null) {
                    // Add a bare bones song info entry for the key list item.
                    LocalSongInfo song = new LocalSongInfo();
                    // Genre entries carry only the genre, a file ID of -1 and the server ID, with
                    // no real song behind them.
                    song.setGenre(genre);
                    song.setFileId(-1);
                    song.setServerId("FFFFFFFFFFFFFFFFFFFFFF");
                    songs.add(song);
                }
            }

            // Sort on the genre name.
            Collections.sort(songs, GENRE_COMPARATOR);

            // Update the cache with the result.
            mRequestCache.put(requestKey, songs);

            // Set the result.
            result = songs;
        }
        return result;
    }

    /**
     * Gets the count of genres broken up by the genre name index.
     *
     * @param context Current context in which to get the key list.
     * @param viewFilter View filtering to apply to the view before search the set of songs.
     */
    private static List<IndexCount> getGenreCountsByIndexInternal(final Context context,
                                                                  final ViewFilter viewFilter) {
        // Check to see if the key exists in the cache.
        RequestKey requestKey = RequestKeyFactory.getSongIndexCountsRequestKey(null,
                                        null, null, Type.GENRE);

        List<IndexCount> result = mIndexRequestCache.get(requestKey);

        if(result == null) {
            result = new ArrayList<IndexCount>();

            // Uses limit -1 and offset 0, the same values as getTotalGenres, so both read one
            // cached genre list.
            List<LocalSongInfo> genres = getGenresInternal(context,
                                                           viewFilter, -1, 0);

            // Track the entries per index for all genre entries.
            int fill = 0;
            String fillIndex = null;
            // Same run-based bucketing as the song index counts, relying on GENRE_COMPARATOR order
            // from getGenresInternal. With no genres the loop never runs and nothing is added.
            for(LocalSongInfo scratch : genres) {
                final String genreIndex = IndexUtils.getIndexChar(
                        stringForSortColumn(scratch.getGenre()));

                // Set the next index if none is available.
                if(fillIndex == null) {
                    fillIndex = genreIndex;
                }

                // If the value matches the index bucket, then bump the
                // current count.
                if(genreIndex.compareTo(fillIndex) == 0) {
                    ++fill;
                } else {
                    // We've hit the next bucket; add the index information
                    // to the set and reset the count.
                    result.add(new IndexCount(fillIndex, fill));

                    // Reset the index and bucket count (one since this is a
                    // new "bucket" anyway).
                    fillIndex = genreIndex;
                    fill = 1;
                }
            }

            // Add the last bucket.
            if(fillIndex != null) {
                result.add(new IndexCount(fillIndex, fill));
            }

            // Update the corresponding cache, even if the list is empty.
            mIndexRequestCache.put(requestKey, result);
        }
        return result;
    }

    /**
     * Builds and processes the genre collections once and reuses them until clearCaches() sets the
     * field back to null. Genre data read on first use is kept across all later requests until
     * then.
     */
    private static GenreCollections getGenreCollections(final Context context) {
        GenreCollections genreCollections = null;
        if(mGenreCollectionsCache != null) {
            genreCollections = mGenreCollectionsCache;
        } else {
            // Process the genres once and cache them.
            genreCollections = new GenreCollections(context);
            genreCollections.processCollection();
            mGenreCollectionsCache = genreCollections;
        }
        return genreCollections;
    }

    /**
     * Get the "sort key" for a string: upper-cased, with '~' prepended
     * unless it starts with an upper-case letter.
     * @return a string that should compare
     *         equal to other strings that have been run
     *         through the same operation
     */
    private static String stringForSortColumn(final String s) {

        if(s == null) {
            return null;
        }

        // Upper-cases with Locale.US so the result does not depend on the device locale, where
        // case rules for some letters differ. A value whose first character is not an upper-case
        // letter after this step gets '~' in front, so "rock" becomes "ROCK" and "80s" becomes
        // "~80S".
        final StringBuilder sb = new StringBuilder(s.toUpperCase(Locale.US));
        sb.trimToSize();

        if(sb.length() == 0 ||
           Character.getType(sb.charAt(0)) !=
                Character.UPPERCASE_LETTER) {

            sb.insert(0, '~');
        }

        return sb.toString();
    }

    /**
     * Reads every artist row with all columns and maps the artist name to its track and album
     * counts. A later row with the same name replaces the earlier one. A null or empty cursor
     * gives an empty map, and the cursor is closed in every case.
     */
    private static Map<String, Counts> getArtistSongAlbumCounts(final Context context) {
        // Map out the song and album counts for each artist.
        Map<String, Counts> counts = new HashMap<String, Counts>();

        final Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                null, // All columns
                null, // No selection
                null, // No selection arguments
                null); // Default sort order
        try {
            if (c != null && c.moveToFirst()) {
                final int artistIdx = c.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                final int songCntIdx = c.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                final int albumCntIdx = c.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);

                do {
                    Counts cts = new  Counts();
                    cts.numAlbums = c.getInt(albumCntIdx);
                    cts.numSongs = c.getInt(songCntIdx);
                    counts.put(c.getString(artistIdx), cts);
                } while (c.moveToNext());
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return counts;
    }

}
