package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;
import android.util.Log;

import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ResourceType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.MediaPlaylistHelper;
import com.elrador.droid.utils.Storage;
import com.elrador.file.LocalFile;
import com.elrador.file.RemoteFile;
import com.elrador.utils.FileUtils;
import com.elrador.utils.JSONReader;
import com.elrador.utils.JSONWriter;
import com.elrador.utils.StreamUtils;
import com.elrador.utils.TypeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a locally cached file.
 */
public class CachedFile extends DBRow {

  private static final String TAG = CachedFile.class.getSimpleName();

  private long localFileId;
  private ResourceType type;
  private FileCategory category;
  private String digest;
  private long size;
  private boolean isComplete;
  private boolean isOriginal;
  private long lastAccessed;
  private boolean userDownload;
  private Map<String, Object> userInfo;
  private String path;
  private String multiPartStorageDir;
  //store the download folder if needed.
  private File customDownloadFolder;
  private boolean useAltExternalStorage;

  private RemoteFile remoteFile = null;

  /**
   * Get a cached file by remote file and type.
   *
   * @param remoteFile The remote file.
   * @param type The type of cached file to find.
   * @return The cached file.
   */
  public static CachedFile getForFileAndType(RemoteFile remoteFile, ResourceType type) {
    Database db = Database.getInstance();

    CachedFile returnValue = null;
    // Without a database this returns a bare instance with no id, type, remote file or category.
    if (db == null) {
      Log.w(TAG, "Cannot invoke getForfileAndType() for non-existent database.");
      returnValue = new CachedFile();
    } else {
      returnValue = db.getRecord(CachedFile.class, SQL.CACHE_GET_BY_CLIENT_ID_AND_TYPE, remoteFile.getId(), type.ordinal());
      // No stored row exists, so a new unsaved record is built with isComplete false and
      // isOriginal taken from the type.
      if (returnValue == null) {
        returnValue = new CachedFile();
        returnValue.setLocalFileId(remoteFile.getId());
        returnValue.setType(type);
        returnValue.setComplete(false);
        returnValue.setOriginal(type.isOriginal());
      }
      // Attaching the given remote file means getRemoteFile does not query for it again. The
      // category is always refreshed from the remote file, even for stored rows.
      returnValue.remoteFile = remoteFile;
      returnValue.setCategory(remoteFile.getCategory());
    }
    return returnValue;
  }

