package com.elrador.file.cache;

import com.elrador.file.RemoteFile;
import com.elrador.utils.LRUCache;

/**
 * Remote files are cached by file ID and server ID, holding 500 entries by default.
 */
public class RemoteFileCache {

   private LRUCache<String, RemoteFile> fileCache;

   public RemoteFileCache() {
      fileCache = new LRUCache<String, RemoteFile>(500);
   }

   public RemoteFileCache(int cacheSize) {
      fileCache = new LRUCache<String, RemoteFile>(cacheSize);
   }

   public RemoteFile get(long fileId, String serverId) {
      serverId = (serverId == null) ? "" : serverId;
      // The key is the ID, a colon, then the server ID. For example, 12 and "abc" give "12:abc".
      return fileCache.get(fileId + ":" + serverId);
   }

   public void invalidate(long fileId, String serverId) {
      serverId = (serverId == null) ? "" : serverId;
      fileCache.invalidate(fileId + ":" + serverId);
   }

   public void clear() {
      fileCache.clear();
   }
}
