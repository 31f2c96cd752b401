package com.elrador.api.parcelable.sync;

import android.os.Parcelable;

import java.util.List;

/**
 * The results of performing a particular sync.
 * Immutable value object containing information retrieved as a result of
 * attempting to sync with a particular serverId.
 */
public interface SyncResults<T extends Parcelable> extends Parcelable
{
    /**
     * @return A value indicating the status of performing the associated sync results request.
     */
    public long getStatus( );

    /**
     * @return The last time this media source was updated.
     */
    public long getLastSynced( );

    /**
     * @return The objects fetched from the associated serverId.
     */
    public List< T > getResults( );
}