  /**
   * Get all cached file of a given file by ID.
   *
   * @param localFileId The local file ID.
   */
  public static List<CachedFile> getAllByLocalFileId(long localFileId) {
    Database db = Database.getInstance();

    List<CachedFile> returnValue = null;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getAllByFileId() for non-existent database.");
      returnValue = new ArrayList<CachedFile>();
    } else {
      returnValue = db.getList(CachedFile.class, SQL.CACHE_GET_ALL_BY_LOCAL_FILE_ID, localFileId);
    }
    return returnValue;
  }

  public static List<CachedFile> getAllByLocalFilePath(String localFilePath) {
    Database db = Database.getInstance();

    List<CachedFile> returnValue = null;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getAllByFileId() for non-existent database.");
      returnValue = new ArrayList<CachedFile>();
    } else {
      returnValue = db.getList(CachedFile.class, SQL.CACHE_GET_ALL_BY_LOCAL_FILE_PATH, localFilePath);
    }
    return returnValue;
  }

  public static List<CachedFile> getAllCachedFiles(int sort_option, long deviceId) {
    Database db = Database.getInstance();

    List<CachedFile> returnValue = null;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getAllCachedFiles() for non-existent database.");
      // The empty list returned here cannot be modified, unlike the ArrayList that some sibling
      // methods return.
      returnValue = Collections.<CachedFile>emptyList();
    } else {
      returnValue = db.getList(CachedFile.class, SQL.CACHE_GET_ALL_FILES, deviceId, sort_option);
    }
    return returnValue;
  }
    
  public static List<CachedFile> getCachedDownloadedFiles(long offset, long limit) {
    Database db = Database.getInstance();

    List<CachedFile> returnValue = null;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getAllCachedDownloadedFiles() for non-existent database.");
      returnValue = Collections.<CachedFile>emptyList();
    } else {
       returnValue = db.getList(CachedFile.class, SQL.CACHE_GET_DOWNLOADED_FILES_SORT_SIZE, offset, limit);
    }
    return returnValue;
  }

  public static List<CachedFile> getOldestNonDownloads(int limit) {
    Database db = Database.getInstance();

    List<CachedFile> returnValue = null;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
      returnValue = new ArrayList<CachedFile>();
    } else {
      returnValue = db.getList(CachedFile.class, SQL.CACHE_GET_ALL_ORDER_ACCESS, limit);
    }
    return returnValue;
  }

  public static long getTotalCacheSize(boolean isAll) {
    Database db = Database.getInstance();

    // -1 means there is no database, as opposed to an empty cache.
    long returnValue = -1;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getTotalCacheSize() for non-existent database.");
    } else {
      if (isAll)
      returnValue = db.getRecord(Long.class, SQL.CACHE_GET_TOTAL_SIZE);
      else
        returnValue = db.getRecord(Long.class, SQL.CACHE_GET_TOTAL_SIZE_WITHOUT_DOWNLOADS);
    }
    return returnValue;
  }

  public static long getTotalDownloadedFiles() {
    Database db = Database.getInstance();
    long returnValue = -1;
    if (db == null) {
      Log.w(TAG, "Cannot invoke getTotalDownloadedFiles() for non-existent database.");
    } else {
      returnValue = db.getRecord(Long.class, SQL.CACHE_GET_TOTAL_COUNT_ONLY_DOWNLOADS);
    }
    return returnValue;
  }

  public static void clearAllDownloadedInfo() {
    // Database records are cleared first, then the files in both the alternative and the primary
    // downloads directories. Each directory is emptied two levels deep: first the category
    // folders' contents, then the category folders, then the root itself.
    resetAllDownloadedRecords();

    //get the directory of downloads (alternative), so we can remove it AND all of its contents recursively.
    File dir = Storage.getMediaStorageDirectory(true, Storage.StorageType.Downloads);
    if (dir != null){
        File[] rootFiles = dir.listFiles();
        if (rootFiles != null) {
            //for each root file (category)
            for (File rootFile : rootFiles) {
                //empty it's contents, recursively
                File[] categoryFiles = rootFile.listFiles();
                if (categoryFiles != null) {
                    for (File categoryFile : categoryFiles) {
                        delDirectory(categoryFile);
                    }
                }
                //delete category folder
                rootFile.delete();
            }
        }
        dir.delete();
        // The downloads root is also removed from the media store, so media listings no longer
        // show the deleted files.
        LocalFile.removeFromMediaStore(dir.getPath());
    }
    //get the directory of downloads, so we can remove it AND all of its contents recursively.
    dir = Storage.getMediaStorageDirectory(false, Storage.StorageType.Downloads);
    if (dir != null){
        File[] rootFiles = dir.listFiles();
        if (rootFiles != null) {
            //for each root file (category)
            for (File rootFile : rootFiles) {
                //empty it's contents, recursively
                File[] categoryFiles = rootFile.listFiles();
                if (categoryFiles != null) {
                    for (File categoryFile : categoryFiles) {
                        delDirectory(categoryFile);
                    }
                }
                //delete category folder
                rootFile.delete();
            }
        }
        dir.delete();
        LocalFile.removeFromMediaStore(dir.getPath());
    }

  }

  public static void resetAllDownloadedRecords() {
    Database db = Database.getInstance();
    if (db == null) {
      Log.w(TAG, "Cannot perform resetAllDownloadedRecords() for non-existent database.");
    } else {
      try {
        // delete downloaded file records
        db.executeQuery(SQL.REMOVE_DOWNLOADED_CACHED_FILES);

        // reset the downloaded flags
        db.executeQuery(SQL.UPDATE_DOWNLOADED_PHOTOS_ALBUM_FILES);
        db.executeQuery(SQL.UPDATE_DOWNLOADED_PHOTOS_FILES);
        db.executeQuery(SQL.UPDATE_DOWNLOADED_REMOTE_FILES);
        db.executeQuery(SQL.UPDATE_DOWNLOADED_SONGS_FILES);
        db.executeQuery(SQL.UPDATE_DOWNLOADED_VIDEO_FILES);
      } catch (SQLException ex) {
        ex.printStackTrace();
      }
    }

  }


  public static void resetDownloadRecords( boolean isDownload ) {
    Database db = Database.getInstance();
    if (db != null) {
      // remove download records without deleting the files
      List<CachedFile> downloadedFiles;
      SQL sql;
      int temp = 0;
      if( isDownload == true )
        sql = SQL.CACHE_GET_ALL_DOWNLOADS_BY_NOT_LOCAL_ROOT;
      else
        sql = SQL.CACHE_GET_ALL_DOWNLOADS_BY_LOCAL_ROOT;


      // Each pass re-runs the query and soft-deletes the rows it returns. This ends only because
      // softDelete removes those rows, so the next query moves on until it comes back empty.
      do {
          downloadedFiles = db.getList(CachedFile.class, sql,
            Environment.getExternalStorageDirectory().getAbsolutePath() + "%", 1);
        for (CachedFile downloadedFile : downloadedFiles) {
          downloadedFile.softDelete();
        }
        temp++;
      } while (downloadedFiles != null && downloadedFiles.size() > 0);
    } else {
      Log.w(TAG, "Cannot perform resetDownloadedRecords() for non-existent database.");
    }
  }

  /**
   * Recursively delete a directory and all files and directories in it.
   *
   * @param dir The directory to delete.
   * @return Status of successful delete.
   */
  public static boolean delDirectory(File dir) {
    // This also works on a plain file. The result reflects only the final delete, so failures on
    // nested entries are not reported.
    if (dir.exists()) {

      // Get directory files and recursively delete directories using this function
      File[] files = dir.listFiles();
      // listFiles() returns null when dir is a plain file
      int fileCount = (files == null) ? 0 : files.length;
      for (int x = 0; x < fileCount; x++) {
        File file = files[x];
        if (file.isDirectory()) {
          delDirectory(file);
        } else {
          // Delete all files
          file.delete();
        }
      }
    }

    // Delete this directory after all files and dirs have been deleted
    return dir.delete();
  }

  /**
   * Invalidate a file's cached resources by deleting them.
   *
   * @param remoteFile The remote file that has been changed.
   */
  public static void invalidate(RemoteFile remoteFile) {
    // Every cached resource of the file is removed, whatever its type, so each one is rebuilt on
    // next use.
    List<CachedFile> cachedFiles = getAllByLocalFileId(remoteFile.getId());
    for (CachedFile cachedFile : cachedFiles) {
      cachedFile.deleteSkipUpdate();
    }
  }

  public CachedFile() {};

  /**
   * Get the cached file's original file ID.
   *
   * @return File ID.
   */
  public long getLocalFileId() {
    return localFileId;
  }

  /**
   * Set the cached file's original file ID.
   *
   * @param localFileId File ID.
   */
  public void setLocalFileId(long localFileId) {
    this.localFileId = localFileId;
  }

  /**
   * Get the type of cached file.
   *
   * @return The resource type.
   */
  public ResourceType getType() {
    return type;
  }

  /**
   * Set the type of cached file.
   *
   * @param type The resource type.
   */
  public void setType(ResourceType type) {
    this.type = type;
  }

  public FileCategory getCategory() {
    return category;
  }

  public void setCategory(FileCategory category) {
    this.category = category;
  }

  /**
   * Get the digest of the cached file.
   *
   * @return The digest value.
   */
  public String getDigest() {
    return digest;
  }

  /**
   * Set cached file digest value.
   *
   * @param digest The digest value.
   */
  public void setDigest(String digest) {
    this.digest = digest;
  }

  /**
   * Get the size of the cache file in bytes.
   *
   * @return The size in bytes.
   */
  public long getSize() {
    return size;
  }

  /**
   * Set the size of the cache file in bytes.
   *
   * @param size The size in bytes.
   */
  public void setSize(long size) {
    this.size = size;
  }

  /**
   * Get the size of the cache from the local file.
   */
  public void updateSize() {

    // Calculate total cached file size
    long totalSize = 0;

    // Add single cache file size
    File file = getCachePath();
    // The size is the main file plus the direct children of the multi-part directory, which are
    // not searched recursively. For example, a 1000-byte file with segments of 200 and 300 bytes
    // gives 1500.
    if (file != null && file.exists()) {
      totalSize += file.length();
    }

    // Add video segments to total size
    file = getMultiPartStorageDir();
    if (file != null && file.exists()) {
      File[] videoSegments = file.listFiles();
      for (int i = 0; i < videoSegments.length; ++i) {
        totalSize += videoSegments[i].length();
      }
    }

    setSize(totalSize);
  }


  /**
   * Get the flag for a complete cached file.
   *
   * @return True if the file is completely cached.
   */
  public boolean isComplete() {
    return isComplete;
  }

  /**
   * Set the flag for a complete cached file.  This method should be called after the file is completely downloaded.
   *
   * @param isComplete True if the file is completely cached.
   */
  public void setComplete(boolean isComplete) {
    this.isComplete = isComplete;
  }

  /**
   * Get the flag for the original file.
   *
   * @return True if the file is the original; false is it's a render (thumbnail, etc.).
   */
  public boolean isOriginal() {
    return isOriginal;
  }

  /**
   * Set the flag for the original file.
   *
   * @param isOriginal True if the file is the original; false is it's a render (thumbnail, etc.).
   */
  public void setOriginal(boolean isOriginal) {
    this.isOriginal = isOriginal;
  }

  /**
   * Get last access time.
   */
  public long getLastAccessed() {
    return lastAccessed;
  }

  /**
   * Set last access time.
   */
  public void setLastAccessed(long lastAccessed) {
    this.lastAccessed = lastAccessed;
  }

  /**
   * Get flag if a file is user downloaded.
   */
  public boolean isUserDownload() {
    return userDownload;
  }

  /**
   * Set flag if a file is user downloaded.
   */
  public void setUserDownload(boolean userDownloaded) {
    if (userDownloaded != userDownload) {
      userDownload = userDownloaded;
    }
  }

  public Map<String, Object> getUserInfo() {
    if (userInfo == null) {
      userInfo = new HashMap<String, Object>();
    }
    return userInfo;
  }

  public void setUserInfo(Map<String, Object> userInfo) {
    this.userInfo = userInfo;
  }

  private void setUserInfo(String json) {
    if (json == null) {
      setUserInfo( (Map<String, Object>) null);
    } else {
      JSONReader reader = new JSONReader();
      try {
        @SuppressWarnings("unchecked")
        Map<String, Object> userInfo = (Map<String, Object>) reader.read(json);
        setUserInfo(userInfo);
      } catch (ClassCastException ex) {
        setUserInfo((Map<String, Object>) null);
      }
    }
  }

  /**
   * Get the real remote file corresponding to this cached file.
   *
   * @return The remote file.
   */
  public RemoteFile getRemoteFile() {
    // The remote file is looked up lazily by localFileId and then cached on this instance.
    if (remoteFile == null) {
      remoteFile = RemoteFile.getById(getLocalFileId());
    }
    return remoteFile;
  }

  /**
   * Get the flag for a complete cached file.
   *
   * @return True if the file is completely cached.
   */
  public boolean isCached() {
    // File isn't complete
    if (!isComplete()) {
      return false;
    }
    File cachePath = getCachePath();
    return cachePath.exists();
  }

  /**
   * Get the cache path for the file.
   *
   * @return The cache path of the file.
   */
  public File getCachePath() {
    // An empty path is treated like null and built on demand. The result is null only when no
    // remote file can be found to build it from.
    if (StringUtils.isEmpty(path)) {
      setCachePathWithExtension(null);
      if (path == null) {
        return null;
      }
    }
    return new File(path);
  }

  /**
   * Get the storage directory for multi-part files such as videos.
   */
  public File getMultiPartStorageDir() {

    if (StringUtils.isEmpty(multiPartStorageDir)) {
      File cachePath = getCachePath();
      if (cachePath == null) {
        return null;
      }

      // The directory follows the main cache path
      multiPartStorageDir = cachePath.getAbsolutePath() + ".dir";
    }
    return new File(multiPartStorageDir);
  }

  /**
   * Get a video playlist file inside the multi-part storage directory.
   */
  public File getVideoPlaylistPath() {
    File dir = getMultiPartStorageDir();
    return (dir == null) ? null : new File(dir, "m3u8");
  }

  public File getVideoSegmentPath(long segment) {
    File dir = getMultiPartStorageDir();
    return (dir == null) ? null : new File(dir, segment + ".ts");
  }

  /**
   * Reset cache path.
   */
  public void resetCachePath() {
    path = null;
  }

  /**
   * return the custom download folder if available.
   * @return just simple member
   */
  public File getCustomDownloadFolder() {
    return customDownloadFolder;
  }

  /**
   * set the custom download folder we used.
   */
  public void setCustomDownloadFolder(File customDownloadFolder) {
    this.customDownloadFolder = customDownloadFolder;
  }

  /**
   * Set the cache file name extension.
   *
   * @param extension The extension to set or null to auto-detect.
   */
  public void setCachePathWithExtension(String extension) {
    // Update existing extension
    if (!StringUtils.isEmpty(path)) {
      File file = new File(path);
      String curExt = StringUtils.substringAfterLast(path, ".");
      // When a path already exists, extension must be non-null. If the path has no dot, the whole
      // path is the base, so "a" with "mp4" becomes "a.mp4". Any existing file is renamed on disk
      // before path is updated.
      if (!extension.equals(curExt)) {
        // Find base path
        String base = StringUtils.substringBeforeLast(path, ".");
        // Replace extensions
        String newPath = base + "." + extension;
        // Rename file
        if (file.exists()) {
          file.renameTo(new File(newPath));
        }
        path = newPath;
      }
    }

    // Create a new path
    else {
      RemoteFile remoteFile = getRemoteFile();
      if (remoteFile != null) {
        // Only user downloads of DOWNLOAD or STREAM resources go to the downloads directory under
        // their plain name. Everything else is cache.
        boolean isDownload = (isUserDownload() && (getType() == ResourceType.DOWNLOAD ||
            getType() == ResourceType.STREAM));
        // Cached files are stored in the application cache with the type appended:
        //    <Cache>/<Parent Path>/<Name>_<Type>.<Ext>
        // Downloaded files are stored in the downloads directory:
        //    <Downloads>/<Parent Path>/<Name>.<Ext>
        File rootDir = null;

        String name;
        String fileNameWithoutExt = StringUtils.substringBeforeLast(remoteFile.getFileName(), ".");
        if (isDownload) {
          name = fileNameWithoutExt;
        }

        // Non-download files are cached with the resource type appended
        else {
          // The type ordinal keeps the different resources of one file apart. For example,
          // "song.mp3" cached as a type with ordinal 2 becomes "song_2.mp3".
          name = fileNameWithoutExt + "_" + getType().ordinal();
        }
        if (extension == null && remoteFile.getFileName() != null) {
          extension = FileUtils.getExtension(remoteFile.getFileName());
        }
        if (extension != null) {
          name = name + "." + extension;
        }
        // These characters are not allowed in file names on common file systems, so each one is
        // replaced with an underscore.
        name = name.replaceAll("[:\\\\/*?|<>]", "_");

        //we need to use the custom download dir as the path
        List<String> nameList = new LinkedList<String>();
        RemoteFile parentRemoteFile;
        if (getCustomDownloadFolder() != null) {
          rootDir = getCustomDownloadFolder();
          // In a custom folder the remote id is prefixed to keep names unique, for example
          // "42_song.mp3", and no parent folders are added.
          name = String.format( "%d_%s", remoteFile.getId(), name );
        } else {
          if (isDownload) {
            // check for alternative download dir here.
            rootDir = Storage.getMediaStorageDirectory(shouldUseAltExternalStorage(), Storage.StorageType.Downloads);
          } else {
            if (remoteFile.getCategory() == FileCategory.Music) {
              rootDir = Storage.getStorageDirectory(Storage.StorageType.MusicCache);
            } else {
              rootDir = Storage.getStorageDirectory(Storage.StorageType.Cache);
            }
          }
          // Parents are walked up to, but not including, the super root. Each one is inserted at
          // the front, so the outermost folder comes first in the path.
          for (parentRemoteFile = remoteFile.getParent(); parentRemoteFile != null && !parentRemoteFile.isSuperRoot(); parentRemoteFile = parentRemoteFile.getParent()) {
            nameList.add(0, parentRemoteFile.getFileName());
          }
          for (Object aNameList : nameList) {
            String element = (String) aNameList;
            element = element.replaceAll("[:\\\\/*?|<>]", "_");
            rootDir = new File(rootDir, element);
          }

        }
        File localFile = new File(rootDir, name);
        this.path = localFile.getAbsolutePath();
      }
    }
  }

  /**
   * Finish a download.
   */
  public void finishDownload() {

    // Update download status
    File cachePath = getCachePath();
    if (cachePath.exists()) {

      // Mark as completed, update file size, and update last access time
      setComplete(true);
      updateSize();
      setLastAccessed(System.currentTimeMillis());
      // check if all resources are cached
      RemoteFile.validateResourceCached(this);
    }
    // The row is saved even when the file is missing, so the record stays incomplete rather than
    // being dropped.
    save();
  }

  /**
   * Finish a HLS video playlist download and record its segment count.
   */
  public void finishVideoPlaylistDownload() {
    // Update download status
    File cachePath = getVideoPlaylistPath();
    if (cachePath.exists()) {
      updateSize();

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      FileInputStream fileInputStream = null;
      try {
        fileInputStream = new FileInputStream(cachePath);
        if (fileInputStream != null) {
          StreamUtils.copyStream(fileInputStream, buffer);
          String m3u8data = new String(buffer.toByteArray(), Charset.forName("UTF-8"));
          List<String> totalPaths =
            MediaPlaylistHelper.parsePlaylistSegments(m3u8data);

          if (totalPaths != null) {
              Map<String, Object> userInfo = getUserInfo();
              // The count is boxed as a long so that the Long cast in isStreamCached succeeds on
              // this instance.
              userInfo.put("user_info_key_stream_total_paths", (long) totalPaths.size());
          }
        }
      } catch (FileNotFoundException e) {
        Log.e(TAG, "Playlist file not found?", e);
      } catch (IOException e) {
        Log.e(TAG, "Error while reading playlist file", e);
      } finally {
        if (fileInputStream != null) {
          try {
            fileInputStream.close();
          } catch (Exception e) {
            Log.e(TAG, "Error while closing input stream?", e);
          }
        }
        if (buffer != null) {
          try {
            buffer.close();
          } catch (Exception e) {
            Log.e(TAG, "Error while closing buffer stream?", e);
          }
        }
      }

      // Update last access time
      setLastAccessed(System.currentTimeMillis());
      RemoteFile.validateResourceCached(this);
    }
    save();
  }

  /**
   * Finish a HLS video segments download and cache.
   *
   * @param index Segment index
   */
  public void finishVideoSegmentDownload(int index) {
    // Update download status
    File cachePath = getVideoSegmentPath(index);
    // A segment updates size and access time but never sets the complete flag. Stream completeness
    // is checked separately by isStreamCached.
    if (cachePath.exists()) {
      updateSize();
      setLastAccessed(System.currentTimeMillis());
      // check if all resources are cached
      RemoteFile.validateResourceCached(this);
    }
    save();
  }

  public boolean isStreamCached() {
    // This reads the field rather than calling getUserInfo, so checking a row with no user info
    // does not create an empty map that a later save would persist.
    if (userInfo == null) {
      return false;
    }
    Long totalPaths;
    try {
      totalPaths = (Long)getUserInfo().get("user_info_key_stream_total_paths");
    } catch (ClassCastException e) {
      return false;
    }
    if (totalPaths == null) {
      return false;
    }
    if (!getVideoPlaylistPath().exists()) {
      return false;
    }
    // Every segment from 0 to total-1 must exist, alongside the playlist. For example, a total of
    // 3 requires 0.ts, 1.ts and 2.ts in the multi-part directory.
    for (long i = totalPaths - 1; i >= 0; --i) {
      if (!getVideoSegmentPath(i).exists()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if the alternative external storage should be used for downloads.
   */
  public boolean shouldUseAltExternalStorage() {
    return useAltExternalStorage;
  }

  /**
   * Should we use AltExtStorage handling.
   */
  public void setUseAltExternalStorage(boolean useAltExternalStorage) {
    this.useAltExternalStorage = useAltExternalStorage;
  }

  /**
   * Returns true if the cache path is on the external storage directory.
   *
   * @return true if the file is stored on external storage
   */
  public boolean isOnExternalStorage() {
    // This is a plain string-prefix check on the current path. It does not build the path, so an
    // unset path reports false.
    return (path == null) ? false : path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Identity is the base row's fields plus localFileId and type. Path, size and flags are
    // ignored, which keeps this consistent with equals.
    int result = super.hashCode();
    result = prime * result + (int) (localFileId ^ (localFileId >>> 32));
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    CachedFile other = (CachedFile) obj;
    if (localFileId != other.localFileId)
      return false;
    if (type == null) {
      if (other.type != null)
        return false;
    } else if (!type.equals(other.type))
      return false;
    return true;
  }

  /**
   * Remove the cached file without deleting the local file.
   */
  public void softDelete() {
    // This removes only the database row and updates the remote file's cached state. Files on disk
    // are left in place.
    RemoteFile.validateResourceCached(this, true);
    super.delete();
  }

  @Override
  public void delete() {
    File cachePath = getCachePath();
    if (cachePath.exists()) {
      Log.i(TAG, "Deleting cached file: " + getLocalFileId() + "_" + getType());
      cachePath.delete();
      // The media store entry is removed using path, which getCachePath has filled in by this
      // point.
      LocalFile.removeEntry(ZumoDroid.getInstance().getApplicationContext(), path);
    }

    // Delete extra paths
    cachePath = getMultiPartStorageDir();
    if (cachePath != null && cachePath.exists()) {
      FileUtils.deleteDir(cachePath);
    }

    RemoteFile.validateResourceCached(this, true);
    super.delete();
  }

  /**
   * This deletes the files and the row like delete does, but skips the media store removal and the
   * remote file's cached-state update. invalidate uses it.
   */
  public void deleteSkipUpdate() {
    File cachePath = getCachePath();
    if (cachePath.exists()) {
      cachePath.delete();
    }

    // Delete extra paths
    cachePath = getMultiPartStorageDir();
    if (cachePath != null && cachePath.exists()) {
      FileUtils.deleteDir(cachePath);
    }

    super.delete();
  }

  @Override
  public String getTableName() {
    return "cached_files";
  }

  @Override
  public ContentValues getValues() {
    ContentValues returnValue = new ContentValues();

    returnValue.put("id", getId());
    returnValue.put("local_file_id", getLocalFileId());
    // Type and category are stored as enum ordinals, so reordering ResourceType or FileCategory
    // constants changes the meaning of rows already saved. Category must be set before saving,
    // because its ordinal is read without a null check.
    returnValue.put("type", getType().ordinal());
    returnValue.put("category", category.ordinal());
    returnValue.put("digest", getDigest());
    returnValue.put("size", getSize());

    returnValue.put("is_complete", isComplete());
    returnValue.put("is_original", isOriginal());
    returnValue.put("last_accessed", getLastAccessed());

    // The user_info map is only written when it exists. Once getUserInfo has been called, the map
    // is persisted even if it is empty.
    if (userInfo != null) {
      JSONWriter writer = new JSONWriter();
      String json = writer.write(getUserInfo());
      returnValue.put("user_info", json);
    } else {
      returnValue.put("user_info", (String) null);
    }

    returnValue.put("user_downloaded", isUserDownload());
    returnValue.put("path", path);

    return returnValue;
  }

  @Override
  protected int initFromCursor(Cursor cursor) {
    int i = 0;
    setId(cursor.getLong(i++));
    setLocalFileId(cursor.getLong(i++));
    setType(ResourceType.fromInt(cursor.getInt(i++)));
    setCategory(FileCategory.getFileType(cursor.getInt(i++)));
    setDigest(cursor.getString(i++));
    setSize(cursor.getLong(i++));
    setComplete(TypeUtils.getBooleanValue(cursor.getInt(i++)));
    setOriginal(TypeUtils.getBooleanValue(cursor.getInt(i++)));
    setLastAccessed(cursor.getLong(i++));
    setUserInfo(cursor.getString(i++));
    setUserDownload(TypeUtils.getBooleanValue(cursor.getInt(i++)));
    path = cursor.getString(i++);
    return i;
  }

  @Override
  public String toString() {
    return TAG + " Type: " + getType() + " " + getRemoteFile();
  }

}
