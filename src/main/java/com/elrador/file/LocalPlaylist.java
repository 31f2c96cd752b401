/*
 * Exposes device playlists as LocalPlaylist objects, each holding a name, an id and an ordered
 * list of song ids, and converts them to ZumoPlaylist. Playlist data comes from
 * PlaylistCollections and is held in a static map keyed by playlist id. The map is filled lazily
 * on first use and kept until clearCaches drops it. Lookups by id and song paging fill the map
 * first if needed, and a page of song ids is resolved through LocalSongInfo.getSongsByIds. The
 * total count is read fresh from PlaylistCollections on each call instead of from the map.
 */
package com.elrador.file;

import android.content.Context;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.droid.R;
import com.elrador.sync.local.PlaylistCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances order by name through compareTo, which getPlaylistsInternal relies on when sorting.
 */
public class LocalPlaylist implements Comparable<LocalPlaylist> {
    private final static String TAG = LocalPlaylist.class.getSimpleName();

    // Members
    private static Map<Long, LocalPlaylist> mPlaylistMapCache = null;
    private String mName = null;
    private long mId = -1;
    /**
     * The constructor replaces this default with the caller's list, which is stored as given, not
     * copied.
     */
    private List<Long> mSongIds = new ArrayList<Long>();


    //
    // Constructor
    //
    public LocalPlaylist(String name, long id, List<Long> songs) {
        mName = name;
        mId = id;
        mSongIds = songs;
    }

    //
    // Public members
    //
    public static List<LocalPlaylist> getPlaylists(Context context, ViewFilter viewFilter) {
        return LocalPlaylist.getPlaylistsInternal(context, viewFilter);
    }

    public static LocalPlaylist getPlaylistById (Context context, long playlistId, ViewFilter viewFilter)
    {
        return getPlaylistByIdInternal(context, playlistId, viewFilter);
    }

    public static List<LocalSongInfo> getPlaylistSongs(Context context,
                                                       ZumoPlaylist zPlaylist,
                                                       int size, int offset,
                                                       ViewFilter viewFilter) {
        return getPlaylistSongsInternal(context, zPlaylist, size , offset, viewFilter);
    }

    public static long getTotalPlaylists(Context context) {
        return getTotalPlaylistsInternal(context);
    }

    public static List<IndexCount> getPlaylistsCountsByServer(Context context, ViewFilter viewFilter) {
        final List<IndexCount> indexCounts = new ArrayList<IndexCount>();
        // Returns a single entry labelled with the playlists string resource; the long total is
        // cast to int.
        indexCounts.add(new IndexCount(context.getResources().getString(R.string.index_playlists),
                (int) getTotalPlaylists(context)));
        return indexCounts;
    }

    //
    // Getters and setters
    //
    public String getName () {
        return mName;
    }

    public long getId () {
        return mId;
    }

    public List<Long> getSongIds ()
    {
        // Returns the stored list itself, so a caller's changes show up in this playlist and in
        // any ZumoPlaylist made from it.
        return mSongIds;
    }

    public static void clearCaches () {
        // Setting the map to null, not just emptying it, makes the next lookup rebuild it from
        // PlaylistCollections.
        if (mPlaylistMapCache != null) {
            mPlaylistMapCache.clear();
            mPlaylistMapCache = null;
        }
    }

    public static ZumoPlaylist asZumoPlaylist(LocalPlaylist localPlaylist) {
        // A null playlist maps to null. Otherwise the song count is the id list size, or 0 when
        // that list is null, and the same fixed server id string as local photos and videos is
        // used.
        return localPlaylist == null ? null :
                new ZumoPlaylist(localPlaylist.getId(),
                                 "FFFFFFFFFFFFFFFFFFFFFF",
                                 localPlaylist.getName(),
                                 false,
                                 false,
                                 localPlaylist.getSongIds(),
                                 localPlaylist.getSongIds() == null ? 0 : localPlaylist.getSongIds().size());
    }

    public static List<ZumoPlaylist> asListZumoPlaylist(List<LocalPlaylist> localPlaylists) {
        // A null input gives an empty list, and null elements become null entries through
        // asZumoPlaylist.
        List<ZumoPlaylist> playlists = localPlaylists == null ? new ArrayList<ZumoPlaylist>() :
                                       new ArrayList<ZumoPlaylist>(localPlaylists.size());
        if (localPlaylists != null) {
            for (LocalPlaylist localPlaylist : localPlaylists) {
                playlists.add(asZumoPlaylist(localPlaylist));
            }
        }
        return playlists;
    }

