package com.elrador.api.parcelable.collections;

import android.os.Parcelable;

/**
 * Represents a parcelable collection of files, identified by a collection id
 */
public interface ZumoCollection extends Parcelable {
    /**
     * Playlists return their playlist id, photo albums their album id.
     */
    long getCollectionId();
}
