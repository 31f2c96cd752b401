/*
 * Pairs each uploadable media kind with its external MediaStore content URI, a MIME type prefix
 * and a preference key name, exposed through plain getters.
 */
package com.elrador.droid.autoupload;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media type pointers to the MediaStore.
 */
public enum MediaType {
    Photo(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image", "imgTimestamp"),
    Video(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video", "vidTimeStamp");

    private Uri mMediaUri;
    private String mMimeType;
    /**
     * Key names differ per type ("imgTimestamp" versus "vidTimeStamp"), so photos and videos keep
     * separate stored values.
     */
    private String mPrefKey;

    MediaType(Uri uri, String mimeType, String prefKey) {
        this.mMediaUri = uri;
        this.mMimeType = mimeType;
        this.mPrefKey = prefKey;
    }

    public Uri getUri() {
        return this.mMediaUri;
    }

    public String getMimeType() {
        return this.mMimeType;
    }

    public String getPrefKey() { return this.mPrefKey; }
}
