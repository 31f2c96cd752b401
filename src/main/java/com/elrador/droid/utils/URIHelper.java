/*
 * Tests whether a java.net or Android URI uses the file scheme, and builds a file URI with an
 * empty authority from a File.
 */
package com.elrador.droid.utils;

import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 *  Helper to deal with URIs.
 */
public class URIHelper {

    public static boolean isFile(URI uri) {
        // The scheme must match "file" exactly, so "FILE" gives false.
        return uri != null && uri.getScheme() != null && uri.getScheme().equals("file");
    }

    public static boolean isFile(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    public static URI createURI(File file) {
        URI uri = null;
        try {
            final URI fileURI = file.toURI();
    
            // Add the leading "//" after the file: scheme.
            final String uriString = fileURI.toString().replace("file:", "file://");
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            // ignored; returns null
        }
        return uri;
    }


}
