/*
 * Stores playlists in the local "playlists" table and converts them to and from the ZumoPlaylist
 * form exchanged with servers. Every static lookup fetches Database.getInstance() and falls back
 * to an empty list, zero or a blank Playlist when no database exists. updateFromServer merges one
 * server playlist into its local row, and deletes the row when the server marks it deleted or
 * sends no tracks. Each row keeps its track file ids as a serialized list. Song lookups, the
 * downloaded-song count and ZumoPlaylist conversion all read that list. getValues,
 * performBulkInsert and initFromCursor must agree on the column order.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elrador.api.interfaces.ZumoPlaylistBase;
import com.elrador.api.parcelable.IndexCount;
import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.IndexUtils;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist extends DBRow
      implements ZumoPlaylistBase {

   private static final String TAG = Playlist.class.getSimpleName();

   /**
    * Loads every playlist row through SQL.PLAYLIST_GET_ALL; with no database it returns a new,
    * empty ArrayList.
    */
   public static List<Playlist> getPlaylists(ViewFilter viewFilter) {
      List<Playlist> ret;
      Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getPlaylists() for non-existent database.");
         ret = new ArrayList<>();
      } else {
         ret = db.getList(Playlist.class, SQL.PLAYLIST_GET_ALL);
      }
      return ret;
   }

   /**
    * Groups playlist counts by index through IndexUtils; with no database it returns
    * Collections.emptyList(), which cannot be modified.
    */
   public static List<IndexCount> getPlaylistsCountsByServer(ViewFilter viewFilter) {

      List<IndexCount> ret;
      Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getPlaylistsCountsByServer() for non-existent database.");
         ret = Collections.emptyList();
      } else {
         ret = IndexUtils.getIndexCounts(db, SQL.PLAYLIST_GET_PLAYLIST_COUNTS_BY_INDEX.getQuery());
      }
      return ret;
   }

   /**
    * Total number of playlist rows, or 0 when no database exists.
    */
   public static long getPlaylistsCount(ViewFilter viewFilter) {
      long ret;
      Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getPlaylistsCountsByServer() for non-existent database.");
         ret = 0;
      } else {
         ret = db.getRecord(Long.class, SQL.PLAYLIST_GET_TOTAL_PLAYLISTS);
      }
      return ret;
   }

   /**
    * The query takes the playlist id first and the server id second. With no database it returns a
    * new, unsaved Playlist rather than a stored one.
    */
   public static Playlist getByServerId(String serverId, long playlistId) {
      Playlist ret;
      Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getByServerId() for non-existent database.");
         ret = new Playlist();
      } else {
         ret = db.getRecord(Playlist.class, SQL.PLAYLIST_GET_BY_SERVER_ID, playlistId, serverId);
      }
      return ret;
   }

   /*
       * Get a local copy of the given zumoPlaylist.
       */
   public static Playlist getByPlaylist(ZumoPlaylistBase playlist) {
      // An argument that is already a Playlist is returned as the same instance; any other
      // implementation is resolved by its server id and playlist id.
      Playlist ret;
      if (playlist instanceof Playlist) {
         ret = (Playlist) playlist;
      } else {
         ret = getByServerId(playlist.getServerId(), playlist.getPlaylistId());
      }
      return ret;
   }

   /**
    * Merges one server playlist into the local table and returns the resulting row, or null when
    * the row was deleted. A null server id is stored as the empty string, so later lookups by
    * server id match it. Existing rows are always saved; a row that isNewRecord() reports as new
    * is saved only when saveNewEntries is true, and is otherwise returned unsaved.
    */
   public static Playlist updateFromServer(ZumoPlaylist zumoPlaylist, boolean saveNewEntries) {
      long playlistId = zumoPlaylist.getPlaylistId();
      String serverId = zumoPlaylist.getServerId();
      if (serverId == null) {
         serverId = "";
      }

      // Load up any existing playlist entry, or create a new one.  We're
      // either going to store the server version, or delete the playlist
      // (if the server says to delete it or it has no tracks).
      Playlist playlist = Playlist.getByServerId(serverId, playlistId);
      // A playlist with zero tracks is treated like a deleted one: its local row is removed and
      // null is returned.
      if (zumoPlaylist.isDeleted() || zumoPlaylist.getTracks().size() == 0) {
         if (playlist != null) {
            playlist.delete();
            playlist = null;
         }
      } else {
         if (playlist == null) {
            playlist = new Playlist();
         }

         // All four fields are overwritten from the server copy, and setTracks also clears
         // downloadedTracks.
         playlist.setPlaylistId(playlistId);
         playlist.setServerId(serverId);
         playlist.setName(zumoPlaylist.getName());
         playlist.setTracks(zumoPlaylist.getTracks());

         if (!playlist.isNewRecord() || saveNewEntries) {
            playlist.save();
         }
      }

      return playlist;
   }

   private long playlistId;
   private String serverId;
   private String name;
   /**
    * Track file ids in playlist order; may be null, which getNumTracks reports as 0.
    */
   private List<Long> tracks;
   /**
    * Reset to null each time setTracks replaces the track list.
    */
   private List<Long> downloadedTracks;
   private boolean hidden = false;
   private boolean truncated = false;

   /**
    * Cached result of downloadedOrFileCachedSongCount; -1 means no count has been queried yet.
    */
   private long downloadedSongCount = -1;
   /**
    * These two flags record which user and cacheFile arguments the cached count was computed with;
    * a call with different flags runs the query again.
    */
   private boolean downloadedSongCountUser;
   private boolean downloadedSongCountCacheFile;

   @Override
   public long getPlaylistId() {
      return playlistId;
   }

   public void setPlaylistId(long playlistId) {
      this.playlistId = playlistId;
   }

   /**
    * The file id of a playlist is its playlist id.
    */
   @Override
   public long getFileId() {
      return playlistId;
   }

   @Override
   public String getServerId() {
      return serverId;
   }

   public void setServerId(String serverId) {
      this.serverId = serverId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * Returns the stored list itself, so changes made through it change this playlist.
    */
   public List<Long> getTracks(ViewFilter viewFilter) {
      List<Long> resultTracks;
      resultTracks = tracks;
      return resultTracks;
   }

   public int getNumTracks() {
      return tracks == null ? 0 : tracks.size();
   }

   /**
    * Synchronized on this object, matching the block in getSongs that reads the track list.
    */
   synchronized public void setTracks(List<Long> tracks) {
      this.tracks = tracks;
      this.downloadedTracks = null;
   }

   public boolean isHidden() {
      return hidden;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public boolean isTruncated() {
      return truncated;
   }

   public void setTruncated(boolean truncated) {
      this.truncated = truncated;
   }

   /**
    * Resolves all track ids to songs on this playlist's server.
    */
   public List<SongInfo> getSongs(ViewFilter viewFilter) {
      return SongInfo.getSongsByFileIds(this.serverId, this.getTracks(viewFilter));
   }

   /**
    * Page of songs with the unfiltered view filter.
    */
   public List<SongInfo> getSongs(int limit, int offset) {
      return this.getSongs(limit, offset, ViewFilter.getUnfilteredViewFilter());
   }

   /**
    * Returns the songs at positions offset through offset+limit-1 of the track list, clipped to
    * its end; an empty or null list gives an empty result.
    */
   public List<SongInfo> getSongs(int limit, int offset, ViewFilter viewFilter) {

      long[] songIds;
      List<SongInfo> ret;
      List<Long> tracks;
      synchronized (this) {
         tracks = this.getTracks(viewFilter);
      }
      if (tracks != null && !tracks.isEmpty()) {
         // The array length is limit clipped to the tracks left after offset. With 10 tracks,
         // offset 8 and limit 5 it is min(5, 2) = 2, so tracks 8 and 9 are copied. An offset of 12
         // gives max(0, -2) = 0 and an empty array.
         songIds = new long[Math.min(limit, Math.max(0, tracks.size() - offset))];
         for (int i = 0; i < limit && i + offset < tracks.size(); i++) {
            songIds[i] = tracks.get(i + offset);
         }
         ret = SongInfo.getSongsByFileIds(this.serverId, songIds);
      } else {
         ret = Collections.emptyList();
      }
      return ret;
   }

   /**
    * Returns the number of downloaded or file-cached songs on this playlist.
    * 
    * @param user count songs the user has downloaded.
    * @param cacheFile count songs that are file cached.
    * @return the number of matching songs, or 0 if neither flag is set.
    */
   public long downloadedOrFileCachedSongCount(boolean user, boolean cacheFile) {

      long ret = 0;
      if (user || cacheFile) {

         // -1 means the count has not been queried yet. Once it is set, that value is returned on
         // later calls with the same flags until the object is reloaded.
         if (downloadedSongCount == -1 || downloadedSongCountUser != user
               || downloadedSongCountCacheFile != cacheFile) {
            Database db = Database.getInstance();
            if (db == null) {
               Log.w(TAG, "Cannot invoke hasDownloadedSongs() for non-existent database.");
               return ret;
            } else {
               StringBuilder builder = new StringBuilder(128);

               // The track ids are spliced into the IN list as text, while the server id is bound
               // as the single query parameter.
               builder.append("SELECT COUNT(*) FROM songs WHERE server_id=?");
               builder.append(" AND file_id IN (");
               builder.append(TypeUtils.joinStrings(this.getTracks(ViewFilter
                     .getUnfilteredViewFilter())));
               builder.append(")");

               // The flags build an OR clause: both true gives AND (user_downloaded=1 OR
               // file_cached=1), and only cacheFile gives AND (file_cached=1).
               if (user || cacheFile) {
                  builder.append(" AND (");
                  if (user) {
                     builder.append("user_downloaded=1");
                  }
                  builder.append((user && cacheFile) ? " OR " : "");
                  if (cacheFile) {
                     builder.append("file_cached=1");
                  }

                  builder.append(")");
               }

               String params = builder.toString();
               // The count and both flags are recorded together, so the cache check above can tell
               // whether this result matches the next call.
               downloadedSongCount = db.getRecord(Long.class, params, this.getServerId());
               downloadedSongCountUser = user;
               downloadedSongCountCacheFile = cacheFile;
            }
         }
         ret = downloadedSongCount;
      }
      return ret;
   }

   @Override
   public String getTableName() {
      return "playlists";
   }

   @Override
   public ContentValues getValues() {
      // Column names here must match those read back by initFromCursor; tracks is stored as the
      // Serializer text of the full, unfiltered list.
      ContentValues values = new ContentValues();
      values.put("id", getId());
      values.put("playlist_id", getPlaylistId());
      values.put("server_id", getServerId());
      values.put("name", getName());
      values.put("tracks", Serializer.serialize(getTracks(ViewFilter
            .getUnfilteredViewFilter())));
      values.put("hidden", isHidden());
      values.put("truncated", isTruncated());
      return values;
   }

   /**
    * When includeTracks is false, the ZumoPlaylist carries no track list but still reports the
    * stored track count. The deleted flag is always false.
    */
   public ZumoPlaylist asZumoPlaylist(boolean includeTracks, ViewFilter viewFilter) {

      List<Long> tmpTracks = null;
      if (includeTracks) {
         tmpTracks = this.getTracks(viewFilter);
      }
      int numTracks = 0;
      if (tmpTracks != null) {
         numTracks = tmpTracks.size();
      } else if (this.tracks != null) {
         numTracks = this.tracks.size();
      }
      return new ZumoPlaylist(this.getPlaylistId(), this.getServerId(), this.getName(), false,
            this.isTruncated(), tmpTracks, numTracks);
   }

   /**
    * Converts each playlist in order with the same flags; the playlists list must not be null.
    */
   public static List<ZumoPlaylist> asListZumoPlayLists(List<Playlist> playlists, boolean includeTracks,
         ViewFilter viewFilter) {

      List<ZumoPlaylist> ret = new ArrayList<>(playlists.size());
      for (Playlist p : playlists) {
         ret.add(p.asZumoPlaylist(includeTracks, viewFilter));
      }
      return ret;
   }

   /**
    * Returns null when no database exists, and performBulkInsert treats that as a request to save
    * each record separately.
    */
   public static DatabaseUtils.InsertHelper getInsertHelper() {
      Database db = Database.getInstance();
      DatabaseUtils.InsertHelper insertHelper;
      if (db == null) {
         Log.w(TAG, "Cannot create insert helper for non-existent database.");
         insertHelper = null;
      } else {
         insertHelper = new DatabaseUtils.InsertHelper(db.getSQLite(), "playlists");
      }
      return insertHelper;

   }

   /**
    * With a helper, each record is inserted through the prepared playlists statement and given its
    * new row id; without one, each record goes through its own save().
    */
   public static void performBulkInsert(DatabaseUtils.InsertHelper insertHelper, List<Playlist> records) {
      if (insertHelper == null) {
         for (Playlist p : records) {
            p.save();
         }
      } else {
         for (Playlist p : records) {
            // Binding starts at column index 2 and leaves the first table column unbound. The
            // following positions assume the remaining columns are playlist_id, server_id, name,
            // tracks, hidden and truncated, in that order.
            int index = 2;
            insertHelper.prepareForInsert();
            insertHelper.bind(index++, p.getPlaylistId());
            insertHelper.bind(index++, p.getServerId());
            insertHelper.bind(index++, p.getName());
            insertHelper.bind(index++, Serializer.serialize(p
                  .getTracks(ViewFilter.getUnfilteredViewFilter())));
            insertHelper.bind(index++, p.isHidden());
            insertHelper.bind(index++, p.isTruncated());
            long id = insertHelper.execute();
            // The object then carries the id of the row just inserted.
            p.setIdDuringInsert(id);
         }
      }
   }

   @Override
   protected int initFromCursor(Cursor cursor) {
      // Columns are read by position: id, playlist_id, server_id, name, tracks, hidden, truncated.
      // The returned 7 is the number of columns consumed.
      int i = 0;

      this.setId(cursor.getLong(i++));
      this.setPlaylistId(cursor.getLong(i++));
      this.setServerId(cursor.getString(i++));
      this.setName(cursor.getString(i++));

      @SuppressWarnings("unchecked")
      List<Long> tracks = (List<Long>) Serializer.deserialize(cursor.getString(i++));

      this.setTracks(tracks);
      // hidden and truncated are stored as integers and turned back into booleans.
      this.setHidden(TypeUtils.getBooleanValue(cursor.getInt(i++)));
      this.setTruncated(TypeUtils.getBooleanValue(cursor.getInt(i++)));

      return i;
   }

   /**
    * Two playlists are equal when their ids are equal, whatever their names or tracks.
    */
   @Override
   public boolean equals(Object o) {
      boolean ret = true;
      if (this == o) {
         ret = true;
      }

      if (!(o instanceof Playlist)) {
         ret = false;
      } else if (this.getId() != ((Playlist) o).getId()) {
         ret = false;
      }
      return ret;
   }

   /**
    * Reduces the id modulo Integer.MAX_VALUE before the cast, so equal ids give equal hashes as
    * equals requires.
    */
   @Override
   public int hashCode() {
      return (int) (this.getId() % Integer.MAX_VALUE);
   }

}
