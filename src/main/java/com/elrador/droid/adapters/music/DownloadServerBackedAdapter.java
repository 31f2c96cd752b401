package com.elrador.droid.adapters.music;

import android.app.Activity;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.adapters.DownloadSelectionModeAdapter;

/**
 * Adds Download selection mode capability to a Server Backed music Adapter
 */
public abstract class DownloadServerBackedAdapter<T extends ZumoIdentifiable>
        extends
        DownloadSelectionModeAdapter<T> {


    /**
     * Hands the base adapter a null activity, cast to pick its Activity constructor.
     */
    protected DownloadServerBackedAdapter() {
        super((Activity)null);
    }
}
