/*
 * Caches album-art thumbnails as rows of the "album_art" table, one row per artist, album and
 * size, and ArbitraryThumbnail lays out the image file on disk. getForSong normalizes the artist
 * and album, then finds or creates the matching row under a class-wide lock. Static helpers report
 * the total cached size and fetch a limited list of rows. getSubtree and getBaseName turn the
 * artist and album into the directory path and file name.
 */
package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.Storage;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AlbumArt extends ArbitraryThumbnail {

   private static final String TAG = AlbumArt.class.getSimpleName();

   /**
    * Returns the row for this artist, album and size, and creates and saves it when none exists;
    * the result is null only when no database exists.
    */
   public static AlbumArt getForSong(String artist, String album, int width, int height) {

      Database db = Database.getInstance();
      AlbumArt ret = null;
      if (db == null) {
         Log.w(TAG, "Cannot invoke getForSong() for non-existent database.");
      } else {
         // We don't want to allow any path control characters in either of the
         // album or artist fields, so just replace those characters.
         artist = cleanString(artist);
         // An album that is null or empty after cleaning is looked up and stored as null, so both
         // cases share one row.
         String albumToCheck = (album == null) ? null : cleanString(album);
         if (StringUtils.isEmpty(albumToCheck)) {
            albumToCheck = null;
         }
         // The lookup and the insert run under one class lock, so two threads asking for the same
         // art cannot both create a row.
         synchronized (AlbumArt.class) {
            ret = db.getRecord(AlbumArt.class, SQL.ALBUM_ART_GET_BY_ARTIST_ALBUM_AND_DIM, artist,
                  albumToCheck, width, height);

            if (ret == null) {
               // Passing false stores the strings as already cleaned; cleaning again would call
               // toLowerCase on a null album.
               ret = new AlbumArt(artist, albumToCheck, width, height, false);
               ret.save();
            }
         }
      }
      return ret;
   }

   /**
    * Lowercases the value and replaces each of : \ / * ? | < > with an underscore, so "AC/DC"
    * becomes "ac_dc".
    */
   private static String cleanString(String val) {
      return val.toLowerCase().replaceAll("[:\\\\/*?|<>]", "_");
   }

   /**
    * Sum reported by the size query, or -1 when no database exists.
    */
   public static long getTotalCacheSize() {
      Database db = Database.getInstance();
      long ret;
      if (db == null) {
         Log.w(TAG, "Cannot invoke getTotalCacheSize() for non-existent database.");
         ret = -1;
      } else {

         ret = db.getRecord(Long.class, SQL.ALBUM_ART_GET_TOTAL_SIZE);
      }
      return ret;
   }

   /**
    * limitSize is passed as the only query argument; with no database an empty, unmodifiable list
    * is returned.
    */
   public static List<AlbumArt> getOldest(int limitSize) {
      List<AlbumArt> ret;
      Database db = Database.getInstance();
      if (db == null) {
         Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
         ret = Collections.emptyList();
      } else {
         ret = db.getList(AlbumArt.class, SQL.ALBUM_ART_GET_ALL_ORDER_ACCESS, limitSize);
      }
      return ret;
   }

   private String artist;
   private String album;

   public AlbumArt() {
      super();
   }

   /**
    * dirty chooses whether setArtist and setAlbum clean their input.
    */
   private AlbumArt(String artist, String album, int width, int height, boolean dirty) {

      this();

      setWidth(width);
      setHeight(height);

      setArtist(artist, dirty);
      setAlbum(album, dirty);
   }

   @Override
   public String getTableName() {
      return "album_art";
   }

   @Override
   public ContentValues getValues() {
      ContentValues values = new ContentValues();
      values.put("id", getId());
      values.put("width", getWidth());
      values.put("height", getHeight());
      values.put("last_accessed", getLastAccessed());
      values.put("size", getSize());
      values.put("path", getPath());
      values.put("artist", getArtist());
      values.put("album", getAlbum());
      return values;
   }

   /**
    * Reads columns by position: id, width, height, last_accessed, size, path, artist, album.
    * Artist and album are kept as saved, and the method returns 8.
    */
   @Override
   protected int initFromCursor(Cursor cursor) {

      int i = 0;
      this.setId(cursor.getLong(i++));
      this.setWidth(cursor.getInt(i++));
      this.setHeight(cursor.getInt(i++));
      this.setLastAccessed(cursor.getLong(i++));
      this.setSize(cursor.getLong(i++));
      this.setPath(cursor.getString(i++));
      this.setArtist(cursor.getString(i++), false);
      this.setAlbum(cursor.getString(i++), false);
      return i;
   }

   public String getArtist() {
      return artist;
   }

   private void setArtist(String artist, boolean dirty) {
      this.artist = (dirty) ? cleanString(artist) : artist;
   }

   public String getAlbum() {
      return album;
   }

   private void setAlbum(String album, boolean dirty) {
      this.album = (dirty) ? cleanString(album) : album;
   }

   @Override
   protected Storage.StorageType getStorageType() {
      return Storage.StorageType.AlbumArt;
   }

   /**
    * Levels 0 to 2 give one character of the artist and level 3 gives the whole artist; past level
    * 3 it returns null, which ends the directory walk. For "abba" this yields a/b/b/abba. For
    * "u2", level 2 is past the end, so it yields u/2/u2/u2.
    */
   @Override
   protected String getSubtree(int level) {

      String ret = null;
      if (level >= 0 && level < 3 && level < artist.length()) {
         ret = artist.substring(level, level + 1);
      } else if (level <= 3 && level >= 0) {
         ret = artist;
      }
      return ret;
   }

   /**
    * The album names the thumbnail file; a null album yields a name starting with "null".
    */
   @Override
   protected String getBaseName() {
      return album;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((album == null) ? 0 : album.hashCode());
      result = prime * result + ((artist == null) ? 0 : artist.hashCode());
      return result;
   }

   /**
    * Equal only when the fields compared by the superclass match and album and artist are equal,
    * with null matching only null.
    */
   @Override
   public boolean equals(Object obj) {
      boolean ret = true;
      if (this == obj) {
         ret = true;
      } else if (!super.equals(obj)) {
         ret = false;
      } else if (!(obj instanceof AlbumArt)) {
         ret = false;
      } else {
         AlbumArt other = (AlbumArt) obj;
         if (album == null) {
            if (other.album != null) {
               return false;
            }
         } else if (!album.equals(other.album)) {
            return false;
         }
         if (artist == null) {
            if (other.artist != null) {
               ret = false;
            }
         } else if (!artist.equals(other.artist)) {
            ret = false;
         }
      }
      return ret;
   }

}
