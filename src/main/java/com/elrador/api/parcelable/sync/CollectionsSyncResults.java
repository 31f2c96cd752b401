package com.elrador.api.parcelable.sync;

import android.os.Parcelable;

import java.util.List;

/**
 * Sync results whose items are collections (playlists, photo albums).
 */
public abstract class CollectionsSyncResults<T extends Parcelable> implements SyncResults<T> {
    public abstract List<T> getCollections();

    public List<T> getResults() {
        return getCollections();
    }
}
