package com.elrador.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * Copies src over dest, replacing dest's content.
     */
    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes dir and everything under it. Returns true when nothing is left, including when dir
     * did not exist.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * @return the text after the last dot of the file name, or null when there is none
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return (dot <= 0 || dot == name.length() - 1) ? null : name.substring(dot + 1);
    }

    /**
     * @return prefix + the current local time + suffix, e.g. "image-20240131_235959.jpg"
     */
    public static String createFileTimeStampName(String prefix, String suffix) {
        return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix;
    }
}
