/*
 * Resolves where each kind of app data is stored and reports free and total space on the storage
 * volumes. getStorageDirectory is the main entry: it picks primary external storage, an alternate
 * SD card or internal storage depending on a user setting and which volumes are mounted, builds
 * the path through getMediaStorageDirectory, creates it and marks non-media folders with a
 * .nomedia file. If the external directory cannot be created it falls back to
 * getInternalStorageDirectory. The size methods multiply StatFs block counts by the block size.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.elrador.configuration.UserSettings;
import com.elrador.droid.ZumoDroid;
import com.elrador.file.LocalFile;

import java.io.File;
import java.io.IOException;

public class Storage {
    public static final String TAG = Storage.class.getSimpleName();

    /**
     * Each constant names a subdirectory used under the external cache, the downloads location or
     * the app's internal directories.
     */
    public static enum StorageType {
        // The security mode is the mode passed to Context.getDir() for internal storage.

        Cache("cache", Context.MODE_PRIVATE),
        MusicCache("musicCache", Context.MODE_PRIVATE),
        AlbumArt("artwork", Context.MODE_PRIVATE),
        Uploads("uploads", Context.MODE_PRIVATE),
        Downloads("downloads", Context.MODE_PRIVATE),
        Thumbnail("thumbnail", Context.MODE_PRIVATE),
        Other("other", Context.MODE_PRIVATE);

        private String directory;
        private int securityMode;

        StorageType(String directory, int securityMode) {
            this.directory = directory;
            this.securityMode = securityMode;
        }

        public String getDirectory() { return this.directory; }
        public int getSecurityMode() { return this.securityMode; }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableInternalStorageSize() {
        File path = Environment.getDataDirectory();
        return getAvailableStorageSize(path);
    }

    public static long getAvailableExternalStorageSize() {
        // -1 marks unmounted external storage, so callers must check for it before comparing
        // sizes.
        long retval = -1;
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            retval = getAvailableStorageSize(path);
        }
        return retval;
    }

    public static long getAvailableMediaStorageSize(boolean shouldUseAltExternalStorage) {
        File path = null;
        if (shouldUseAltExternalStorage)
            path = new File(LocalFile.getExtSdCardPath(true));

        // Without alt storage the path stays null and the primary external volume is measured
        // instead, which can return -1.
        return path == null ? getAvailableExternalStorageSize() : getAvailableStorageSize(path);
    }

    private static long getAvailableStorageSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are long, so the product does not overflow int: 1,000,000 blocks of 4096
        // bytes give 4,096,000,000 bytes.
        return availableBlocks * blockSize;
    }

    public static long getTotalInternalStorageSize() {
        File path = Environment.getDataDirectory();
        return getTotalStorageSize(path);
    }

    public static long getTotalExternalStorageSize() {
        long retval = -1;
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            retval = getTotalStorageSize(path);
        }
        return retval;
    }

    private static long getTotalStorageSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    public static File getStorageDirectory(StorageType storageType) {
    	File d = null;
    	if (storageType != null) {
            // Check if AltStorage is available for use.
            boolean shouldUseAltExternalStorage = UserSettings.getShouldUseAltStorageForDownload();
            // Alt storage is only considered for downloads; every other type starts from primary
            // external storage.
            if (! StorageType.Downloads.equals(storageType))
                shouldUseAltExternalStorage = false;

    		if (!shouldUseAltExternalStorage) {
    			// If external storage got removed while the app was running and alt
    			// storage is available, then we will use alt storage.
    			final String status = Environment.getExternalStorageState();
    			// When primary storage was pulled out and an SD card path exists, alt storage is
    			// used instead; any other unmounted state falls back to internal storage.
    			if (("bad_removal".equals(status) || "removed".equals(status)) &&
    					LocalFile.getExtSdCardPath(false) != null) {
    				Log.w(TAG, "Primary cache storage was removed, switching over to alt storage cache");
    				shouldUseAltExternalStorage = true;
    			}
    			else if (!status.equals(Environment.MEDIA_MOUNTED)) {
    				Log.i(TAG, "External storage unavailable; using internal storage...");
    				return getInternalStorageDirectory(storageType);
    			}
    		}
            else {
                final String altStorage = LocalFile.getExtSdCardPath(false);
                // If the SD card is gone but primary storage is mounted, primary storage takes
                // over; with neither, internal storage is used.
                if (altStorage == null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    Log.w(TAG, "Alt cache storage was removed, switching over to primary storage cache");
                    shouldUseAltExternalStorage = false;
                }
                else if (altStorage == null) {
                    Log.i(TAG, "External storage unavailable; using internal storage...");
                    return getInternalStorageDirectory(storageType);
                }
            }

            d = getMediaStorageDirectory(shouldUseAltExternalStorage, storageType);

    		if (d.exists() && d.isFile()) {
    			Log.i(TAG, "Storage directory " + d.getAbsolutePath() + " already exists as a file; replacing...");
    			d.delete();
    		}

    		// mkdirs returns false when the directory already exists, so the exists check
    		// separates that case from a real failure.
    		if (!d.mkdirs() && !d.exists()) {
				Log.i(TAG, "Error making external storage directories " + d.getAbsolutePath() + "; using internal storage...");
    			// For Cache and Downloads this fallback, like the early returns above, yields
    			// null.
    			d = getInternalStorageDirectory(storageType);
    		} else {
    			// Downloads and music cache stay visible to the media scanner;
    			// all other folders get a .nomedia file.
                if (storageType != StorageType.Downloads && storageType != StorageType.MusicCache) {
                    File nomedia = new File(d, ".nomedia");
                    try {
                        if (!nomedia.exists() && !nomedia.createNewFile()) {
                            Log.i(TAG, "Failed to create MediaScanner ignore file on external storage!");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to create MediaScanner ignore file on external storage!");
                    }
                }
            }
    	}
    	return d;
    }

    public static File getInternalStorageDirectory(StorageType storageType) {
        File d = null;
        // Cache and Downloads have no internal location here and get null, as does a null type.
        if (storageType != null &&
                (storageType != StorageType.Cache) &&
                (storageType != StorageType.Downloads)) {
            d = ZumoDroid.getInstance().getDir(storageType.getDirectory(), storageType.getSecurityMode());
        }
        return d;
    }

    public static File getMediaStorageDirectory(boolean shouldUseAltExternalStorage, StorageType storageType) {
        File d = null;

        if (storageType == null) {
            // Don't try to make one; return null now.
        }
        else if (storageType.equals(StorageType.Downloads)) {
            // Get the public storage download directory to save the file to
            d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // Use alt storage if asked to and exists
            if (shouldUseAltExternalStorage) {
                String sdCardDir = LocalFile.getExtSdCardPath(false);
                if (sdCardDir != null)
                    d = new File(sdCardDir, storageType.getDirectory());
            }

            // Both download locations get a subfolder named after the app, for example <public
            // Downloads>/<app name>.
            d = new File(d, ZumoDroid.getInstance().getAppName());
        }
        else {
            // Every other type lives under the app's external cache directory, for example
            // <external cache>/artwork for AlbumArt.
            d = new File(ZumoDroid.getInstance().getExternalCacheDir(), storageType.getDirectory());
        }

        return d;
    }
}
