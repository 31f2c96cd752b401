/*
 * Trims the on-disk caches for files, thumbnails and album art, each selected by a constructor
 * flag, and returns false only when external storage is unavailable. Each selected cache is shrunk
 * by deleting its oldest entries in batches of 100 until its total size is no longer above the
 * limit from UserSettings. When smart caching is on, file entries are first deleted until free
 * space reaches a target derived from the volume size. Any two instances are equal, whatever their
 * flags.
 */
package com.elrador.sync.files;

import android.os.StatFs;

import com.elrador.configuration.UserSettings;
import com.elrador.droid.utils.Storage;
import com.elrador.file.cache.AlbumArt;
import com.elrador.file.cache.CachedFile;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class CleanCacheSyncTask extends SyncTask {

    private boolean cleanFiles;
    private boolean cleanThumbs;
    private boolean cleanAlbumArt;

    /**
     * The no-argument form cleans all three caches.
     */
    public CleanCacheSyncTask() {
        this(true, true, true);
    }

    public CleanCacheSyncTask(boolean cleanFiles, boolean cleanThumbs, boolean cleanAlbumArt) {
        this.cleanFiles = cleanFiles;
        this.cleanThumbs = cleanThumbs;
        this.cleanAlbumArt = cleanAlbumArt;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

    @Override
    public boolean execute() {
        if (!Storage.isExternalStorageAvailable()) {
            return false;
        }

        if (cleanFiles) {
            if (UserSettings.getUseSmartCaching()) {
                StatFs fs = new StatFs(
                        Storage.getStorageDirectory(Storage.StorageType.Cache).getPath());
                long totalSize = ((long)fs.getBlockSize())*fs.getBlockCount();
                long freeSize = ((long)fs.getBlockSize())*fs.getAvailableBlocks();

                // externalSize is the space used by anything other than the file cache, that is,
                // used space minus the cache's own size. The target is half of the space the cache
                // and free space could share, with a floor of 1 GiB. Example: a 32 GiB volume with
                // 10 GiB free and a 4 GiB cache gives 22 - 4 = 18 GiB external and a target of (32
                // - 18) / 2 = 7 GiB; 10 GiB is already free, so nothing is deleted here.
                long externalSize = totalSize - freeSize;
                externalSize -= CachedFile.getTotalCacheSize(false);
                long target = (long)((totalSize - externalSize) * 0.5);
                if (target > 1024L * 1024L * 1024L) {
                    target = (long)((totalSize - externalSize) * 0.5);
                } else {
                    target = 1024L * 1024L * 1024L;
                }

                boolean empty = false;
                long remaining = 0;
                // Free space is read again from StatFs after each round because deletions change
                // it; an empty or null batch ends both loops.
                while ((freeSize = ((long)fs.getBlockSize())*fs.getAvailableBlocks()) < target && !empty) {
                    remaining = target - freeSize;
                    // Deletes the oldest non-download entries until the sizes removed exceed the
                    // shortfall; with 5 GiB free against a 7 GiB target, about 2 GiB is removed
                    // before free space is checked again.
                    while (remaining > 0) {
                        List<CachedFile> files = CachedFile.getOldestNonDownloads(100);
                        if (files == null || files.size() == 0) {
                            empty = true;
                            break;
                        } else {
                            for (CachedFile file : files) {
                                remaining -= file.getSize();
                                file.delete();
                                if (remaining < 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            long cacheLimit = UserSettings.getFileCacheLimit();
            long cacheSize;
            // Applies the same batch deletion against the user's file cache limit: a 600 MB cache
            // with a 500 MB limit deletes the oldest entries until more than 100 MB has been
            // removed, then measures the cache again.
            while ((cacheSize = CachedFile.getTotalCacheSize(false)) > cacheLimit) {
                long remaining = cacheSize - cacheLimit;
                while (remaining > 0) {
                    List<CachedFile> files = CachedFile.getOldestNonDownloads(100);
                    for (CachedFile file : files) {
                        remaining -= file.getSize();
                        file.delete();
                        if (remaining < 0) {
                            break;
                        }
                    }
                }
            }
        }

        // Thumbnails, and album art below, are trimmed by the same scheme against their own
        // limits.
        if (cleanThumbs) {
            long cacheLimit = UserSettings.getThumbnailCacheLimit();
            long cacheSize;
            while ((cacheSize = Thumbnail.getTotalCacheSize()) > cacheLimit) {
                long remaining = cacheSize - cacheLimit;
                while (remaining > 0) {
                    List<Thumbnail> files = Thumbnail.getOldest(100);
                    for (Thumbnail file : files) {
                        remaining -= file.getSize();
                        file.delete();
                        if (remaining < 0) {
                            break;
                        }
                    }
                }
            }
        }

        if (cleanAlbumArt) {
            long cacheLimit = UserSettings.getAlbumArtCacheLimit();
            long cacheSize;
            while ((cacheSize = AlbumArt.getTotalCacheSize()) > cacheLimit) {
                long remaining = cacheSize - cacheLimit;
                while (remaining > 0) {
                    List<AlbumArt> files = AlbumArt.getOldest(100);
                    for (AlbumArt file : files) {
                        remaining -= file.getSize();
                        file.delete();
                        if (remaining < 0) {
                            break;
                        }
                    }
                }
            }
        }

        // Reached once the selected caches are trimmed; the result does not reflect how much was
        // deleted.
        return true;
    }

    /**
     * Equality ignores the three flags, so any two CleanCacheSyncTask instances are equal, and
     * they all hash to 11.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof CleanCacheSyncTask)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return 11;
    }
}
