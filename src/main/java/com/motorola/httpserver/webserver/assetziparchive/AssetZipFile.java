package com.motorola.httpserver.webserver.assetziparchive;

import com.motorola.httpserver.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive from the assets into a folder.
 */
public class AssetZipFile {

    /**
     * Writes every entry after the current one under destDir (creating folders) and closes the
     * stream. The entry the caller already opened is skipped: its name is not known here. An entry
     * whose path would leave destDir fails the extraction.
     */
    public static void explode(ZipInputStream zin, File destDir) throws IOException {
        String root = destDir.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try {
            for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    for (int n; (n = zin.read(buffer)) > 0; ) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
                Log.v("AssetZipFile", "extracted " + entry.getName());
            }
        } finally {
            zin.close();
        }
    }
}
