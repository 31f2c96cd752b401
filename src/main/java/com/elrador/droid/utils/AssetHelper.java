/*
 * Copies a raw resource into a file under the Other storage directory the first time it is asked
 * for, and returns that file. Later calls reuse the file through a static map keyed by file name.
 * getRawResourceFile checks the map, and only on a miss does it open the resource and hand the
 * stream to copyStreamToFile, which writes the file and records it in the map.
 */
package com.elrador.droid.utils;

import android.content.Context;

import com.elrador.utils.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AssetHelper {
    /**
     * Keyed by file name alone, so the resource id plays no part in a cache hit.
     */
    public static Map<String, File> assetCache = new HashMap<String, File>();

    public static File getRawResourceFile(Context context, int id, String filename)
            throws IOException {
        File file = assetCache.get(filename);
        if (file == null) {
            InputStream is = context.getResources().openRawResource(id);
            file = copyStreamToFile(is, filename);
        }

        return file;
    }

    private static File copyStreamToFile(InputStream is, String filename) throws IOException {
        if (is == null) {
            return null;
        }

        /*
         * Copy the stream to a file in the storage directory.
         */
        final String exts = StringUtils.substringAfterLast(filename, ".");

        String extension = null;
        if (exts != null) {
            extension = "." + exts;
        }

        final File file = new File(Storage.getStorageDirectory(Storage.StorageType.Other), filename);
        // The copy is marked for deletion when the JVM exits normally, so these files do not
        // persist from one run to the next.
        file.deleteOnExit();

        final File folder = file.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }

        try {
            // Uses a 100 KB write buffer. The nested finally blocks close the output stream and
            // then the input stream even if the copy throws, so the map entry is only added after
            // a copy that completes.
            final OutputStream stream = new BufferedOutputStream(new FileOutputStream(file), 100 * 1024);
            try {
                StreamUtils.copyStream(is, stream);
            } finally {
                stream.close();
            }
        } finally {
            is.close();
        }

        assetCache.put(filename, file);
        return file;
    }
}