    @Override
    public int compareTo(LocalPlaylist another) {
        // Uses String.compareTo, which is case sensitive, so "Zed" sorts before "abc".
        return mName.compareTo(another.getName());
    }

    //
    // Private members
    //
    private static List<LocalPlaylist> getPlaylistsInternal (final Context context, ViewFilter viewFilter) {

        if (mPlaylistMapCache == null) {
            // processCollection runs before the collection maps are read, since those maps are
            // then read to fill the cache.
            PlaylistCollections playlistCollections = new PlaylistCollections(context);
            playlistCollections.processCollection();

            mPlaylistMapCache = new HashMap<Long, LocalPlaylist>();
            for (Map.Entry <Long, String> collection : playlistCollections.getCollectionMap().entrySet()) {
                List <Long> songIds = playlistCollections.getCollectionMembersMap().get(collection.getKey());
                // Playlists with no member songs are left out of the cache, so lists and id
                // lookups never return them.
                if (songIds != null && songIds.size() > 0)
                {
                    mPlaylistMapCache.put (collection.getKey(), new LocalPlaylist (collection.getValue(), collection.getKey(), songIds));
                }
            }
        }

        // A new list is built on each call, so sorting it leaves the cached map untouched.
        final List<LocalPlaylist> playlistList = new ArrayList<LocalPlaylist> (mPlaylistMapCache.values());
        Collections.sort(playlistList);

        return playlistList;
    }

    private static LocalPlaylist getPlaylistByIdInternal (Context context, long playlistId, ViewFilter viewFilter) {
        // With the cache filled first, an unknown id or the id of an empty playlist returns null.
        if (mPlaylistMapCache == null) {
            getPlaylistsInternal(context, viewFilter);
        }
        return mPlaylistMapCache.get(playlistId);
    }

    private static List<LocalSongInfo> getPlaylistSongsInternal(
            final Context context, final ZumoPlaylist zPlaylist, int size, int offset, ViewFilter viewFilter) {

        List<LocalSongInfo> songList = null;

        if (mPlaylistMapCache == null) {
            getPlaylistsInternal(context, viewFilter);
        }

        // When the playlist id is not cached, the method returns null rather than an empty list.
        final LocalPlaylist playlist = mPlaylistMapCache.get(zPlaylist.getPlaylistId());

        if (playlist != null) {
            // With paging support
            int totalSize = playlist.getSongIds().size();
            int fromIndex, toIndex;

            if (offset < 0) {
                fromIndex = 0;
            }
            else {
                // An offset past the song count is clamped to it, giving an empty page.
                fromIndex = Math.min(offset, totalSize);
            }
            if (size < 0) {
                // Example: ten songs, offset 8 and size 5 give fromIndex 8; since 5 exceeds the 2
                // remaining, toIndex is 10 and the page holds two songs. A negative size takes
                // every song from fromIndex.
                toIndex = totalSize;
            }
            else if (size > totalSize - fromIndex) {
                toIndex = totalSize;
            }
            else {
                toIndex = fromIndex + size;
            }

            // subList is a view on the cached list; its ids are unboxed into a long array, keeping
            // playlist order, for getSongsByIds.
            List <Long> songIdList = playlist.getSongIds().subList(fromIndex, toIndex);
            Long [] songIdsObjectArray = songIdList.toArray(new Long[songIdList.size()]); //To convert to long[]
            long [] songIdsPrimitiveArray = new long[songIdsObjectArray.length];
            int i = 0;
            for (Long obj : songIdsObjectArray){
                songIdsPrimitiveArray [i++] = obj;
            }
            songList = LocalSongInfo.getSongsByIds(context, songIdsPrimitiveArray);
        }

        return songList;
    }

    private static long getTotalPlaylistsInternal (Context context) {
        PlaylistCollections playlistCollections = new PlaylistCollections(context);
        playlistCollections.processCollection();

        // Counts every collection, including those without songs that the cache leaves out, so
        // this can exceed the number getPlaylists returns.
        return playlistCollections.getCollectionMap().size();
    }
}
