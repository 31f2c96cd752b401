/*
 * Base for database rows that each stand for one thumbnail image file of a given width and height.
 * Subclasses supply a storage type, directory levels and a base name, and getThumbPath combines
 * them into a file path kept in the path field. Every insert or update stamps the current time as
 * last accessed, and delete removes the image file before the row.
 */
package com.elrador.file.cache;

import android.net.Uri;
import android.os.Environment;

import com.elrador.db.DBRow;
import com.elrador.droid.utils.Storage;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public abstract class ArbitraryThumbnail extends DBRow {

   private int width;
   private int height;
   private long lastAccessed;
   private long size;
   private String path;

   protected abstract String getBaseName();

   protected abstract Storage.StorageType getStorageType();

   protected abstract String getSubtree(int level);

   /**
    * Reuses the stored path unless it is empty, or unless it lies under the external storage
    * directory while external storage is unavailable. In those two cases a new path is built and
    * stored. Only the path is computed; no directory or file is created here.
    */
   synchronized public final File getThumbPath() {

      File ret;
      String path = getPath();
      boolean createFile = true;
      if (StringUtils.isEmpty(path)) {
         // no stored path yet, compute one
      } else if (!Storage.isExternalStorageAvailable()
            && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
         // stored path is on unavailable external storage, compute a new one
      } else {
         createFile = false;
      }

      if (createFile) {
         File storagePath = Storage.getStorageDirectory(getStorageType());
         int level = 0;
         String nextLevel = null;
         // Adds one directory per level, from getSubtree(0) upward, until it returns null. A level
         // of ".." or any single character outside a-z, A-Z and 0-9 becomes "_", so a level "." or
         // "é" turns into "_".
         do {
            nextLevel = getSubtree(level);
            if (nextLevel != null) {
               if ("..".equals(nextLevel) || (nextLevel.length() == 1 && !nextLevel
                     .matches("[a-zA-Z0-9]*"))) {
                  nextLevel = "_";
               }
               storagePath = new File(storagePath, nextLevel);
            }
            level++;
         } while (nextLevel != null);

         String albumArtName = this.getBaseName();
         // The name adds the dimensions: base "abbey road" at 300 by 300 gives "abbey
         // road.300x300.thumb".
         albumArtName += "." + getWidth() + "x" + getHeight() + ".thumb";
         ret = new File(storagePath, albumArtName);

         // Stored in the path field so later calls reuse it instead of rebuilding it.
         setPath(ret.getAbsolutePath());
      } else {
         ret = new File(path);
      }

      return ret;
   }

   public final Uri getThumbUri() {
      File albumArtPath = getThumbPath();
      Uri albumArtUri = Uri.fromFile(albumArtPath);
      return albumArtUri;
   }

   /**
    * Calls getThumbPath, so checking a row can also assign it a path.
    */
   public final boolean isCached() {
      File albumArtPath = getThumbPath();
      return albumArtPath.exists();
   }

   public int getWidth() {
      return width;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public int getHeight() {
      return height;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public long getLastAccessed() {
      return lastAccessed;
   }

   protected void setLastAccessed(long lastAccessed) {
      this.lastAccessed = lastAccessed;
   }

   public long getSize() {
      return size;
   }

   public void setSize(long size) {
      this.size = size;
   }

   protected String getPath() {
      return path;
   }

   protected void setPath(String path) {
      this.path = path;
   }

   @Override
   public String toString() {
      return super.toString() + " Path=" + getPath() + ", Dim=(" + getWidth() + "," + getHeight()
            + ")";
   }

   /**
    * Saving a row refreshes its last-accessed time to the current clock before the row is written.
    */
   @Override
   protected void insert() {
      setLastAccessed(System.currentTimeMillis());
      super.insert();
   }

   @Override
   protected void update() {
      setLastAccessed(System.currentTimeMillis());
      super.update();
   }

   /**
    * The image file is removed first, when it exists, and the row is then deleted through the
    * superclass.
    */
   @Override
   public void delete() {

      if (isCached()) {
         File albumArtPath = getThumbPath();
         albumArtPath.delete();
      }
      super.delete();
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + height;
      result = prime * result + width;
      return result;
   }

   /**
    * Adds width and height to the superclass comparison; hashCode mixes in the same two fields.
    */
   @Override
   public boolean equals(Object obj) {
      boolean ret = true;
      if (this == obj) {
         ret = true;
      } else if (!super.equals(obj)) {
         ret = false;
      } else if (!(obj instanceof ArbitraryThumbnail)) {
         ret = false;
      } else {
         ArbitraryThumbnail other = (ArbitraryThumbnail) obj;
         if (height != other.height) {
            ret = false;
         } else if (width != other.width) {
            ret = false;
         }
      }
      return ret;
   }

}
