package com.elrador.utils;

import android.webkit.MimeTypeMap;

import com.elrador.api.parcelable.ZumoFile;

import java.util.Locale;

public class MIMEHelper {

    /**
     * The type comes from the file name's extension; without a known extension, music, photos and
     * videos get a wildcard type of their kind and anything else null.
     */
    public static String getMimeType(ZumoFile file) {
        String extension = FileUtils.getExtension(file.getFileName());
        if (extension != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        switch (file.getCategory()) {
            case Music:
                return "audio/*";
            case Photo:
                return "image/*";
            case Video:
                return "video/*";
            default:
                return null;
        }
    }
}
