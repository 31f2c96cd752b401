package com.elrador.api.parcelable.sync;

import android.os.Parcelable;

import java.util.List;

/**
 * Sync results whose items are media (songs, photos, videos).
 */
public abstract class MediaSyncResults<T extends Parcelable> implements SyncResults<T> {
    public abstract List<T> getMedia();

    public List<T> getResults() {
        return getMedia();
    }
}
